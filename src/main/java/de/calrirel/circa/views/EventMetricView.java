/*
 * Draws a Flurry event metric as one chart with three series per day: total sessions, total count
 * and unique users. MetricView calls createChart with the parsed response; createChart builds the
 * series and stores the average legends, which getLegends returns afterwards. The title depends
 * only on the metric's name and period, so it is set in the constructor and never changes.
 */
package de.calrirel.circa.views;

import android.content.Context;
import android.content.res.Resources;

import de.calrirel.circa.R;
import de.calrirel.circa.controller.JSONUtils;
import de.calrirel.circa.googlechartapi.BarChart;
import de.calrirel.circa.googlechartapi.Chart;
import de.calrirel.circa.googlechartapi.LineChart;
import de.calrirel.circa.googlechartapi.PieChart;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.fundament.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventMetricView extends MetricView {
  private String formatTitle;
  private String metricTitle;
  private String titlePeriod;
  private String formatSessions;
  private String formatCount;
  private String formatUsers;
  private String[] legends;
  
  public EventMetricView(Context context, Metric metric, String chartQuery) {
    super(context, metric, chartQuery);
    Resources res = context.getResources();
    formatTitle = res.getString(R.string.chartTitleFormatEvent);
    metricTitle = metric.getTitle();
    // The period string, such as the value of metric.getPeriod(), is looked up by name as a string
    // resource in the app package, so every period value needs a matching resource.
    titlePeriod = res.getString(res.getIdentifier(metric.getPeriod(), "string", App.getApp().getPackageName()));
    formatSessions = context.getString(R.string.legendTotalSessions);
    formatCount = context.getString(R.string.legendTotalCount);
    formatUsers = context.getString(R.string.legendUniqueUsers);
    // createTitle ignores its argument here, so the final title can be shown before any data
    // arrives.
    setTitle(createTitle(null));
  }
  
  public EventMetricView(Object[] params) {
    this((Context) params[0], (Metric) params[1], (String) params[2]);
  }
  
  @Override
  Chart createChart(String chartQuery, JSONObject metric) {
    Chart c = null;
    // The chart type is chosen by the query's first letter: b for bar, l for line, p for pie.
    if (chartQuery.startsWith("b")) c = new BarChart(chartQuery);
    else if (chartQuery.startsWith("l")) c = new LineChart(chartQuery);
    else if (chartQuery.startsWith("p")) c = new PieChart(chartQuery);
    
    // Expects a "day" array with one object per day; index i of each series array is that day's
    // value.
    JSONArray days = metric.optJSONArray("day");
    int l = days.length();
    String[] tcount = new String[l];
    String[] tsessions = new String[l];
    String[] uusers = new String[l];
    
    JSONObject jo;
    for (int i = 0; i < l; i++) {
      jo = days.optJSONObject(i);
      tcount[i] = jo.optString("@totalCount");
      tsessions[i] = jo.optString("@totalSessions");
      uusers[i] = jo.optString("@uniqueUsers");
    }
    
    int avgSessions = JSONUtils.average(days, "@totalSessions");
    int avgCount = JSONUtils.average(days, "@totalCount");
    int avgUsers = JSONUtils.average(days, "@uniqueUsers");
    
    // Legends are filled only here, so getLegends returns null until createChart has run;
    // MetricView calls it afterwards.
    legends = new String[]{String.format(formatSessions, avgSessions), String.format(formatCount, avgCount), String.format(formatUsers, avgUsers)};
    
    // The series order (sessions, count, users) matches the legend order above.
    c.setData(tsessions, tcount, uusers);
    // chartHeight and chartWidth are set by MetricView just before it calls createChart.
    c.setSize(chartHeight, chartWidth);
    return c;
  }
  
  @Override
  String createTitle(JSONObject metric) {
    return String.format(formatTitle, metricTitle, titlePeriod);
  }
  
  @Override
  String[] getLegends(JSONObject metric) { return legends; }
  @Override
  String[] getLabels(JSONObject metric) { return null; }
}
