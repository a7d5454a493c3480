/*
 * Caches strings and counts each value's encoded byte length, in the platform default charset,
 * against its limit. A limit below 1 means a third of the maximum heap.
 */
package de.calrirel.fundament.cache;

public class StringCache extends Cache {
	protected static final int DEFAULT_SIZE = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 3);

	public StringCache(int bytes) {
		super((bytes < 1) ? DEFAULT_SIZE : bytes);
	}

	public synchronized String getString(String id) {
		String result = null;

		Object object = getObject(id);

		if (object != null) {
			result = (String) object;
		}

		return result;
	}

	public synchronized void putString(String id, String value) {
		putString(id, value, 0);
	}

	/**
	 * expiredIn is an absolute time in milliseconds; after it, getString drops the entry and
	 * returns null. A value of 0 never expires.
	 */
	public synchronized void putString(String id, String value, long expiredIn) {
		putObject(id, value, expiredIn);
	}

	@Override
	protected synchronized long getSize(Iterable<CacheValue> collection) {
		long result = 0;

		for (CacheValue value : collection) {
			String object = (String) value.value;
			result += object.getBytes().length;
		}

		return result;
	}
}
