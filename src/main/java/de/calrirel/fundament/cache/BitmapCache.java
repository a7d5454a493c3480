/*
 * Caches bitmaps and counts each one as width × height × 4 bytes against its limit. A limit below
 * 1 means half the maximum heap, capped at Integer.MAX_VALUE.
 */
package de.calrirel.fundament.cache;

import android.graphics.Bitmap;

public class BitmapCache extends Cache {
	/**
	 * Bytes per pixel used to estimate each bitmap's size.
	 */
	private static final long BYTES_PER_PIXEL = 4;

	protected static final int DEFAULT_SIZE = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 2);

	public BitmapCache(int bytes) {
		super((bytes < 1) ? DEFAULT_SIZE : bytes);
	}

	public synchronized Bitmap getBitmap(String name) {
		Bitmap result = null;

		Object object = getObject(name);

		if (object != null) {
			result = (Bitmap) object;
		}

		return result;
	}

	public synchronized void putBitmap(String name, Bitmap bitmap) {
		putBitmap(name, bitmap, 0);
	}

	/**
	 * date is the absolute expiry time in milliseconds; 0, which the two-argument overload passes,
	 * never expires.
	 */
	public synchronized void putBitmap(String name, Bitmap bitmap, long date) {
		putObject(name, bitmap, date);
	}

	@Override
	protected synchronized long getSize(Iterable<CacheValue> collection) {
		long result = 0;

		for (CacheValue value : collection) {
			// A 100 × 50 bitmap adds 20,000 bytes.
			Bitmap bitmap = (Bitmap) value.value;

			// lets use "w * h * bytes per pixel"
			result += bitmap.getHeight() * bitmap.getWidth() * BYTES_PER_PIXEL;
		}

		return result;
	}
}
