/*
 * Checks the statistics screen for one metric: the pager's pages and the bubble indicator, the
 * period menu that reloads the metric, and the parameter pages of an event that arrive later. It
 * also checks sharing the current chart by mail, adding a chart to the dashboard, and the info
 * dialog shown only on the first opening.
 */
package de.calrirel.circa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import de.calrirel.circa.Host;
import de.calrirel.circa.R;
import de.calrirel.circa.adapter.CircaPagerAdapter;
import de.calrirel.circa.controller.Dashboard;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.views.MetricView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		FlurryAPI.ACCESS_CODE = "STUBACCESSCODE2012";
	}

	/**
	 * Opens the screen with the app's API key and the metric as extras, then runs the services
	 * that fetch its data.
	 */
	private Statistic open(Metric metric) throws Exception {
		Statistic activity = Robolectric.buildActivity(Statistic.class, new Intent()
				.putExtra(Statistic.EXTRA_APIKEY, "WEATHERDIARYKEY").putExtra(Statistic.EXTRA_METRIC, metric)).setup().get();
		host.runServices();
		return activity;
	}

	/**
	 * Writes the indicator as a string, "*" for the selected bubble and "o" for each other, e.g.
	 * "*oo" on the first of three pages.
	 */
	private static String bubbles(Statistic activity) {
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.viewPagerIndicator);
		String result = "";
		for (int i = 0; i < indicator.getChildCount(); i++) {
			result += indicator.getChildAt(i).isSelected() ? "*" : "o";
		}
		return result;
	}

	/**
	 * The pager's child at that index is the page at that position only while the pager still
	 * holds every page in order.
	 */
	private static MetricView page(Statistic activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		return (MetricView) pager.getChildAt(position);
	}

	@Test
	public void appMetricOfAWeekHasLineBarAndPieAndThePeriodMenuReloads() throws Exception {
		Statistic activity = open(Metric.createAppMetric("Sessions", "WEATHERDIARYKEY", "LastWeek"));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// A week gives three pages; the loop below shows that the other periods give two.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("*oo", bubbles(activity));
		assertEquals("11 Sessions, last week", page(activity, 0).getTitle());
		// Moving the pager calls the indicator's onPageSelected, so the third bubble becomes the
		// marked one.
		pager.setCurrentItem(2);
		assertEquals("oo*", bubbles(activity));

		// LastWeek comes last, so the metric is left on its starting period with three pages.
		String[] items = { "LastMonth", "Last6Months", "LastYear", "LastWeek" };
		int[] ids = { R.id.mnuLastMonth, R.id.mnuLast6Months, R.id.mnuLastYear, R.id.mnuLastWeek };
		for (int i = 0; i < items.length; i++) {
			// The time button opens the context menu; the choice is then passed straight to
			// onContextItemSelected, which must report it as handled.
			activity.findViewById(R.id.ibTime).performClick();
			assertTrue(activity.onContextItemSelected(new RoboMenuItem(ids[i])));
			host.runServices();
			assertEquals(items[i].equals("LastWeek") ? 3 : 2, pager.getAdapter().getCount());
			// The period's string resource is looked up by the period's name; for LastWeek it must
			// end the title, as in "11 Sessions, last week" above.
			assertTrue(page(activity, 0).getTitle().endsWith(
					activity.getString(activity.getResources().getIdentifier(items[i], "string", activity.getPackageName()))));
		}
	}

	@Test
	public void eventMetricGetsItsParameterPagesAndTheMailButtonSharesTheCurrentChart() throws Exception {
		Statistic activity = open(Metric.createEventMetric("Check Tide", "TIDETABLESKEY", "LastWeek"));
		assertEquals("*o", bubbles(activity));
		// Lets two seconds of main-looper time pass so work posted with a delay runs; the services
		// it starts then run, after which two parameter pages have been added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		host.runServices();
		assertEquals("*ooo", bubbles(activity));
		assertEquals("harbour, last week", page(activity, 2).getTitle());

		// on the last page, whose only value Flurry answers as an object, the first page is let go, and
		// the pager's children are no longer at their pages' positions
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// false jumps straight to the last page without a smooth scroll.
		pager.setCurrentItem(3, false);
		host.runServices();
		MetricView parameter = (MetricView) ((CircaPagerAdapter) pager.getAdapter()).getPrimaryItem();
		assertEquals("tide, last week", parameter.getTitle());
		Bitmap chart = parameter.getChartBitmap();
		// Sharing starts a chooser whose EXTRA_INTENT holds the send intent, with the page title
		// as subject and the image file as stream.
		activity.findViewById(R.id.ibMail).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tide, last week", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared image is 50 pixels wider and higher than the chart, e.g. a 300 by 200 chart
		// is shared at 350 by 250.
		assertEquals(chart.getWidth() + 50, shared.getWidth());
		assertEquals(chart.getHeight() + 50, shared.getHeight());
	}

	@Test
	public void contextMenuAddsTheChartToTheDashboardAndTheInfoDialogShowsOnce() throws Exception {
		Statistic activity = open(Metric.createAppMetric("NewUsers", "WEATHERDIARYKEY", "LastWeek"));
		// The info dialog shows when a metric is first opened.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A long click on the second page opens its context menu, so the choice below applies to
		// that page's chart.
		page(activity, 1).performLongClick();
		activity.onContextItemSelected(new RoboMenuItem(R.id.mnuAddToDashboard));
		assertEquals(activity.getString(R.string.chartAddedToDashboard), ShadowToast.getTextOfLatestToast());
		// The chart just added is expected at index 1 of this key's dashboard.
		Dashboard.DashboardEntry added = new Dashboard(activity, "WEATHERDIARYKEY").getMetrics().get(1);
		assertEquals("bvg", added.chartType);
		assertEquals("NewUsers", added.metric.getTitle());

		// Forgets the dialogs shown so far, so any dialog from the second opening would be seen.
		ShadowDialog.reset();
		open(Metric.createAppMetric("NewUsers", "WEATHERDIARYKEY", "LastWeek"));
		// No dialog the second time, since having shown it once is remembered.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
