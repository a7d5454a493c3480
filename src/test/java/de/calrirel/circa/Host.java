package de.calrirel.circa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import de.calrirel.circa.controller.CommunicationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.ChartApiServer;
import stubs.FlurryApiServer;

/**
 * Does the host's part that Robolectric leaves out: the Flurry and chart stand-ins run on
 * 127.0.0.1 with the app pointed at them, and the services that the app starts are run, one
 * instance per service class, with their Messenger replies delivered.
 */
public class Host {
	public static FlurryApiServer flurry;
	public static ChartApiServer chart;

	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private int startId;

	public Host() throws Exception {
		// The servers start once per JVM; later Host instances reuse the static ones.
		if (flurry == null) {
			flurry = FlurryApiServer.start(new File("stubs/flurry-api-data.json"));
			chart = ChartApiServer.start();
		}
		// Set anew for each test, as a test may point a property elsewhere, as AccessCodeTest
		// does.
		System.setProperty(CommunicationManager.PROPERTY_FLURRY_HOST, flurry.getUrl());
		System.setProperty(CommunicationManager.PROPERTY_CHART_URL, chart.getUrl());
		// each test has an application of its own, so the caches made for an earlier one go
		for (String cache : new String[] { "flurryCache", "chartCache" }) {
			// The names must match CommunicationManager's static cache fields.
			Field field = CommunicationManager.class.getDeclaredField(cache);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** A URL on 127.0.0.1 where nothing listens, so that a request to it fails. */
	public static String unreachableUrl() throws IOException {
		// Port 0 takes a free port; once closed, nothing listens there.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort();
	}

	/** Runs the started services until all of them and the main looper are idle. */
	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		// Ends only after three quiet passes in a row, 10 ms apart, so work posted between passes
		// is still caught.
		for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<?> service = services.get(type);
				// One controller per service class, so later intents reach the instance already
				// created.
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
				}
				// startId rises with each start, as onStartCommand receives on a device.
				service.withIntent(intent).startCommand(0, ++startId);
				busy = true;
			}
			Looper main = Looper.getMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// A background looper counts as busy until idle; dead threads are left out, so
				// they cannot keep the loop going.
				busy |= looper != main && looper.getThread().isAlive() && !shadowOf(looper).isIdle();
			}
			// The main looper runs only once the others are idle, and the pass counts as busy so
			// its effects get another look.
			if (!busy && !shadowOf(main).isIdle()) {
				shadowOf(main).idle();
				busy = true;
			}
			quiet = busy ? 0 : quiet + 1;
		}
	}
}
