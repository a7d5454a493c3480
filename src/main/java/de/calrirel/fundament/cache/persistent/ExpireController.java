/*
 * Keeps one expiry time per key in an SQLite table named after the cache, inside the shared
 * "PersistantCache.db" database. The constructor opens the database and then creates the table, so
 * it must run before the other methods. The add, get and delete methods are synchronized on this
 * instance, and each one fetches the database from the helper for that call alone.
 */
package de.calrirel.fundament.cache.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExpireController {
	
	// DatabaseHelper
	
	private class DatabaseOpener extends SQLiteOpenHelper {
		
		public DatabaseOpener(Context c) {
			super(c, "PersistantCache.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The drop removes only this instance's table, so on a version change other caches'
			// tables in the same database stay.
			db.execSQL("DROP TABLE IF EXISTS " + mCacheName + ";");
			onCreate(db);
		}
		
		public void createExpireTable() {
			// The cache name goes straight into the SQL, so it must be a valid table name.
			String sql = "CREATE TABLE IF NOT EXISTS " + mCacheName + "(";
			  sql += DICT_COLUMN_MD5KEY + " TEXT PRIMARY KEY, ";
			  sql += DICT_COLUMN_EXPIREDATE + " NUMBER";
			  sql += ");";
			  
			  SQLiteDatabase db = getWritableDatabase();
			  db.execSQL(sql);
		}
		
	}
	
	// intern
	
	private static final String DICT_COLUMN_MD5KEY = "md5Key";
	private static final String DICT_COLUMN_EXPIREDATE = "expireDate";
	
	private DatabaseOpener mOpener;
	
	private String mCacheName;
	
	public ExpireController(Context c, String cacheName) {
		mCacheName = cacheName;
		mOpener = new DatabaseOpener(c);
		// Opening the helper once here creates the database file if it is missing.
		mOpener.getWritableDatabase().close();
		mOpener.createExpireTable();
	}
	
	public synchronized void addExpireDate(String md5Key, long expireDate) {
		SQLiteDatabase db = mOpener.getWritableDatabase();
		
		ContentValues values = new ContentValues(2);
		values.put(DICT_COLUMN_MD5KEY, md5Key);
		values.put(DICT_COLUMN_EXPIREDATE, expireDate);
		
		// The key is the primary key, so an existing row is updated rather than inserted a second
		// time.
		if (getExpireDate(md5Key) > -1)
			db.update(mCacheName, values, DICT_COLUMN_MD5KEY + "=?", new String[] { md5Key });
		else
			db.insert(mCacheName, null, values);
		db.close();
	}
	
	public synchronized long getExpireDate(String md5Key) {
		SQLiteDatabase db = mOpener.getReadableDatabase();
		Cursor c = db.query(mCacheName, new String[] { DICT_COLUMN_EXPIREDATE }, DICT_COLUMN_MD5KEY + "=?", new String[] { md5Key }, null, null, null);
	    
		// A result of -1 means the key has no row. The persistent caches use 0 to mean no expiry.
		long expireDate = -1;
	    if (c.getCount() < 1)
	    	expireDate = -1;
	    else {
	    	c.moveToFirst();
	    	expireDate = c.getLong(c.getColumnIndex(DICT_COLUMN_EXPIREDATE));
	    }
	    c.close();
	    return expireDate;
	}
	
	public synchronized void deleteExpireDate(String md5Key) {
		SQLiteDatabase db = mOpener.getWritableDatabase();
		db.delete(mCacheName, DICT_COLUMN_MD5KEY + "=?", new String[] { md5Key });
		db.close();
	}
	
}
