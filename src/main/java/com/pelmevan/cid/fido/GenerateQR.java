package com.pelmevan.cid.fido;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class GenerateQR { 

	public static int MARGIN_AUTOMATIC = -1;
	public static int MARGIN_NONE = 0;

	/**
	 * Create QR code bitmap
	 * 
	 * @param content
	 *            The String to store in the QR code
	 * @param width
	 *            Desired width in pixels
	 * @param height
	 *            Desired height in pixels
	 * @param marginSize
	 *            Desired size of margins around the QR code or MARGIN_AUTOMATIC
	 * @param onPixel
	 *            Desired color to use for a pixel when it is turned on. (e.g.
	 *            Color.BLACK)
	 * @param offPixel
	 *            Desired color to use for a pixel when it is turned off. (e.g.
	 *            Color.WHITE)
	 * @return Bitmap containing the QR code
	 * @throws WriterException
	 *             If the content cannot be encoded
	 * @throws IllegalStateException
	 *             If this method is invoked on the UI thread
	 */
	public static Bitmap generateBitmap(final String content, final int width, final int height, final int marginSize,
			final int onPixel, final int offPixel) throws WriterException, IllegalStateException {
		// This method must be called from a background thread. On the main looper it always throws
		// before any encoding work.
		if (Looper.myLooper() == Looper.getMainLooper()) // UI thread
		{
			throw new IllegalStateException("Should not be invoked from the UI thread");
		} else // Background thread
		{
			Map<EncodeHintType, Object> hintMap = null;
			// The margin hint is added only for a fixed margin. MARGIN_AUTOMATIC leaves the map
			// null.
			if (marginSize != MARGIN_AUTOMATIC) {
				hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hintMap.put(EncodeHintType.MARGIN, marginSize);
			}

			MultiFormatWriter codeWriter = new MultiFormatWriter();
			BitMatrix bitMatrix = codeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);

			int bmWidth = bitMatrix.getWidth();
			int bmHeight = bitMatrix.getHeight();
			// Pixels are stored row by row, at index y * bmWidth + x. With bmWidth 3, the point
			// (1, 2) lands at index 7.
			int[] pixels = new int[bmWidth * bmHeight];
			for (int y = 0; y < bmHeight; y++) {
				int offset = y * bmWidth;
				for (int x = 0; x < bmWidth; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? onPixel : offPixel;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);

			return bitmap;
		}
	}
}
