package com.qualevik.oggencoder;

/**
 * Stand-in for the Ogg encoder module: Java side of stubs/native/VorbisEncoder.c, which hands the
 * encoding to libvorbisenc.
 */
public class VorbisEncoder {

    static {
        System.loadLibrary("VorbisEncoder");
    }

    /**
     * Encodes 16-bit little-endian PCM (a WAV buffer's data chunk, or raw samples) as Ogg Vorbis.
     *
     * @param quality VBR quality, -0.1 to 1.0
     */
    public static native byte[] encodePCMData(byte[] audio, int sampleRate, int channels, float quality);
}
