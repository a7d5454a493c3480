package de.calrirel.fundament.cache.persistent;

import android.content.Context;
import android.os.AsyncTask;

import de.calrirel.fundament.Globals;
import de.calrirel.fundament.addon.MD5;
import de.calrirel.fundament.cache.StringCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class PersistantStringCache extends StringCache {
	
	private ExpireController mExpireController;
	private File mCacheDir;
	
	/**
	 * Erzeugt einen neuen persistenten StringCache mit der Standardgröße.
	 * 
	 * @param c Context
	 * @param cacheDir Name des Caches bzw. Cache-Unterordners
	 */
	public PersistantStringCache(Context c, String cacheDir) {
		this(c, cacheDir, DEFAULT_SIZE);
	}
	
	/**
	 * Erzeugt einen neuen persistenten StringCache.
	 * 
	 * @param c Context
	 * @param cacheDir Name des Caches bzw. Cache-Unterordners
	 * @param maxCacheSize Größe des Caches
	 */
	public PersistantStringCache(Context c, String cacheDir, int maxCacheSize) {
		super(maxCacheSize);
		mCacheDir = new File(c.getCacheDir()+"/"+cacheDir);
		mExpireController = new ExpireController(c, cacheDir);
		if (!mCacheDir.exists())
			mCacheDir.mkdir();
	}
	
	/**
	 * Liest den String eines Keys von der Festplatte.
	 * @param key
	 * @return
	 */
	private synchronized String readStringFile(String key) {
		StringBuilder s = null;
		try {
			// Read as characters, so line breaks come back as they were stored.
			BufferedReader r = new BufferedReader(new FileReader(new File(mCacheDir.getAbsolutePath()+"/"+key)));
			char[] buffer = new char[1024];
			int n;
			s = new StringBuilder();
			try {
				while ((n = r.read(buffer)) != -1)
					s.append(buffer, 0, n);
			} finally {
				r.close();
			}
		} catch (FileNotFoundException e) {
			Globals.error(e);
		} catch (IOException e) {
			Globals.error(e);
		}
		// If opening or reading fails, s may still be null and this throws a NullPointerException.
		return s.toString();
	}
	
	/**
	 * Legt einen String samt Ablaufdatum im Speicher-Cache ab.
	 */
	private synchronized void fillCache(String key, String value, long expireDate) {
		super.putString(key, value, expireDate);
		mExpireController.addExpireDate(key, expireDate);
	}
	
	/**
	 * Liest den String eines Keys vom Cache. Wenn nicht im Cache,
	 * dann von der Festplatte, sofern er noch nicht abgelaufen ist.
	 * Abgelaufene Dateien werden gelöscht. Wird nichts gefunden,
	 * wird null zurückgegeben.
	 */
	@Override
	public synchronized String getString(String key) {
		String md5Key = MD5.fromString(key);
		String str = super.getString(md5Key);
		
		if (str == null) {
			String[] files = mCacheDir.list();
			
			// Same expiry rule as the bitmap cache: only entries whose stored expiry is 0 (none) or
			// still in the future are read from disk.
			if (str == null && files != null && Arrays.asList(files).contains(md5Key) && (mExpireController.getExpireDate(md5Key) == 0 || System.currentTimeMillis() < mExpireController.getExpireDate(md5Key))) {
				str = readStringFile(md5Key);
				// Reloads the value into memory and writes the same expiry back to the database.
				fillCache(md5Key, str, mExpireController.getExpireDate(md5Key));
				
				return str;
			} else if (str == null && files != null && Arrays.asList(files).contains(md5Key) && System.currentTimeMillis() > mExpireController.getExpireDate(md5Key)) {
				mExpireController.deleteExpireDate(md5Key);
				File file = new File(mCacheDir.getAbsolutePath()+"/"+md5Key);
				file.delete();
			}
			return null;
		}
		
		return str;
	}
	
	/**
	 * Speichert einen String im Cache und auf der Festplatte.
	 *  
	 * @param key
	 * @param value
	 */
	@Override
	public synchronized void putString(String key, String value) {
		// Expiry 0 means none, as in the memory cache, so such strings are kept on disk too.
		putString(key, value, 0);
	}
	
	/**
	 * Speichert einen String mit Ablaufdatum im Cache und auf der Festplatte.
	 *  
	 * @param key
	 * @param value
	 * @param expireDate
	 */
	@Override
	public synchronized void putString(String key, String value, long expireDate) {
		String md5Key = MD5.fromString(key);
		
		fillCache(md5Key, value, expireDate);
		// Writing happens off the calling thread; memory and the expiry row are updated first.
		new FileWriterTask().execute(mCacheDir.getAbsolutePath()+"/"+md5Key, value);
	}
	
	// AsyncWriterTask - für Schreibvorgänge
	
	private class FileWriterTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String path = params[0];
			String value = params[1];
			
			try {
				// FileWriter uses the platform default charset and overwrites any existing file.
				BufferedWriter s = new BufferedWriter(new FileWriter(new File(path)));
				try {
					s.write(value);
					s.flush();
				} finally {
					s.close();
				}
			} catch (FileNotFoundException e) {
				Globals.error(e);
			} catch (IOException e) {
				Globals.error(e);
			}
			return null;
		}
	}
	
}
