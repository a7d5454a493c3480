/*
 * Builds a chart view for a metric whose data holds a "day" array of entries, each with an
 * "@value" field. The constructor resolves localized format strings and the names of the metric
 * and its period, then sets a title that has no total yet. When data arrives, createChart plots
 * each day's value as a single series, createTitle puts the summed values into the title, and
 * getLegends adds the average.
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

public class StatisticMetricView extends MetricView {
    private String formatTitle;

    private String metricTitle;
    private String titlePeriod;
    private String formatLegend;

    private Resources res;

    /**
     * Creates the view from an array holding context, metric and chart type.
     */
    public StatisticMetricView(Object[] params) {
        // Expects the array in the order context, metric, chart type; elements of any other type
        // fail the casts.
        this((Context) params[0], (Metric) params[1], (String) params[2]);
    }

    public StatisticMetricView(Context context, Metric metric, String type) {
        super(context, metric, type);

        res = context.getResources();
        formatTitle = res.getString(R.string.chartTitleFormatStatistic);
        // The metric's title and period are names of string resources in the app package; a name
        // with no matching resource makes getString throw.
        metricTitle = res
                .getString(res.getIdentifier(metric.getTitle(), "string", App
                        .getApp().getPackageName()));
        titlePeriod = res
                .getString(res.getIdentifier(metric.getPeriod(), "string", App
                        .getApp().getPackageName()));
        formatLegend = res.getString(R.string.legendStatistic);

        // Passing null leaves the sum text empty, so the first title shows no total.
        setTitle(createTitle(null));
    }

    @Override
    protected Chart createChart(String type, JSONObject data) {
        // Only the first letter of type picks the chart class, and the whole string is passed to
        // it; type is expected to start with b, l or p.
        Chart result = null;

        // create chart
        if (type.startsWith("b")) {
            result = new BarChart(type);
        } else if (type.startsWith("l")) {
            result = new LineChart(type);
        } else if (type.startsWith("p")) {
            result = new PieChart(type);
        }

        JSONArray days = data.optJSONArray("day");
        int length = days.length();
        String[] valuesArr = new String[length];

        for (int i = 0; i < length; i++) {
            JSONObject obj = days.optJSONObject(i);
            valuesArr[i] = obj.optString("@value");
        }

        // The values form a single series: for days with values 3 and 4 the data is {{"3", "4"}}.
        result.setData(new String[][]{valuesArr});
        result.setSize(chartHeight, chartWidth);

        return result;
    }

    @Override
    String createTitle(JSONObject data) {
        Integer sum = null;
        String sumText = "";

        if (data != null) {
            sum = JSONUtils.sum(data.optJSONArray("day"), "@value");
        }
        // A null sum, whether from missing data or from JSONUtils.sum, keeps the total out of the
        // title as an empty string.
        if (sum != null) {
            sumText = String.valueOf(sum);
        }

        return String.format(formatTitle, sumText, metricTitle, titlePeriod);
    }

    @Override
    String[] getLegends(JSONObject data) {
        int ave = JSONUtils.average(data.optJSONArray("day"), "@value");

        return new String[]{String.format(formatLegend, metricTitle, ave)};
    }

    @Override
    String[] getLabels(JSONObject data) {
        return null;
    }

}
