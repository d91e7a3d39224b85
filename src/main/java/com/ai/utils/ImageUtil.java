/*
 * Encodes a bitmap as Base64 text of its PNG bytes.
 */
package com.ai.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	/**
	 * The bitmap as PNG, in Base64 without line breaks; null for a null bitmap.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the text on one line.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
