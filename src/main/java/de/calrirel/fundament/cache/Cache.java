package de.calrirel.fundament.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded LRU cache keyed by string, where subclasses define how the total size is
 * measured.
 */
public abstract class Cache extends LinkedHashMap<String, Cache.CacheValue> {
	private static final int INITIAL_CAPACITY = 32;
	private static final float LOAD_FACTOR = 0.75f;

	protected long mMaxSize;

	protected Cache(long bytes) {
		// we use LinkedHashMap because it maintains an internal linked list in access-order.
		super(INITIAL_CAPACITY, LOAD_FACTOR, true);
		mMaxSize = bytes;
	}

	@Override
	protected synchronized boolean removeEldestEntry(Map.Entry<String, CacheValue> eldest) {
		// Runs after each put and removes eldest entries until the cache is within mMaxSize again;
		// having removed them itself, it returns false. Every check recomputes the full size.
		Iterator<CacheValue> values = values().iterator();
		while (getSize(values()) > mMaxSize && values.hasNext()) {
			values.next();
			values.remove();
		}
		return false;
	}

	protected synchronized void putObject(String id, Object object) {
		putObject(id, object, 0);
	}

	protected synchronized void putObject(String id, Object object, long date) {
		put(id, new CacheValue(object, date));
	}

	protected synchronized Object getObject(String id) {
		Object result = null;

		// Reading an entry through get marks it as recently used.
		if (containsKey(id)) {
			CacheValue value = get(id);

			if (value != null) {
				// An entry is dropped only when it is read after expiry.
				if (value.expired()) {
					remove(id);
				} else {
					result = value.value;
				}
			}
		}

		return result;
	}

	/**
	 * Abstract method in order to allow implementing classes to set the maximum size of the cache, according to the
	 * stored objects.
	 * 
	 * @param collection The values the cache contains at the moment.
	 * @return The size of the cache in bytes, considering an individual implementation for type casting each object.
	 */
	protected abstract long getSize(Iterable<CacheValue> collection);

	class CacheValue {
		public Object value; // the value stored in cache
		public long birthTime;
		/**
		 * This holds an absolute time in milliseconds since the epoch, compared against
		 * currentTimeMillis.
		 */
		public long expiredIn; // the value's expiry-time, 0 for none

		public CacheValue(Object value, long expiredIn) {
			this.value = value;
			this.expiredIn = expiredIn;
		}

		public boolean expired() {
			return expiredIn > 0 && System.currentTimeMillis() > expiredIn;
		}
	}
}
