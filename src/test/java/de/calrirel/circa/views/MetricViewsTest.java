/*
 * Robolectric tests that hand a Flurry JSON answer straight to a metric view's response handler,
 * then check its title, the chart parameters it sends as a started service intent, and its error
 * display. Each answer call takes the next started-service intent of the shared activity's
 * application, in the order the intents were started.
 */
package de.calrirel.circa.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import de.calrirel.circa.R;
import de.calrirel.circa.controller.ExtendedCharacteristic;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.GoogleChartRequestService;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Hands the view a Flurry answer and returns the chart parameters it asks for, decoded. */
	private String answer(MetricView view, String json) throws Exception {
		view.setMetricCharacteristic(new ExtendedCharacteristic(activity));
		// Calling handleMessage directly runs the handling at once on the test thread, with no
		// looper; a null json arrives as a null obj.
		view.getResponseHandler().handleMessage(Message.obtain(null, 0, json));
		Intent request = shadowOf(activity.getApplication()).getNextStartedService();
		// Null means no chart request was started; otherwise the params are URL-decoded so the
		// assertions can match spaces and pipes literally.
		return request == null ? null : URLDecoder.decode(request.getStringExtra(GoogleChartRequestService.EXTRA_PARAMS), "UTF-8");
	}

	@Test
	public void statisticAndEventViewsPutTheSumInTheTitleAndTheAverageInTheLegend() throws Exception {
		MetricView statistic = new StatisticMetricView(activity, Metric.createAppMetric("Sessions", "KEY", "LastMonth"), "bvg");
		assertEquals(" Sessions, last month", statistic.getTitle());
		// One value comes as a JSON string and one as a number: 3 + 4 gives the title's sum 7, and
		// the mean 3.5 is expected in the legend as 3.
		String params = answer(statistic, "{\"day\": [{\"@date\": \"2012-05-01\", \"@value\": \"3\"}, {\"@date\": \"2012-05-02\", \"@value\": 4}]}");
		assertEquals("7 Sessions, last month", statistic.getTitle());
		assertTrue(params.contains("chdl=Sessions (avg. 3)"));
		assertTrue(params.contains("chd=t:3,4"));

		MetricView event = new EventMetricView(new Object[] { activity, Metric.createEventMetric("Share", "KEY", "LastWeek"), "lc" });
		params = answer(event, "{\"day\": [{\"@date\": \"2012-05-01\", \"@totalCount\": 4, \"@totalSessions\": 2, \"@uniqueUsers\": 1}]}");
		assertEquals("Share, last week", event.getTitle());
		// The series run sessions, count, unique users, which is not the JSON field order; with a
		// single day each average equals that day's value.
		assertTrue(params.contains("chdl=Sessions (avg. 2)|Count (avg. 4)|Unique users (avg. 1)"));
		assertTrue(params.contains("chd=t:2|4|1"));
	}

	@Test
	public void parameterViewShowsTheTopNineAndTheRestAsOther() throws Exception {
		StringBuilder values = new StringBuilder();
		for (int i = 1; i <= 12; i++) {
			values.append(i > 1 ? "," : "").append("{\"@name\": \"v").append(i).append("\", \"@totalCount\": ").append(i).append("}");
		}
		// The last argument picks the parameter key by index: 1 selects b, whose name becomes the
		// title.
		MetricView parameter = new ParameterMetricView(activity, Metric.createEventMetric("Share", "KEY", "LastWeek"), "p", 1);
		String params = answer(parameter, "{\"parameters\": {\"key\": [{\"@name\": \"a\", \"value\": []}, {\"@name\": \"b\", \"value\": ["
				+ values + "]}]}}");
		assertEquals("b, last week", parameter.getTitle());
		// Sorted by count descending, the top nine are 12 down to 4, and the rest, 3 + 2 + 1 = 6,
		// form the Other slice.
		assertTrue(params.contains("chd=t:12,11,10,9,8,7,6,5,4,6"));
		assertTrue(params.contains("chxl=1:|v12|v11|v10|v9|v8|v7|v6|v5|v4|Other|"));

		MetricView single = new ParameterMetricView(new Object[] { activity, Metric.createEventMetric("Share", "KEY", "LastWeek"), "p", 0 });
		// Here the key and its value come as single objects rather than lists; one value gives one
		// label and no Other.
		params = answer(single, "{\"parameters\": {\"key\": {\"@name\": \"only\", \"value\": [{\"@name\": \"x\", \"@totalCount\": 2}]}}}");
		assertTrue(params.contains("chxl=1:|x|"));
	}

	@Test
	public void errorAnswersShowInTheView() throws Exception {
		// The last two answers, a non-JSON body and a null answer, are expected to give the same
		// not-reachable text.
		String[] answers = { "{\"code\": \"102\", \"message\": \"Invalid apiKey\"}", "<html>", null };
		String[] messages = { "102 Invalid apiKey", activity.getString(R.string.flurryNotReachable),
				activity.getString(R.string.flurryNotReachable) };
		for (int i = 0; i < answers.length; i++) {
			final String[] finished = new String[1];
			MetricView view = new StatisticMetricView(activity, Metric.createAppMetric("Sessions", "KEY", "LastWeek"), "lc");
			view.setOnFinishLoadingListener(new MetricView.OnFinishLoadingListener() {
				public void onFinishLoading(String name) {
					finished[0] = name;
				}
			});
			assertEquals(null, answer(view, answers[i]));
			TextView error = (TextView) view.findViewById(R.id.tvError);
			assertEquals(View.VISIBLE, error.getVisibility());
			assertEquals(messages[i], error.getText().toString());
			// Even a failed load hides the loading overlay and tells the listener, with the view's
			// toString as the name.
			assertEquals(View.GONE, view.findViewById(R.id.rlLoading).getVisibility());
			assertEquals(view.toString(), finished[0]);
		}
	}
}
