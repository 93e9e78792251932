package com.qualevik.fido.client.sdk.model;

/**
 * UAF transaction: content type, base64url content and PNG characteristics for images.
 */
public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

    public static class DisplayPNGCharacteristicsDescriptor {
        public long width;
        public long height;
        public int bitDepth;
        public int colorType;
        public int compression;
        public int filter;
        public int interlace;
    }
}
