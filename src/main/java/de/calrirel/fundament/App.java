package de.calrirel.fundament;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import de.calrirel.fundament.addon.Storage;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Extends the default {@link android.app.Application Application} class.
 * <p/>
 * On application initialization, the static instance will be accessible within all activities via the {@link #getApp()} method. getApp() also enables you to
 * access all properties and methods that are not modified.
 *
 * @see android.app.Application
 */
public class App extends Application {

	/**
	 * The tag to be used for logging
	 */
	public static String TAG;

	/**
	 * Decide whether you want to enable intensive debugging or not
	 */
	public static boolean DEBUG = true;

	/**
	 * Application instance
	 */
	private static App APP;

	/**
	 * Preferences key, used by {@code Storage} for UUID retrieval
	 */
	private static final String PREFS_UUID = "uuid";

	/**
	 * Stays null until setFlurryId is called.
	 */
	private String mFlurryId;

	/**
	 * After creating the app, we initialize our static instance, so it will be accessible within all activities.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The static instance is set only here, so getApp returns null before onCreate runs.
		APP = this;

		// The tag is the last package segment; for a package "a.b.circa" it is "circa".
		String[] splittedPackageName = getPackageName().split("\\.");
		TAG = splittedPackageName[splittedPackageName.length - 1];
	}

	/**
	 * Shows a toast to the user, which disappears after a longer time (same usage as
	 * {@code Toast.makeText(...).show();}).
	 * 
	 * @param message Resource ID of the message to be display
	 * @see Toast
	 */
	public void toastLong(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a toast to the user, which disappears after a longer time (same usage as
	 * {@code Toast.makeText(...).show();}).
	 * 
	 * @param text The text to be displayed
	 * @see Toast
	 */
	public void toastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a toast to the user, which disappears after a shorter time (same usage as
	 * {@code Toast.makeText(...).show();}).
	 * 
	 * @param message Resource ID of the message to be display
	 * @see Toast
	 */
	public void toastShort(int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a toast to the user, which disappears after a shorter time (same usage as
	 * {@code Toast.makeText(...).show();}).
	 * 
	 * @param text The text to be displayed
	 * @see Toast
	 */
	public void toastShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Vibrates the device for the given number of milliseconds.
	 * 
	 * @see Vibrator
	 */
	public void vibrate(long millis) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millis);
	}

	/**
	 * Get a random UUID for uniquely identify the current device. If there is no UUID available or has been no UUID before, if will be created and assigned to the
	 * device.
	 * 
	 * @return The UUID (universally unique identifier)
	 */
	public String getUUID() {
		// The UUID is created once and stored, so later calls return the same value.
		Storage s = new Storage();
		String mUUID = s.receive(PREFS_UUID);

		if (mUUID == null) {
			UUID uuid = UUID.randomUUID();
			mUUID = uuid.toString();

			s.store(PREFS_UUID, mUUID);
		}

		// This logs the UUID whenever DEBUG is on, which is the default.
		if (DEBUG) {
			Globals.log("\tuuid: " + mUUID);
		}

		return mUUID;
	}

	/**
	 * Stores the Flurry app ID.
	 * 
	 * @param mFlurryId The Flurry app ID
	 */
	public void setFlurryId(String mFlurryId) {
		this.mFlurryId = mFlurryId;
	}

	/**
	 * Get the Flurry app ID, provided by {@link App#setFlurryId(String) setFlurryId}.
	 * 
	 * @return The Flurry id
	 */
	public String getFlurryId() {
		return mFlurryId;
	}

	/**
	 * Collects device, display and heap information.
	 * 
	 * @return The information as a comma separated list of "key: value" pairs
	 */
	public String getTechInfo() {
		// Heap sizes are reported in megabytes with two decimals; for example, 67108864 bytes
		// prints as "64.00 MB".
		NumberFormat formatter = new DecimalFormat("0.00 MB");

		float maxHeap = Float.valueOf(Runtime.getRuntime().maxMemory()) / (1024 * 1024);
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);

		// A HashMap does not keep insertion order, so the key order in the result is not fixed.
		Map<String, String> mMap = new HashMap<String, String>();

		mMap.put("Manufacturer", Build.MANUFACTURER);
		mMap.put("Model", Build.MODEL);
		mMap.put("Branding", Build.BRAND);
		mMap.put("Device", Build.DEVICE);
		mMap.put("density", String.valueOf(metrics.densityDpi));
		mMap.put("maxHeap", formatter.format(maxHeap));
		// This calls getUUID, which may create and store a UUID on first use.
		mMap.put("UID", getUUID());

		String techInfo = "";
		Set<String> keys = mMap.keySet();

		// Every pair, including the last, ends with ", ".
		for (String key : keys) {
			techInfo += key + ": " + mMap.get(key) + ", ";
		}

		return techInfo;
	}

	/**
	 * Get static Application instance. This is especially handy, when you want to access all properties and methods that are not modified.
	 * 
	 * @return Application instance
	 */
	public static App getApp() {
		return APP;
	}
}
