/*
 * Checks that a Dashboard for a new key starts with one default entry, and that added and removed
 * entries are saved under that key, so fresh Dashboard objects for the same key see them. It also
 * checks that another key's dashboard is untouched.
 */
package de.calrirel.circa.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.views.EventMetricView;
import de.calrirel.circa.views.StatisticMetricView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Test
	public void firstEntryAddingAndRemovingAreKeptPerApiKey() {
		Context context = RuntimeEnvironment.getApplication();
		Dashboard dashboard = new Dashboard(context, "KEY1");
		Dashboard.DashboardEntry first = dashboard.getMetrics().get(0);
		assertEquals(1, dashboard.getMetrics().size());
		assertEquals("NewUsers", first.metric.getTitle());
		assertEquals("LastYear", first.metric.getPeriod());
		assertEquals("lc", first.chartType);
		assertEquals(StatisticMetricView.class.getName(), first.className);

		Dashboard.DashboardEntry event = new Dashboard.DashboardEntry(
				Metric.createEventMetric("Share", "KEY1", "LastWeek"), EventMetricView.class.getName(), "bvg");
		// Adding the same entry twice keeps both copies, so together with the default entry there
		// are three.
		dashboard.addMetric(event);
		dashboard.addMetric(event);
		// This entry has the same metric but chart type "lc" instead of "bvg", so it matches
		// nothing and the count stays three.
		new Dashboard(context, "KEY1").removeMetric(new Dashboard.DashboardEntry(
				Metric.createEventMetric("Share", "KEY1", "LastWeek"), EventMetricView.class.getName(), "lc"));
		assertEquals(3, new Dashboard(context, "KEY1").getMetrics().size());
		// One removal takes away only one of the two Share copies. Removing the default entry
		// afterwards leaves the other Share copy as the only entry.
		new Dashboard(context, "KEY1").removeMetric(event);
		new Dashboard(context, "KEY1").removeMetric(first);
		assertEquals("Share", new Dashboard(context, "KEY1").getMetrics().get(0).metric.getTitle());
		assertEquals(1, new Dashboard(context, "KEY1").getMetrics().size());

		assertEquals(1, new Dashboard(context, "KEY2").getMetrics().size());
	}
}
