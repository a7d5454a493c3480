/*
 * Drives the Statistics screen under Robolectric and checks several parts of it: the three-page
 * pager and its indicator, the charts, the event list, the context menus, the refresh item, the
 * info dialog and the error texts. setUp builds the activity for one key and finds the pager. The
 * helpers charts(), events() and refreshItem() read from the fields activity and pager, so a test
 * that builds another activity must reassign both. Tests call host.runServices() after each step
 * that loads data and before they check the views.
 */
package de.calrirel.circa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.calrirel.circa.Host;
import de.calrirel.circa.R;
import de.calrirel.circa.controller.CommunicationManager;
import de.calrirel.circa.controller.Dashboard;
import de.calrirel.circa.controller.MenuController;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.views.ExtendedListView;
import de.calrirel.circa.views.MetricView;
import de.calrirel.fundament.view.ViewPagerTextIndicator;

import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private Host host;
	private ActivityController<Statistics> controller;
	private Statistics activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// ACCESS_CODE is static and goes into every Metric request URL, so it must be set before
		// the activity builds any request.
		FlurryAPI.ACCESS_CODE = "STUBACCESSCODE2012";
		// setup() takes the activity through creation, start and resume; the key extra chooses
		// whose statistics are shown.
		controller = Robolectric.buildActivity(Statistics.class,
				new Intent().putExtra(Statistics.EXTRA_APIKEY, "WEATHERDIARYKEY")).setup();
		activity = controller.get();
		// Services run only after setup, so the data the new activity asked for is in place before
		// any test looks at its pages.
		host.runServices();
		pager = (ViewPager) activity.findViewById(R.id.viewpager);
	}

	/** The page's metric views, or its list; the dashboard holds one chart at first, statistics six. */
	private List<MetricView> charts(int page) {
		List<MetricView> charts = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// A pager child counts only if it is a group that holds a group whose first child is a
			// MetricView; other pages, such as the events list, are skipped. The pager's child
			// order is not taken as page order.
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ViewGroup
					&& ((ViewGroup) ((ViewGroup) child).getChildAt(0)).getChildAt(0) instanceof MetricView) {
				ViewGroup wrapper = (ViewGroup) ((ViewGroup) child).getChildAt(0);
				// Pages are told apart by size instead. For page 1 a wrapper of exactly six charts
				// is taken; for any other page, a wrapper whose count is not six. For example, the
				// starting dashboard's wrapper of one chart matches charts(0), and the statistics
				// wrapper of six matches charts(1).
				if ((wrapper.getChildCount() == 6) == (page == 1)) {
					for (int j = 0; j < wrapper.getChildCount(); j++) {
						charts.add((MetricView) wrapper.getChildAt(j));
					}
				}
			}
		}
		return charts;
	}

	private ExtendedListView events() {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof ExtendedListView) {
				return (ExtendedListView) pager.getChildAt(i);
			}
		}
		// Null when no child of the pager is the events list.
		return null;
	}

	private void contextMenu(MetricView chart, int item) {
		// Long-clicks the chart first, then hands the item id to onContextItemSelected through a
		// RoboMenuItem, so no real menu is shown.
		chart.performLongClick();
		activity.onContextItemSelected(new RoboMenuItem(item));
	}

	/** The action bar's refresh item, which shows the progress while pages load. */
	private MenuItem refreshItem() throws Exception {
		// Both fields are private and are read by reflection. The local Field named controller
		// hides the test's ActivityController field inside this method.
		Field controller = Statistics.class.getDeclaredField("mnuController"), item = MenuController.class.getDeclaredField("refreshItem");
		controller.setAccessible(true);
		item.setAccessible(true);
		return (MenuItem) item.get(controller.get(activity));
	}

	/** Each chart of the statistics page shows the error, and the progress has stopped. */
	private void assertErrorsShown(int error) throws Exception {
		for (MetricView chart : charts(1)) {
			assertEquals(activity.getString(error), ((TextView) chart.findViewById(R.id.tvError)).getText().toString());
		}
		// A null action view means the refresh item no longer shows progress. While pages load it
		// is non-null, as the refresh test checks.
		assertNull(refreshItem().getActionView());
	}

	@Test
	public void threePagesUnderTheIndicatorWhoseArrowsMoveThePager() {
		ViewPagerTextIndicator indicator = (ViewPagerTextIndicator) activity.findViewById(R.id.viewPagerIndicator);
		assertEquals(3, pager.getAdapter().getCount());
		// The indicator's first three children are the previous, current and next labels.
		TextView previous = (TextView) indicator.getChildAt(0), current = (TextView) indicator.getChildAt(1),
				next = (TextView) indicator.getChildAt(2);
		assertEquals("Dashboard", current.getText().toString());
		assertEquals("Statistics", next.getText().toString());

		next.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Dashboard|Statistics|Events",
				previous.getText() + "|" + current.getText() + "|" + next.getText());
		// From page 1, two clicks on next reach page 2, the last of three pages; the second click
		// leaves the pager there.
		next.performClick();
		next.performClick();
		assertEquals(2, pager.getCurrentItem());
		previous.performClick();
		assertEquals(1, indicator.getCurrentPosition());
	}

	@Test
	public void statisticsPageShowsSixMetricsOfTheLastWeekWithTheirSums() {
		List<String> titles = new ArrayList<>();
		for (MetricView chart : charts(1)) {
			titles.add(chart.getTitle());
			assertNotNull(chart.getChartBitmap());
		}
		// Each title is a number followed by the metric name and the period. The numbers come from
		// the answers the services gave in setUp.
		assertEquals(Arrays.asList("4 New users, last week", "11 Active users, last week",
				"7 Retained users, last week", "11 Sessions, last week", "832 Average session length, last week",
				"832 Median session length, last week"), titles);

		// Index 3 is the Sessions chart, and clicking its image opens the Statistic activity.
		charts(1).get(3).findViewById(R.id.ivChart).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Statistic.class.getName(), detail.getComponent().getClassName());
		// The metric in the intent has the plain name as its title, without the leading number
		// shown on the chart.
		assertEquals("Sessions", ((Metric) detail.getParcelableExtra(Statistic.EXTRA_METRIC)).getTitle());
	}

	@Test
	public void eventsPageListsTheEventsWithCountsAndOpensStatistic() {
		ListView list = events().getListView();
		String[] names = { "Add Entry", "Open Chart", "Share" };
		String[] counts = { "5 counts in 4 sessions in the last week", "7 counts in 6 sessions in the last week",
				"3 counts in 3 sessions in the last week" };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.tvEventName)).getText().toString());
			assertEquals(counts[i], ((TextView) row.findViewById(R.id.tvCountAndSessions)).getText().toString());
		}
		// Clicks the row at position 1, "Open Chart"; its metric reaches Statistic as an event
		// metric.
		list.performItemClick(null, 1, 1);
		Metric metric = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Statistic.EXTRA_METRIC);
		assertTrue(Metric.isEventMetric(metric));
		assertEquals("Open Chart", metric.getTitle());
	}

	@Test
	public void contextMenusAddAChartToTheDashboardRemoveOneAndShowDetails() throws Exception {
		// The leading number and space are stripped from the title, and substring(2) cuts them
		// from the expected text. Only "New users, last year" is compared, whatever the count is.
		assertEquals("4 New users, last year".substring(2), charts(0).get(0).getTitle().replaceFirst("^\\d+ ", ""));

		pager.setCurrentItem(1);
		// Adding from the statistics page also switches the pager back to the dashboard, page 0.
		contextMenu(charts(1).get(1), R.id.mnuAddToDashboard);
		assertEquals(0, pager.getCurrentItem());
		// The new dashboard chart appears only after the services run. The dashboard then holds
		// two charts, with the added one second.
		host.runServices();
		assertEquals(2, charts(0).size());
		assertEquals("11 Active users, last week", charts(0).get(1).getTitle());

		contextMenu(charts(0).get(0), R.id.mnuShowDetails);
		// Details carry the metric's raw title "NewUsers", not the chart's display title.
		assertEquals("NewUsers", ((Metric) shadowOf(activity).getNextStartedActivity()
				.getParcelableExtra(Statistic.EXTRA_METRIC)).getTitle());

		// charts(0) is looked up again for each removal. The first call removes the New users
		// chart, and the second removes the Active users chart that has moved to the front.
		contextMenu(charts(0).get(0), R.id.mnuRemoveFromDashboard);
		contextMenu(charts(0).get(0), R.id.mnuRemoveFromDashboard);
		host.runServices();
		// With no entries left, the dashboard page shows a text view instead of charts.
		TextView empty = (TextView) pager.getChildAt(0).findViewById(android.R.id.text1);
		assertEquals(activity.getString(R.string.noStatisticsInDashboard), empty.getText().toString());
	}

	@Test
	public void refreshReloadsHomeReturnsAndTheInfoDialogShowsOnce() throws Exception {
		// The info dialog is already showing after the launch in setUp.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.button).performClick();
		assertFalse(dialog.isShowing());

		MenuItem refresh = refreshItem();
		assertNull(refresh.getActionView());
		shadowOf(activity).clickMenuItem(R.id.mnuRefresh);
		Intent request = shadowOf(activity.getApplication()).peekNextStartedService();
		// A refresh asks for data with "cached" false. The default passed here is true, so a
		// missing extra would fail the check.
		assertFalse(request.getBooleanExtra("cached", true));
		assertNotNull(refresh.getActionView());
		host.runServices();
		// Once the services run, the statistics page again has its six charts and the progress is
		// gone.
		assertEquals(6, charts(1).size());
		assertNull(refresh.getActionView());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Apps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Opening another key's statistics shows no new dialog: the latest dialog is still the
		// first one.
		Robolectric.buildActivity(Statistics.class, new Intent().putExtra(Statistics.EXTRA_APIKEY, "BUSSTOPSKEY")).setup();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void resumingOnTheEventsPageRebuildsThePagesAndLeavesOutAnEntryThatCannotBeMade() throws Exception {
		// Dashboard entries are stored per key, so an entry written through a separate Dashboard
		// object is seen by the activity. This entry names a view class that the test expects to
		// produce no chart.
		new Dashboard(activity, "WEATHERDIARYKEY").addMetric(new Dashboard.DashboardEntry(
				Metric.createAppMetric("Sessions", "WEATHERDIARYKEY", "LastWeek"), "de.calrirel.circa.views.Removed", "lc"));
		pager.setCurrentItem(2);
		// Pausing and resuming while on the events page makes the activity rebuild its pages.
		controller.pause().resume();
		host.runServices();
		// Only the original chart is shown, so the added entry was left out, and the events list
		// still has its three rows.
		assertEquals(1, charts(0).size());
		assertEquals(3, events().getListView().getAdapter().getCount());
	}

	@Test
	public void unreachableServicesShowTheirErrorOnEachChartAndTheProgressStops() throws Exception {
		String unreachable = Host.unreachableUrl();
		// another application's charts, so that none of them is cached
		System.setProperty(CommunicationManager.PROPERTY_CHART_URL, unreachable);
		// The new activity and its pager replace the fields, so charts() and refreshItem() look at
		// this screen.
		activity = Robolectric.buildActivity(Statistics.class, new Intent().putExtra(Statistics.EXTRA_APIKEY, "BUSSTOPSKEY")).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.viewpager);
		host.runServices();
		assertErrorsShown(R.string.chartNotReachable);

		// With the Flurry host unreachable as well, a refresh asks for uncached data, and each
		// chart then shows the Flurry error instead of the chart error.
		System.setProperty(CommunicationManager.PROPERTY_FLURRY_HOST, unreachable);
		shadowOf(activity).clickMenuItem(R.id.mnuRefresh);
		host.runServices();
		assertErrorsShown(R.string.flurryNotReachable);
	}
}
