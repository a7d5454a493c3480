/*
 * Checks FlurryRequestService and CommunicationManager, with each test starting from a new Host
 * and a fixed access code. The first test queues requests while the service's looper is paused, to
 * show the order in which priorities are served. The second fetches good and bad answers, then
 * points both hosts at a closed port to show which answers come back from the caches.
 */
package de.calrirel.circa.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import de.calrirel.circa.Host;
import de.calrirel.circa.controller.CommunicationManager;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.fundament.service.PriorityIntentService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RequestServicesTest {
	private static final String KEY = "WEATHERDIARYKEY";

	@Before
	public void setUp() throws Exception {
		new Host();
		FlurryAPI.ACCESS_CODE = "STUBACCESSCODE2012";
	}

	@Test
	public void flurryRequestsAreAnsweredThroughTheMessengerInPriorityOrder() throws Exception {
		ServiceController<FlurryRequestService> service = Robolectric.buildService(FlurryRequestService.class).create();
		// The service's looper is private in PriorityIntentService, so it is read by reflection.
		// Pausing it holds every intent until all three are queued.
		Field field = PriorityIntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		Looper looper = (Looper) field.get(service.get());
		shadowOf(looper).pause();

		final List<String> answers = new ArrayList<>();
		// Answers arrive on the main looper. The handler keeps only each answer's @metric value,
		// so the list shows the order in which requests were handled.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(((String) msg.obj).replaceAll(".*\"@metric\":\"(\\w+)\".*", "$1"));
			}
		});
		String[] metrics = { "NewUsers", "ActiveUsers", "Sessions" };
		int[] priorities = { PriorityIntentService.EXTRA_PRIORITY_NORMAL, PriorityIntentService.EXTRA_PRIORITY_NORMAL,
				PriorityIntentService.EXTRA_PRIORITY_HIGH };
		// Sessions is sent last but with high priority, and the start ids run from 1 to 3.
		for (int i = 0; i < metrics.length; i++) {
			service.withIntent(new Intent()
					.putExtra(FlurryRequestService.EXTRA_URL, Metric.createAppMetric(metrics[i], KEY, "LastWeek").getRequestUrl())
					.putExtra(PriorityIntentService.EXTRA_PRIORITY, priorities[i])
					.putExtra(FlurryRequestService.EXTRA_MESSENGER, messenger)).startCommand(0, i + 1);
		}
		shadowOf(looper).unPause();
		// Polls up to 500 times at 10 ms each, about five seconds in all, idling the main looper
		// so queued messages reach the handler.
		for (int wait = 0; answers.size() < 3 && wait < 500; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The high-priority request is answered first, and the two normal ones follow in the order
		// they arrived.
		assertEquals(Arrays.asList("Sessions", "NewUsers", "ActiveUsers"), answers);
	}

	@Test
	public void goodAnswersComeFromTheCachesWhenAllowedAndErrorsAreNotKept() throws Exception {
		String url = Metric.createAppMetric("Sessions", KEY, "LastWeek").getRequestUrl();
		// Passing false asks for a fresh answer, whose text is kept to compare after the hosts go
		// down.
		String fresh = CommunicationManager.callFlurry(url, false);
		Bitmap chart = CommunicationManager.callGoogleChart("cht=bvg&chs=30x20&chd=t:1,3&chco=3D7DCA");
		// chs=30x20 gives a bitmap 30 pixels wide.
		assertEquals(30, chart.getWidth());
		FlurryAPI.ACCESS_CODE = "WRONG";
		String wrong = Metric.createAppMetric("Sessions", KEY, "LastWeek").getRequestUrl();
		// A wrong access code still returns the answer text, carrying code 101, instead of
		// throwing.
		assertEquals("101", new JSONObject(CommunicationManager.callFlurry(wrong, true)).getString("code"));

		// Port 0 gets a free port, and closing it leaves nothing listening there, so every request
		// to it fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty(CommunicationManager.PROPERTY_FLURRY_HOST, "http://127.0.0.1:" + closed.getLocalPort());
		System.setProperty(CommunicationManager.PROPERTY_CHART_URL, "http://127.0.0.1:" + closed.getLocalPort());
		// With the cache allowed, the good answer comes back unchanged and the chart is the same
		// Bitmap object.
		assertEquals(fresh, CommunicationManager.callFlurry(url, true));
		assertSame(chart, CommunicationManager.callGoogleChart("cht=bvg&chs=30x20&chd=t:1,3&chco=3D7DCA"));
		// The good URL fails when the cache is refused. The wrong-code URL fails even when the
		// cache is allowed, since its error answer was not kept.
		for (String notCached : new String[] { url, wrong }) {
			try {
				CommunicationManager.callFlurry(notCached, notCached == wrong);
				fail();
			} catch (IOException expected) {
			}
		}
	}
}
