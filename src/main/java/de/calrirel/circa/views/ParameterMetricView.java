/*
 * Draws one Flurry event parameter, chosen by index, as a single series of value counts labelled
 * by value name. createChart picks the parameter from the response and sorts its values by
 * @totalCount. It keeps at most nine of them and folds the rest into an "other" slot. It also sets
 * metricTitle and labels, which createTitle and getLabels use.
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

public class ParameterMetricView extends MetricView {
  /**
   * At most this many chart entries; with more values, the last entry becomes the "other" sum.
   */
  private static final int MAX_VALUES = 10;
  private String formatTitle;
  private String metricTitle;
  private String titlePeriod;
  private String other;
  /**
   * Position of the wanted parameter among the response's "key" entries.
   */
  private int index;
  private String[] labels;
  
  public ParameterMetricView(Context context, Metric metric, String chartQuery, Integer index) {
    super(context, metric, chartQuery);
    Resources res = context.getResources();
    formatTitle = res.getString(R.string.chartTitleFormatParameter);
    titlePeriod = res.getString(res.getIdentifier(metric.getPeriod(), "string", App.getApp().getPackageName()));
    other = res.getString(R.string.other);
    this.index = index;
    // metricTitle is still null here, so the title shows an empty name until createChart sets it.
    setTitle(createTitle(null));
  }
  
  public ParameterMetricView(Object[] params) {
    this((Context) params[0], (Metric) params[1], (String) params[2], (Integer) params[3]);
    setTitle(createTitle(null));
  }
  
  @Override
  protected Chart createChart(String chartQuery, JSONObject metric) {
    Chart c = null;
    if (chartQuery.startsWith("b")) c = new BarChart(chartQuery);
    else if (chartQuery.startsWith("l")) c = new LineChart(chartQuery);
    else if (chartQuery.startsWith("p")) c = new PieChart(chartQuery);
    
    JSONObject params = metric.optJSONObject("parameters");
    JSONObject param;
    // "key" may be an array or a single object; a single object is wrapped in an array, where only
    // index 0 finds it.
    if (JSONUtils.hasArray(params, "key")) {
      param = params.optJSONArray("key").optJSONObject(index);
    } else {
      param = new JSONArray().put(params.optJSONObject("key")).optJSONObject(index);
    }
    
    metricTitle = param.optString("@name");
    // A parameter with a single value holds it as an object rather than an array.
    JSONArray values = JSONUtils.hasArray(param, "value") ? param.optJSONArray("value")
        : new JSONArray().put(param.optJSONObject("value"));
    
    // Sorts with the comparison current < next on @totalCount; every count must parse as an int,
    // or parseInt throws NumberFormatException.
    values = JSONUtils.sortArray(values, "@totalCount", new JSONUtils.JSONSorter() {
      @Override
      public boolean onSort(Object current, Object next) {
        return Integer.parseInt(String.valueOf(current)) < Integer.parseInt(String.valueOf(next));
      }
    });
    
    String[] count;
    // With 14 values, entries 0 to 8 take the first nine sorted values, and entry 9, labelled
    // other, takes JSONUtils.sum from index 9 to 14. With exactly 10 values, the tenth alone
    // becomes other.
    if (values.length() >= MAX_VALUES) {
      count = new String[MAX_VALUES];
      labels = new String[count.length];
      JSONObject temp;
      for (int i = 0; i < count.length - 1; i++) {
        temp = values.optJSONObject(i);
        count[i] = temp.optString("@totalCount");
        labels[i] = temp.optString("@name");
      }
      count[count.length - 1] = String.valueOf(JSONUtils.sum(values, "@totalCount", MAX_VALUES - 1, values.length()));
      labels[count.length - 1] = other;
    } else {
      // With fewer than MAX_VALUES values, every value gets its own entry and label.
      count = new String[values.length()];
      labels = new String[count.length];
      for (int i = 0; i < count.length; i++) {
        JSONObject jo = values.optJSONObject(i);
        count[i] = jo.optString("@totalCount");
        labels[i] = jo.optString("@name");
      }
    }
    // One series only, which is why getLegends returns null and labels name the entries.
    c.setData(new String[][]{count});
    c.setSize(chartHeight, chartWidth);
    return c;
  }
  
  @Override
  String createTitle(JSONObject metric) {
    // Guards the format call before createChart has set the parameter's name.
    if (metricTitle == null) metricTitle = "";
    return String.format(formatTitle, metricTitle, titlePeriod);
  }
  
  @Override
  String[] getLegends(JSONObject metric) {
    return null;
  }
  
  @Override
  String[] getLabels(JSONObject metric) {
    return labels;
  }
}
