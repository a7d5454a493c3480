/*
 * Robolectric tests of the memory and persistent caches. The memory caches are expected to evict
 * the least recently used entry once their size limit is passed, and to drop entries past their
 * expiry time. The persistent caches write each entry to a file named by the key's MD5 under the
 * cache directory and keep expiry dates readable through ExpireController. The files appear only
 * after some delay, so the tests poll for them before a fresh cache instance reads the entries
 * back.
 */
package de.calrirel.fundament.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import de.calrirel.fundament.addon.MD5;
import de.calrirel.fundament.cache.persistent.ExpireController;
import de.calrirel.fundament.cache.persistent.PersistantBitmapCache;
import de.calrirel.fundament.cache.persistent.PersistantStringCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void await(File file) throws InterruptedException {
		// Polls up to 500 × 10 ms, about five seconds, for the file to appear, then waits 50 ms
		// more so a file that has just appeared has time to be written fully.
		for (int wait = 0; !file.exists() && wait < 500; wait++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
	}

	@Test
	public void memoryCachesKeepTheirSizeDropTheLeastRecentlyUsedAndExpire() {
		StringCache strings = new StringCache(10);
		strings.putString("a", "12345");
		strings.putString("b", "12345");
		strings.getString("a");
		// Two 5-character strings fill the limit of 10; reading a made it the more recent, so
		// adding c evicts b.
		strings.putString("c", "1");
		assertNull(strings.getString("b"));
		assertEquals("12345", strings.getString("a"));
		assertEquals("1", strings.getString("c"));

		strings.putString("old", "x", System.currentTimeMillis() - 1);
		assertNull(strings.getString("old"));
		assertFalse(strings.containsKey("old"));

		// A 2 × 2 ARGB_8888 bitmap takes 16 bytes, so the third brings the total to 48, over the
		// limit of 40, and the oldest, one, goes.
		BitmapCache bitmaps = new BitmapCache(40);
		for (String name : new String[] { "one", "two", "three" }) {
			bitmaps.putBitmap(name, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		}
		assertNull(bitmaps.getBitmap("one"));
		assertEquals(2, bitmaps.getBitmap("three").getWidth());
	}

	@Test
	public void persistentStringCacheFindsItsEntriesOnDiskUntilTheyExpire() throws Exception {
		long future = System.currentTimeMillis() + 60000;
		PersistantStringCache cache = new PersistantStringCache(context, "strings");
		cache.putString("kept", "{\"a\": 1}", future);
		cache.putString("expired", "old", System.currentTimeMillis() - 1);
		cache.putString("lines", "a\nb");
		File dir = new File(context.getCacheDir(), "strings");
		await(new File(dir, MD5.fromString("kept")));
		await(new File(dir, MD5.fromString("expired")));
		await(new File(dir, MD5.fromString("lines")));

		// A new instance must find the entries on disk, not in another instance's memory.
		PersistantStringCache restarted = new PersistantStringCache(context, "strings");
		assertEquals("{\"a\": 1}", restarted.getString("kept"));
		assertEquals("a\nb", restarted.getString("lines"));
		assertEquals(future, new ExpireController(context, "strings").getExpireDate(MD5.fromString("kept")));
		assertNull(restarted.getString("expired"));
		// Reading an expired entry deletes its file, and its expiry date then reads as -1.
		assertFalse(new File(dir, MD5.fromString("expired")).exists());
		assertEquals(-1, new ExpireController(context, "strings").getExpireDate(MD5.fromString("expired")));
	}

	@Test
	public void persistentBitmapCacheReadsItsEntryBackInTheBackground() throws Exception {
		Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		new PersistantBitmapCache(context, "bitmaps").putBitmap("chart", red, System.currentTimeMillis() + 60000);
		new PersistantBitmapCache(context, "bitmaps").putBitmap("kept", red);
		await(new File(new File(context.getCacheDir(), "bitmaps"), MD5.fromString("chart")));
		await(new File(new File(context.getCacheDir(), "bitmaps"), MD5.fromString("kept")));
		assertEquals(8, new PersistantBitmapCache(context, "bitmaps").getBitmap("kept").getWidth());

		Bitmap loaded = new PersistantBitmapCache(context, "bitmaps").getBitmap("chart");
		assertEquals(8, loaded.getWidth());
		// Idling the main looper runs whatever has been posted there, until pixel (1, 1) shows the
		// indicator colour or about five seconds pass.
		for (int wait = 0; loaded.getPixel(1, 1) != PersistantBitmapCache.REDRAW_INDICATOR_COLOR && wait < 500; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(PersistantBitmapCache.REDRAW_INDICATOR_COLOR, loaded.getPixel(1, 1));
		// Only part of the image is marked; pixel (5, 4) keeps the stored red.
		assertEquals(Color.RED, loaded.getPixel(5, 4));
		assertTrue(MD5.fromString("chart").matches("[0-9a-f]{32}"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.fromString("abc"));
	}
}
