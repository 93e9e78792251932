/*
 * Checks GenerateQR.generateBitmap in two ways. A 300 by 300 bitmap drawn off the main thread
 * decodes back to its exact text with ZXing's QRCodeReader. A call made on the test's own thread
 * throws IllegalStateException.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class GenerateQRTest {

    @Test
    public void bitmapDecodesBackToText() throws Exception {
        final String text = "CIDQR?A=device&RP=http%3A%2F%2F127.0.0.1%3A8085&SC=123456";
        // Under Robolectric the test body runs on the main thread, and the second test shows that
        // thread is refused, so the bitmap is drawn on a one-thread executor and get() waits for
        // its result.
        Bitmap bitmap = Executors.newSingleThreadExecutor().submit(
                () -> GenerateQR.generateBitmap(text, 300, 300, 2, Color.BLACK, Color.WHITE)).get();

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are copied with a stride equal to the width, so the array holds whole rows back
        // to back in the ARGB form RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals(text, new QRCodeReader().decode(binary).getText());
    }

    @Test(expected = IllegalStateException.class)
    public void refusesTheUiThread() throws Exception {
        GenerateQR.generateBitmap("x", 100, 100, GenerateQR.MARGIN_AUTOMATIC, Color.BLACK, Color.WHITE);
    }
}
