package de.calrirel.fundament.addon;

import android.content.Context;
import android.content.SharedPreferences;

import de.calrirel.fundament.App;

/**
 * The app's persistent key-value store, kept in the application's SharedPreferences.
 */
public class Storage {
	private SharedPreferences mPreferences;

	public Storage() {
		App app = App.getApp();
		// Every Storage shares one preferences file named after the package.
		mPreferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return The value stored under key, or null where nothing is stored
	 */
	public String receive(String key) {
		return mPreferences.getString(key, null);
	}

	public void store(String key, String value) {
		// commit writes synchronously, so the value is on disk when store returns.
		mPreferences.edit().putString(key, value).commit();
	}
}
