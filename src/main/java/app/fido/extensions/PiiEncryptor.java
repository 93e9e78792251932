package app.fido.extensions;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.model.Extension;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data of PII extensions with AES-GCM under the DEK; the DEK travels encrypted
 * (EDEK) with RSA-OAEP under the key of the first certificate of "com.qualevik.sdk.ados.decChain"
 * (Base64 DER certificates separated by commas).
 */
public class PiiEncryptor {
    private byte[] dek;
    private byte[] iv;

    public void init(Bundle bundle) {
        this.dek = bundle.getByteArray("dek");
        this.iv = bundle.getByteArray("iv");
    }

    /**
     * Encrypts in place the data of the extensions whose ids are listed, as URL-safe Base64.
     * Returns "iv" and "edek".
     */
    public Bundle encrypt(List<Extension> extensions, String[] nonRequiredKeys) throws Exception {
        if (dek == null) {
            throw new NoDekException();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        List<String> keys = Arrays.asList(nonRequiredKeys);
        for (Extension ext : extensions) {
            if (keys.contains(ext.id) && ext.data != null) {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"), new GCMParameterSpec(128, iv));
                ext.data = Base64.encodeToString(cipher.doFinal(ext.data.getBytes("UTF-8")),
                        Base64.NO_WRAP | Base64.URL_SAFE);
            }
        }
        String chain = ExtensionStoreFactory.create().getExtensionValue("com.qualevik.sdk.ados.decChain", null);
        if (chain == null) {
            throw new NoDekException();
        }
        byte[] der = Base64.decode(chain.split(",")[0], Base64.DEFAULT);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        Bundle result = new Bundle();
        result.putByteArray("iv", iv);
        result.putByteArray("edek", rsa.doFinal(dek));
        return result;
    }
}
