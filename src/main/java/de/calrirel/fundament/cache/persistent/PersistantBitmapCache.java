package de.calrirel.fundament.cache.persistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;

import de.calrirel.fundament.Globals;
import de.calrirel.fundament.addon.MD5;
import de.calrirel.fundament.cache.BitmapCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PersistantBitmapCache extends BitmapCache {
	
	public static final int REDRAW_INDICATOR_COLOR = Color.rgb(27, 5, 86);
	
	private ExpireController mExpireController;
	private File mCacheDir;
	
	/**
	 * Erzeugt einen neuen persistenten BitmapCache mit der Standardgröße.
	 * 
	 * @param c Context
	 * @param cacheDir Name des Caches bzw. Cache-Unterordners
	 */
	public PersistantBitmapCache(Context c, String cacheDir) {
		this(c, cacheDir, DEFAULT_SIZE);
	}
	
	/**
	 * Erzeugt einen neuen persistenten BitmapCache.
	 * 
	 * @param c Context
	 * @param cacheDir Name des Caches bzw. Cache-Unterordners
	 * @param maxCacheSize Größe des Caches
	 */
	public PersistantBitmapCache(Context c, String cacheDir, int maxCacheSize) {
		super(maxCacheSize);
		// The cache name is both the subfolder under the app cache dir and the expiry table name.
		mCacheDir = new File(c.getCacheDir()+"/"+cacheDir);
		mExpireController = new ExpireController(c, cacheDir);
		if (!mCacheDir.exists())
			mCacheDir.mkdir();
	}
	
	/**
	 * Liest das Bitmap eines Keys von der Festplatte.
	 * @param key
	 * @return
	 */
	private Bitmap readBitmapFile(String key) {
		return BitmapFactory.decodeFile(mCacheDir.getAbsolutePath()+"/"+key);
	}
	
	/**
	 * Legt ein Bitmap samt Ablaufdatum im Speicher-Cache ab.
	 */
	private synchronized void fillCache(String key, Bitmap bmp, long expireDate) {
		// Unlike putBitmap, this does not write the file again; it is used when the file is
		// already on disk.
		super.putBitmap(key, bmp, expireDate);
		mExpireController.addExpireDate(key, expireDate);
	}
	
	/**
	 * Liest das Bitmap eines Keys vom Cache. Wenn nicht im Cache, 
	 * dann von der Festplatte, sofern es noch nicht abgelaufen ist.
	 * Abgelaufene Dateien werden gelöscht. Wird nichts gefunden,
	 * wird null zurückgegeben.
	 * 
	 * Beim Laden von der Festplatte wird sofort ein leeres Bitmap in
	 * passender Größe zurückgegeben, das im Hintergrund befüllt wird.
	 */
	@Override
	public synchronized Bitmap getBitmap(String key) {
		String md5Key = MD5.fromString(key);
		Bitmap bmp = super.getBitmap(md5Key);
		
		// Read before the memory check, so the directory is listed even on a memory hit.
		String[] files = mCacheDir.list();
		if (bmp != null)
			return bmp;
		
		else if (bmp == null && files != null && Arrays.asList(files).contains(md5Key) && (mExpireController.getExpireDate(md5Key) == 0 || System.currentTimeMillis() < mExpireController.getExpireDate(md5Key))) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mCacheDir.getAbsolutePath()+"/"+md5Key, opt);
				// Decoding only the bounds gives the size, so an empty bitmap of the right
				// dimensions can be returned at once and filled in the background.
				bmp = Bitmap.createBitmap(opt.outWidth, opt.outHeight, Bitmap.Config.ARGB_8888);
				
				fillCache(md5Key, bmp, mExpireController.getExpireDate(md5Key));
				// The returned bitmap is the same object the task draws into, so its pixels change
				// after this method returns.
				new FileReaderTask().execute(md5Key, bmp);
				
				return bmp;
			} catch (IllegalArgumentException e) {
				Globals.error(e);
			}
		} else if (bmp == null && files != null && Arrays.asList(files).contains(md5Key) && System.currentTimeMillis() > mExpireController.getExpireDate(md5Key)) {
			mExpireController.deleteExpireDate(md5Key);
			File file = new File(mCacheDir.getAbsolutePath()+"/"+md5Key);
			file.delete();
		}
		
		return null;
	}
	
	/**
	 * Speichert ein Bitmap im Cache und auf der Festplatte.
	 *  
	 * @param key
	 * @param bmp
	 */
	@Override
	public synchronized void putBitmap(String key, Bitmap bmp) {
		putBitmap(key, bmp, 0);
	}
	
	/**
	 * Speichert ein Bitmap mit Ablaufdatum im Cache und auf der Festplatte.
	 *  
	 * @param key
	 * @param bmp
	 * @param expireDate
	 */
	@Override
	public synchronized void putBitmap(String key, Bitmap bmp, long expireDate) {
		String md5Key = MD5.fromString(key);
		super.putBitmap(md5Key, bmp, expireDate);
		mExpireController.addExpireDate(md5Key, expireDate);
		// The file is written asynchronously, so a read right after a put may not find it on disk
		// yet.
		new FileWriterTask().execute(mCacheDir.getAbsolutePath()+"/"+md5Key, bmp);
	}
	
	// AsyncTasks - für Lese- und Schreibvorgänge
	
	private class FileReaderTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			String key = (String) params[0];
			Bitmap bmp = readBitmapFile(key); 
			Bitmap bmpFuture = (Bitmap) params[1];
			// A bitmap recycled by the caller before loading finishes, or a file that no longer
			// decodes, leaves the placeholder alone, since drawing would fail.
			if (bmp != null && !bmpFuture.isRecycled()) {
				Canvas can = new Canvas(bmpFuture);
				can.drawBitmap(bmp, 0, 0, null);
				// Marks pixel (1,1) with a fixed colour so callers can tell the background fill
				// has finished.
				bmpFuture.setPixel(1, 1, REDRAW_INDICATOR_COLOR);
			}
			return null;
		}
	}
	
	private class FileWriterTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			String path = (String) params[0];
			Bitmap bmp = (Bitmap) params[1];
			
			try {
				FileOutputStream s = new FileOutputStream(path);
				try {
					// PNG is lossless; the quality 100 is ignored for this format.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, s);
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
	
	// Listener
	
	public static interface OnBitmapLoadedListener {
		
		public void onBitmapLoaded(Bitmap bmp);
		
	}
	
	
	
}
