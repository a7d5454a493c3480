/*
 * Robolectric checks of the App helpers through platform shadows and of Globals logging. The App
 * checks cover toast text and length, vibration time, the UUID kept in Storage under "uuid", and
 * the tech info text. Globals logging is expected to split long messages into 4000-character
 * entries under the tag "circa".
 */
package de.calrirel.fundament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import de.calrirel.circa.R;
import de.calrirel.fundament.addon.Storage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppAndGlobalsTest {
	@Test
	public void toastsVibrationUuidAndTechInfo() {
		App app = App.getApp();
		app.toastLong(R.string.ok);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		app.toastShort("short");
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		app.vibrate(300);
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		String uuid = app.getUUID();
		// A second call returns the same UUID, and Storage holds that value under "uuid".
		assertEquals(uuid, app.getUUID());
		assertEquals(uuid, new Storage().receive("uuid"));
		String techInfo = app.getTechInfo();
		for (String key : new String[] { "Manufacturer", "Model", "Branding", "Device", "density", "maxHeap" }) {
			assertTrue(techInfo.contains(key + ": "));
		}
		assertTrue(techInfo.contains("UID: " + uuid + ", "));
		// maxHeap is expected in megabytes with exactly two decimals.
		assertTrue(techInfo.matches(".*maxHeap: \\d+\\.\\d\\d MB, .*"));
		assertEquals("circa", App.TAG);
	}

	@Test
	public void logsInChunksOf4000Characters() {
		ShadowLog.clear();
		// A 9000-character string of x splits into 4000 + 4000 + 1000, the first three circa
		// entries.
		Globals.log(new String(new char[9000]).replace('\0', 'x'));
		Globals.log("tag", null);
		Globals.error(new IllegalStateException("boom"));
		// The cast makes null bind to the overload whose second parameter is an Object.
		Globals.error("tag", (Object) null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("circa");
		assertEquals(4000, logs.get(0).msg.length());
		assertEquals(4000, logs.get(1).msg.length());
		assertEquals(1000, logs.get(2).msg.length());
		assertEquals("message was null", logs.get(3).msg);
		// The exception is logged at error level, its text starting with the exception's class
		// name and message.
		assertEquals(Log.ERROR, logs.get(4).type);
		assertTrue(logs.get(4).msg.startsWith("java.lang.IllegalStateException: boom"));
		assertEquals("message was null", ShadowLog.getLogsForTag("tag").get(0).msg);
	}
}
