/*
 * Checks how the Chart classes turn their settings into Google Chart API parameters, and how the
 * light and extended characteristics fill a chart from a Flurry-style list of days. params()
 * splits a chart's parameter string on & and = into a sorted map with decoded values. days()
 * builds the day list. labels() applies a characteristic to a new line chart and returns only its
 * axis labels, chxl.
 */
package de.calrirel.circa.googlechartapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.calrirel.circa.controller.ExtendedCharacteristic;
import de.calrirel.circa.controller.LightCharacteristic;
import de.calrirel.circa.views.MetricView;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
	private static Map<String, String> params(Chart chart) throws Exception {
		Map<String, String> result = new TreeMap<>();
		for (String pair : chart.getParamsString().split("&")) {
			String[] nameValue = pair.split("=");
			// Values are URL-decoded, so assertions compare plain text such as "t:1,2|3".
			result.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		return result;
	}

	/** A Flurry answer of days from the first date on. */
	private static JSONObject days(String... dates) throws Exception {
		JSONArray days = new JSONArray();
		for (String date : dates) {
			days.put(new JSONObject().put("@date", date).put("@value", 1));
		}
		// Every day has the value 1; only the dates differ.
		return new JSONObject().put("day", days);
	}

	private static String labels(MetricView.MetricCharacteristic characteristic, String period, JSONObject answer) throws Exception {
		Chart chart = new LineChart("lc");
		// Legends and labels are null here, so the labels come from the answer and the period
		// alone.
		characteristic.applyChartParams(chart, answer, period, null, null);
		return params(chart).get("chxl");
	}

	@Test
	public void chartParametersAreEncodedAndAddedUpPerAxis() throws Exception {
		Chart chart = new LineChart(ChartInfo.TYPE_LINEDEFAULT);
		chart.setData(new String[] { "1", "2" }, new String[] { "3" });
		chart.setSize(100, 300);
		chart.addAxisLabel(0, "a", "b");
		chart.addAxisLabel(1, "c");
		chart.addAxisRangeDivision(1, 3);
		chart.addAxisRange(0, 0, 10, 3);
		chart.addAxisLabelStyles(0, "", "12");
		((LineChart) chart).setLineStyle(2, 4, 1);
		Map<String, String> params = params(chart);
		assertEquals("lc", params.get("cht"));
		assertEquals("png", params.get("chof"));
		assertEquals("a", params.get("chds"));
		assertEquals("t:1,2|3", params.get("chd"));
		// setSize(100, 300) gives "300x100", so the second argument comes first in chs.
		assertEquals("300x100", params.get("chs"));
		// Each axis's labels follow its index and a colon, and each label is closed by a bar.
		assertEquals("0:|a|b|1:|c|", params.get("chxl"));
		// A range division gives the step as the range divided by the count: 100 / 3 = 33.33 for
		// axis 1, and 10 / 3 = 3.33 for axis 0 from addAxisRange(0, 0, 10, 3). Axis 1 comes first
		// because it was added first.
		assertEquals("1,0,100,33.33|0,0,10,3.33", params.get("chxr"));
		// The empty colour argument stays empty, and the style adds -1, lt and 333333 itself.
		assertEquals("0,,12,-1,lt,333333", params.get("chxs"));
		assertEquals("2,4,1", params.get("chls"));

		BarChart bar = new BarChart(ChartInfo.TYPE_BARVERTICALGROUPED);
		assertEquals("a", params(bar).get("chbh"));
		bar.setAbsoluteSpacing(4, 8);
		assertEquals("a,4,8", params(bar).get("chbh"));
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so this checks that the relative spacing
		// is still written with a dot and six decimals. The finally block restores the default
		// locale for other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			bar.setRelativeSpacing(0.5f, 1.25f);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("r,0.500000,1.250000", params(bar).get("chbh"));
		PieChart pie = new PieChart(ChartInfo.TYPE_PIE2DIMENSION);
		pie.setRotation(1.5f);
		pie.setPieLabels("x", "y");
		assertEquals("1.5", params(pie).get("chp"));
		assertEquals("x|y", params(pie).get("chl"));
	}

	@Test
	public void characteristicsSetTheAxesColoursAndLegends() throws Exception {
		Chart light = new BarChart("bvg");
		new LightCharacteristic(RuntimeEnvironment.getApplication()).applyChartParams(light,
				days("2012-05-28", "2012-05-29"), "LastWeek", new String[] { "ignored" }, null);
		Map<String, String> params = params(light);
		assertEquals("3D7DCA,E8892B,5BAF4A", params.get("chco"));
		assertEquals("bg,s,00000000", params.get("chf"));
		assertEquals("y,x", params.get("chxt"));
		assertEquals("0,5|1,-9999", params.get("chxtc"));
		// Any font size from 10 to 19 is replaced by 14 before comparing, so the check does not
		// fix the exact size.
		assertEquals("0,,14,-1,lt,333333|1,,14,-1,lt,999999", params.get("chxs").replaceAll(",1[0-9],", ",14,"));
		// The two days given are a Monday and a Tuesday, so the x axis shows short day names.
		assertEquals("1:|Mon|Tue|", params.get("chxl"));
		// The light characteristic adds no legend, even though one is passed.
		assertFalse(params.containsKey("chdl"));

		Chart pie = new PieChart("p");
		// With an empty day list, the given labels x and y are used directly on axis 1.
		new ExtendedCharacteristic(RuntimeEnvironment.getApplication()).applyChartParams(pie, days(), "LastWeek",
				new String[] { "Sessions (avg. 3)" }, new String[] { "x", "y" });
		params = params(pie);
		assertEquals("3D7DCA", params.get("chco"));
		assertEquals("Sessions (avg. 3)", params.get("chdl"));
		assertEquals("t", params.get("chdlp"));
		assertTrue(params.get("chdls").startsWith(","));
		assertEquals("1,5|1,-9999", params.get("chxtc"));
		assertEquals("1:|x|y|", params.get("chxl"));
		assertEquals("1,0,100,50.0", params.get("chxr"));
	}

	@Test
	public void labelsForEachPeriod() throws Exception {
		LightCharacteristic light = new LightCharacteristic(RuntimeEnvironment.getApplication());
		ExtendedCharacteristic extended = new ExtendedCharacteristic(RuntimeEnvironment.getApplication());
		JSONObject answer = days("2012-05-01");
		// From a single day, a month is labelled six times, six days apart.
		assertEquals("1:|01.05|07.05|13.05|19.05|25.05|31.05|", labels(light, "LastMonth", answer));
		assertEquals("1:|May|Jun|Jul|Aug|Sep|Oct|", labels(light, "Last6Months", answer));
		// A year gives twelve short month names, starting from the month of the day given.
		assertEquals("1:|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec|Jan|Feb|Mar|Apr|", labels(light, "LastYear", answer));
		// The extended characteristic uses full day names for a week and full month names for six
		// months.
		assertEquals("1:|Tuesday|", labels(extended, "LastWeek", answer));
		assertEquals("1:|01.05|07.05|13.05|19.05|25.05|31.05|", labels(extended, "LastMonth", answer));
		assertEquals("1:|May|June|July|August|September|October|", labels(extended, "Last6Months", answer));
		// An unknown period gives the fixed labels shown.
		assertEquals("1:|a|s|d|", labels(extended, "Other", answer));
	}
}
