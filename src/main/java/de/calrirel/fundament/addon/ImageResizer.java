package de.calrirel.fundament.addon;

import android.graphics.Bitmap;

public class ImageResizer {

	public static final int FROM_TOP = 1;
	public static final int FROM_CENTER = 2;
	public static final int FROM_BOTTOM = 3;
	public static final int FROM_GOLDEN = 4;

	/**
	 * Fractional sizes are truncated; for example, 101 pixels scaled by 0.5 become 50.
	 */
	public static Bitmap scale(Bitmap bitmap, float factor) {
		int w = (int) (bitmap.getWidth() * factor);
		int h = (int) (bitmap.getHeight() * factor);

		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Scales the bitmap to a new width and height, keeping proportions.
	 * 
	 * @param bitmap The existing bitmap.
	 * @param newWidth The new target width of the bitmap.
	 * @return The resized bitmap.
	 */
	public static Bitmap scaleToWidth(Bitmap bitmap, int newWidth) {
		// The factor is the ratio of new width to old width, and the height is scaled by the same
		// factor.
		float factor = new Float(newWidth) / new Float(bitmap.getWidth());

		return scale(bitmap, factor);
	}

	/**
	 * Scales the bitmap to a new height, keeping proportions.
	 * 
	 * @param bitmap The existing bitmap.
	 * @param newHeight The new target height of the bitmap.
	 * @return The resized bitmap.
	 */
	public static Bitmap scaleToHeight(Bitmap bitmap, int newHeight) {
		float factor = new Float(newHeight) / new Float(bitmap.getHeight());

		return scale(bitmap, factor);
	}

	/**
	 * Crops the bitmap to the given height; unknown rules crop from the top.
	 * 
	 * @param bitmap The existing bitmap.
	 * @param height The target height of the bitmap.
	 */
	public static Bitmap cropHeight(Bitmap bitmap, int height, int rule) {
		Bitmap result = null;
		int top = 0;

		switch (rule) {
		case FROM_TOP:
			result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height);
			break;

		case FROM_BOTTOM:
			top = bitmap.getHeight() - height;
			result = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
			break;

		case FROM_GOLDEN:
			// The crop sits above center by height/1.618; for example, with height 1000 and crop
			// 500 the top is 500 - 309 = 191.
			top = (bitmap.getHeight() / 2) - new Float(height / 1.618).intValue();
			// A negative top is clamped to 0, but the crop can still extend past the bottom.
			top = top < 0 ? 0 : top;
			result = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
			break;

		case FROM_CENTER:
			top = (bitmap.getHeight() / 2) - (height / 2);
			result = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
			break;

		default:
			// Any unknown rule falls back to FROM_TOP.
			result = cropHeight(bitmap, height, FROM_TOP);
			break;
		}

		return result;
	}

	/**
	 * 
	 * @param bitmap The existing bitmap.
	 * @param width The target width of the bitmap.
	 * @param rule Currently ignored!
	 * @return The bitmap cropped around its horizontal center.
	 */
	public static Bitmap cropWidth(Bitmap bitmap, int width, int rule) {
		Bitmap result = null;
		int left = 0;

		switch (rule) {
		case FROM_CENTER:
		default:
			// Centers the crop horizontally; for example, a width 300 crop from 1000 pixels starts
			// at left 350.
			left = bitmap.getWidth() / 2 - width / 2;
			left = left < 0 ? 0 : left;
			// The crop width is capped at the bitmap width.
			width = width > bitmap.getWidth() ? bitmap.getWidth() : width;

			result = Bitmap.createBitmap(bitmap, left, 0, width, bitmap.getHeight());
			break;
		}

		return result;
	}
}
