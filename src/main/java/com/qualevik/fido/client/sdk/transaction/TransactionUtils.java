/*
 * Turns a UAF transaction into a TransactionContent. It decodes the base64url content first, then
 * reads the bytes as UTF-8 text or as a bitmap according to contentType. Every failure comes back
 * as an error message rather than a thrown exception.
 */
package com.qualevik.fido.client.sdk.transaction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.qualevik.fido.client.sdk.model.Transaction;

import java.nio.charset.Charset;

/**
 * Decodes UAF transaction content (base64url) by its content type.
 */
public class TransactionUtils {

    public static byte[] decodeContent(Transaction transaction) {
        // Throws IllegalArgumentException when the content is not valid base64url, which
        // getTransactionContent turns into an error.
        return Base64.decode(transaction.content, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static TransactionContent getTransactionContent(Transaction transaction) {
        if (transaction == null || transaction.content == null) {
            return new TransactionContent(null, null, null, "No transaction content");
        }
        byte[] bytes;
        try {
            bytes = decodeContent(transaction);
        } catch (IllegalArgumentException e) {
            return new TransactionContent(null, null, null, "Content is not base64url: " + e.getMessage());
        }
        // Content types are matched exactly, so "Text/Plain" or a null type falls through to the
        // unsupported case.
        if ("text/plain".equals(transaction.contentType)) {
            return new TransactionContent(TransactionContent.Type.Text, new String(bytes, Charset.forName("UTF-8")), null, null);
        }
        if ("image/png".equals(transaction.contentType)) {
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes it cannot decode; that result keeps the
            // PngImage type but carries an error.
            if (image == null) {
                return new TransactionContent(TransactionContent.Type.PngImage, null, null, "Content is not a PNG image");
            }
            return new TransactionContent(TransactionContent.Type.PngImage, null, image, null);
        }
        return new TransactionContent(null, null, null, "Unsupported content type: " + transaction.contentType);
    }
}
