/*
 * Checks Metric's Flurry request URLs, period lengths and parcelling, FlurryParser's handling of
 * error answers, and the JSONUtils helpers. day() gives today's date shifted by a Calendar field,
 * in the same yyyy-MM-dd form as the URL dates, so the expected URLs follow the day the test runs.
 */
package de.calrirel.circa.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import de.calrirel.circa.controller.JSONUtils;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryModelTest {
	private static String day(int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.add(field, amount);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	@Test
	public void metricRequestUrlPeriodsDaysAndParcel() {
		// ACCESS_CODE is static and read whenever a URL is built, so this value appears in every
		// URL below.
		FlurryAPI.ACCESS_CODE = "CODE";
		Metric metric = Metric.createAppMetric("Sessions", "KEY", "LastWeek");
		// LastWeek starts one week back and ends today.
		assertEquals("https://api.flurry.com/appMetrics/Sessions?apiAccessCode=CODE&apiKey=KEY&startDate="
				+ day(Calendar.WEEK_OF_YEAR, -1) + "&endDate=" + day(Calendar.DATE, 0), metric.getRequestUrl());
		assertEquals(7, metric.getDays());
		assertFalse(Metric.isEventMetric(metric));

		metric.setPeriod("LastMonth");
		// A new period changes the start date on the next getRequestUrl call, while the end stays
		// today.
		assertTrue(metric.getRequestUrl().endsWith("startDate=" + day(Calendar.MONTH, -1) + "&endDate=" + day(Calendar.DATE, 0)));
		metric.setPeriod("Last6Months");
		assertTrue(metric.getRequestUrl().contains("startDate=" + day(Calendar.MONTH, -6)));
		metric.setPeriod("LastYear");
		assertTrue(metric.getRequestUrl().contains("startDate=" + day(Calendar.YEAR, -1)));
		// A year has 365 or 366 days, so only the lower bound is checked.
		assertTrue(metric.getDays() >= 365);

		Metric event = Metric.createEventMetric("Open Chart/Ä", "KEY", null);
		// A null period falls back to LastWeek.
		assertEquals("LastWeek", event.getPeriod());
		assertTrue(Metric.isEventMetric(event));
		Parcel parcel = Parcel.obtain();
		event.writeToParcel(parcel, 0);
		// The parcel is rewound before reading; otherwise createFromParcel would start at the end
		// of the written data.
		parcel.setDataPosition(0);
		Metric copy = Metric.CREATOR.createFromParcel(parcel);
		assertTrue(copy.equals(event));
		assertEquals(event.getRequestUrl(), copy.getRequestUrl());
		// The event name is form-encoded, so the space becomes "+".
		assertTrue(copy.getRequestUrl().contains("eventName=Open+Chart"));
		assertTrue(Metric.createEventSummaryMetric("KEY", null).getRequestUrl()
				.startsWith("https://api.flurry.com/eventMetrics/Summary?"));
		// A null key leaves apiKey with no value.
		assertTrue(Metric.createInfoMetric("getAllApplications", null).getRequestUrl()
				.startsWith("https://api.flurry.com/appInfo/getAllApplications?apiAccessCode=CODE&apiKey&"));
	}

	@Test
	public void flurryParserThrowsTheErrorAnswers() throws Exception {
		// A valid answer comes back as a JSONObject.
		assertEquals(1, new FlurryParser().parse("{\"day\": [1]}").getJSONArray("day").length());
		String[] answers = { "{\"code\": \"101\", \"message\": \"Invalid apiAccessCode\"}", "{\"code\": \"x\"}" };
		// A numeric code is parsed into e.code, and a non-numeric one such as "x" gives 0.
		int[] codes = { 101, 0 };
		for (int i = 0; i < answers.length; i++) {
			try {
				new FlurryParser().parse(answers[i]);
				fail();
			} catch (FlurryParser.FlurryException e) {
				assertEquals(codes[i], e.code);
			}
		}
		try {
			new FlurryParser().parse("<html>");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void jsonUtilsSortSumAverageAndExtract() throws Exception {
		JSONArray array = new JSONArray("[{\"n\": 3, \"s\": \"c\"}, {\"n\": 1, \"s\": \"a\"}, {\"n\": \"4\", \"s\": \"b\"}]");
		JSONUtils.sortArray(array, "n", new JSONUtils.JSONSorter() {
			public boolean onSort(Object a, Object b) {
				// Returning true when a is greater sorts ascending, and toString lets the string
				// "4" compare as a number.
				return Integer.parseInt(a.toString()) > Integer.parseInt(b.toString());
			}
		});
		// After sorting, n runs 1, 3, "4", so s reads a, c, b.
		assertEquals("a", array.getJSONObject(0).getString("s"));
		assertEquals("b", array.getJSONObject(2).getString("s"));
		// The sum counts the string "4" too: 1 + 3 + 4 = 8. With indices 1 to 3 it is 3 + 4 = 7,
		// so the end index is excluded.
		assertEquals(8, (int) JSONUtils.sum(array, "n"));
		assertEquals(7, (int) JSONUtils.sum(array, "n", 1, 3));
		// The average is a whole number: 8 / 3 gives 2.
		assertEquals(2, JSONUtils.average(array, "n"));
		JSONObject holder = new JSONObject("{\"list\": [1], \"one\": {\"a\": 1}}");
		assertTrue(JSONUtils.hasArray(holder, "list"));
		assertFalse(JSONUtils.hasArray(holder, "one"));
		assertFalse(JSONUtils.hasArray(holder, "none"));
		// Values come back in the order of the names asked for, with null for a missing name.
		List<Object> values = JSONUtils.extractValues(array.getJSONObject(0), "s", "missing", "n");
		assertEquals("a", values.get(0));
		assertEquals(null, values.get(1));
		assertEquals(1, values.get(2));
	}
}
