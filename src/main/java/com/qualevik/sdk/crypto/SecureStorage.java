/*
 * Keeps named entries as files in one folder. Each file holds a fresh 12-byte random IV followed
 * by AES-GCM ciphertext with a 128-bit tag. File names are the hex of the entry name's UTF-8
 * bytes. The AES key is read from keyFile on every read or write, and the first use creates it;
 * storages built with the same keyFile share one key.
 */
package com.qualevik.sdk.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Named, encrypted entries (AES-256/GCM) in a folder of the app's private storage. The device's
 * hardware key store isn't available here, so the AES key itself is a file in the app's private
 * storage (readable only by this app), not a hardware-protected key.
 */
public class SecureStorage {
    /**
     * 12 bytes is the IV length that GCM uses directly; read finds the IV again by this fixed
     * length.
     */
    private static final int IV_LENGTH = 12;

    private final File folder;
    private final File keyFile;

    SecureStorage(File folder, File keyFile) {
        this.folder = folder;
        this.keyFile = keyFile;
    }

    /**
     * Hex turns any name, even one with path separators, into one safe file name: "ab" becomes
     * "6162". Each byte doubles in length.
     */
    private File file(String name) {
        StringBuilder hex = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return new File(folder, hex.toString());
    }

    /**
     * Static and synchronized, so two storages using the key at the same moment in this process
     * can't both create the key file.
     */
    private static synchronized SecretKey getKey(File keyFile) throws IOException, GeneralSecurityException {
        if (!keyFile.exists()) {
            // Creates the parent folders first, so the first write under a new root can succeed.
            keyFile.getParentFile().mkdirs();
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            try (FileOutputStream out = new FileOutputStream(keyFile)) {
                out.write(generator.generateKey().getEncoded());
            }
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }

    public void write(String name, byte[] data) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // Each write gets a new random IV; GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(keyFile), new GCMParameterSpec(128, iv));
        // The output is the ciphertext with the 16-byte tag appended, which read checks.
        byte[] encrypted = cipher.doFinal(data);
        // The folder is created lazily, so a storage that is never written leaves no folder.
        folder.mkdirs();
        // FileOutputStream truncates, so writing an existing name replaces the whole entry.
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(iv);
            out.write(encrypted);
        }
    }

    /**
     * The decrypted entry, or null when there is none.
     */
    public byte[] read(String name) throws IOException, GeneralSecurityException {
        File file = file(name);
        if (!file.exists()) {
            return null;
        }
        byte[] stored = Files.readAllBytes(file.toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from the first 12 bytes. A changed file or a different key fails the tag
        // check with AEADBadTagException, a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(keyFile), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
        return cipher.doFinal(Arrays.copyOfRange(stored, IV_LENGTH, stored.length));
    }

    public boolean exists(String name) {
        return file(name).exists();
    }

    public boolean remove(String name) {
        // Returns false when there was no such entry.
        return file(name).delete();
    }
}
