/*
 * Builds the query string for a chart image request as a set of name/value parameters, with one
 * entry per parameter name. Set methods replace a parameter outright. Add methods go through
 * updateParam and append a chunk to any value already stored under that name, so repeated calls
 * build values for several axes. Subclasses add their own parameters through addParam, and
 * getParamsString encodes whatever has been collected at the time it is called.
 */
package de.calrirel.circa.googlechartapi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Chart {
	
	/**
	 * Separates whole series or per-axis chunks, while the comma separates values inside one
	 * chunk; for example, two series of two values become "1,2|3,4".
	 */
	protected static final String JOINER_SERIES = "|";
	protected static final String JOINER_PARAMS = ",";
	
	/**
	 * Keyed by parameter name, so each name appears at most once in the output; a HashMap keeps no
	 * order, so the encoded parameters come out in hash order, not call order.
	 */
	private HashMap<String, BasicNameValuePair> params;
	
	// --- Public Methods ---
	// text encoding: values joined by ",", series joined by "|"
	public void setData(String[]... dataSeries)	{
		// Each series is first joined with commas; for example, setData(new String[]{"1","2"}, new
		// String[]{"3"}) stores "t:1,2|3", and with no series at all the value is "t:".
		String[] joinedSeries = new String[dataSeries.length];
		for (int i =0; i<joinedSeries.length; i++)
			joinedSeries[i] = TextUtils.join(JOINER_PARAMS, dataSeries[i]);
		params.put("chd", new BasicNameValuePair("chd", 
				String.format("%s:%s", "t", TextUtils.join(JOINER_SERIES, joinedSeries))));
	}

	public void setAutomaticScaling()	{


		params.put("chds", new BasicNameValuePair("chds", "a"));
	}
	
	public void setOutputFormat(String format)	{
		params.put("chof", new BasicNameValuePair("chof", format));
	}
	
	/**
	 * The value is written width first, so setSize(200, 300) stores "300x200".
	 */
	public void setSize(int height, int width)	{
		params.put("chs", new BasicNameValuePair("chs", 
				String.format("%dx%d", width, height)));
	}
	
	public void setColor(String... colors)	{
		String joinedColors = TextUtils.join(JOINER_PARAMS, colors);
		params.put("chco", new BasicNameValuePair("chco", joinedColors));
	}
	
	public void setLegend(String... names)	{
		String joinedNames = TextUtils.join(JOINER_SERIES, names);
		params.put("chdl", new BasicNameValuePair("chdl", joinedNames));
	}
	
	/**
	 * Position and color/size go into their own parameters, then the names go through the
	 * one-argument overload; color "ff0000" with size 12 becomes "ff0000,12".
	 */
	public void setLegend(String position, String color, int size, String... names)	{
		params.put("chdlp", new BasicNameValuePair("chdlp", position));
		params.put("chdls", new BasicNameValuePair("chdls", 
				String.format(ChartInfo.LEGENDCOLORANDSIZE_FORMAT, color, size)));
		setLegend(names);
	}
	
	public void setBackgroundColor(String color)	{
		params.put("chf", new BasicNameValuePair("chf", 
				String.format("bg,s,%s", color)));
	}
	
	/**
	 * Uses the same parameter name as setBackgroundColor, so whichever of the two runs last wins.
	 */
	public void setBackgroundTransparency()	{
		params.put("chf", new BasicNameValuePair("chf", 
				String.format("bg,s,%s", "00000000")));
	}
	
	
	public void setGridLines(int xStepSize, int yStepSize)	{
		params.put("chg", new BasicNameValuePair("chg", new StringBuilder().append(xStepSize).append(",").append(yStepSize).toString()));
	}
	
	public void setGridLines(int xStepSize, int yStepSize, int dashLength, int spaceLength, int xOffset, int yOffset)	{
		params.put("chg", new BasicNameValuePair("chg", new StringBuilder().append(xStepSize).append(",")
				.append(yStepSize).append(",").append(dashLength).append(",").append(spaceLength).append(",")
				.append(xOffset).append(",").append(yOffset).toString()));
	}
	
	// NUR FUER PIE 
	public void setPieLabels(String... labels)	{
		String joinedLabels = TextUtils.join(JOINER_SERIES, labels);
		params.put("chl", new BasicNameValuePair("chl", joinedLabels));
	}
	
	public void setCharMargins(int left, int right, int top, int bottom)	{
		params.put("chma", new BasicNameValuePair("chma", new StringBuilder().append(left).append(",").append(right).append(",").append(top).append(",").append(bottom).toString()));
	}
	
	public void setCharMargins(int left, int right, int top, int bottom, int width, int height)	{
		params.put("chma", new BasicNameValuePair("chma", new StringBuilder().append(left).append(",").append(right).append(",").append(top).append(",")
				.append(bottom).append("|"). append(width).append(",").append(height).toString()));
	}
	
	public void setTitle(String title)	{
		params.put("chtt", new BasicNameValuePair("chtt", title));
	}
	
	public void setTitle(String title, String color, int size, String alignment)	{
		setTitle(title);
		params.put("chts", new BasicNameValuePair("chts", new StringBuilder().append(color).append(",").append(size).append(",").append(alignment).toString()));
	}
	
	public void setVisibleAxes(String... axes)	{
		String joinedAxes = TextUtils.join(JOINER_PARAMS, axes);
		params.put("chxt", new BasicNameValuePair("chxt", joinedAxes));
	}
	

	/**
	 * Each call appends "index,min,max" to earlier ranges with "|", so ranges for axes 0 and 1
	 * become "0,0,10|1,5,50".
	 */
	public void addAxisRange(int axisIndex, int min, int max)	{
		String addedData = new StringBuilder().append(axisIndex).append(",").append(min).append(",").append(max).toString();
		updateParam("chxr", addedData, JOINER_SERIES);
	}
	
	/**
	 * A call with an int fourth argument resolves to the int overload further down, which treats
	 * it as a number of entries, so a step size has to be passed as a float.
	 */
	public void addAxisRange(int axisIndex, int min, int max, float stepSize)	{
		String addedData = new StringBuilder().append(axisIndex).append(",").append(min).append(",").append(max).append(",").append(stepSize).toString();
		updateParam("chxr", addedData, JOINER_SERIES);
	}
	
	// range 0..100 split into equal steps, rounded down to two decimals
	public void addAxisRangeDivision(int axisIndex, int entries)	{
		int min = 0;
		int max = 100;
		// With 3 entries, 100.0f / 3 * 100 is about 3333.33, the floor is 3333 and the step
		// becomes 33.33, so "i,0,100,33.33" is appended.
		float scaledStep = 100.0f / entries * 100.0f;
		double stepSize = Math.floor(scaledStep) / 100.0;
		
		String addedData = new StringBuilder().append(axisIndex).append(",").append(min).append(",").append(max).append(",").append(stepSize).toString();
		updateParam("chxr", addedData, JOINER_SERIES);
	}
	
	public void addAxisRange(int axisIndex, int min, int max, int entries)	{
		// The cast makes the division floating point; for min 0, max 10 and 3 entries, the scaled
		// step is about 333.33, floored to 333 and divided back to 3.33.
		float scaledStep = (float) (max-min) / entries * 100.0f;
		double stepSize = Math.floor(scaledStep) / 100.0;
		
		String addedData = new StringBuilder().append(axisIndex).append(",").append(min).append(",").append(max).append(",").append(stepSize).toString();
		updateParam("chxr", addedData, JOINER_SERIES);
	}
	
	public void addAxisLabel(int axisIndex, String... labels)	{
		String joinedLabels = TextUtils.join(JOINER_SERIES, labels);
		// Each chunk starts with "index:|" and ends with "|", which is why updateParam joins
		// chunks with an empty string: axes 0 and 1 give "0:|a|b|1:|c|".
		String addedData = String.format("%d:|%s|", axisIndex, joinedLabels);
		updateParam("chxl", addedData, "");
	}
	
	public void addAxisLabelPosition(int axisIndex, Integer... positions)	{
		String joinedPositions = TextUtils.join(JOINER_PARAMS, positions);
		String addedData = String.format("%d,%s", axisIndex, joinedPositions);
		updateParam("chxp", addedData, JOINER_SERIES);
	}
	
	public void addAxisLabelStyles(int axisIndex, String color, String fontSize)	{
		addAxisLabelStyles(axisIndex, color, fontSize, ChartInfo.LABELPOSITION_RIGHTOFTICK, ChartInfo.DRAWAXISORLABEL_BOTH, null);
	}
	
	public void addAxisLabelStyles(int axisIndex, String color, String fontSize, String labelPosition, String whatToDraw, String tickColor)	{
		if (tickColor == null || tickColor.trim().equals(""))
			tickColor = "333333";
		
		ArrayList<String> paramlist = new ArrayList<String>(Arrays.asList(new String[] {String.valueOf(axisIndex), color, fontSize, labelPosition, whatToDraw, tickColor }));
		String addedData = TextUtils.join(JOINER_PARAMS, paramlist);
		updateParam("chxs", addedData, JOINER_SERIES);
	}
	
	public void addAxisTickLength(int axisIndex, int length)	{
		String addedData = new StringBuilder().append(axisIndex).append(",").append(length).toString();
		updateParam("chxtc", addedData, JOINER_SERIES);
	}
	
	protected void addParam(String key, BasicNameValuePair param)	{
		params.put(key, param);
	}
	
	/**
	 * Stores the value as it is when the name is new; otherwise it stores a new pair made of the
	 * old value, the joiner and the new value, since a BasicNameValuePair has no setter.
	 */
	protected void updateParam(String id, String value, String joiner)	{
		if (!params.containsKey(id))	{
			params.put(id, new BasicNameValuePair(id, value));
		} else	{
			BasicNameValuePair oldParam = params.get(id);
			BasicNameValuePair newParam = new BasicNameValuePair(id, 
					new StringBuilder().append(oldParam.getValue()).append(joiner).append(value).toString());
			addParam(id, newParam);
		}
	}

	public String getParamsString()	{
		// URLEncodedUtils.format encodes each name and value and joins the pairs with "&", giving
		// query text ready to follow a "?".
		BasicNameValuePair[] paramItems = params.values().toArray(new BasicNameValuePair[0]);
		return URLEncodedUtils.format(Arrays.asList(paramItems), "utf-8");
	}
	
	// --- Public Constructor ---
	public Chart(String type)	{
		// A chart with no further calls still yields "cht", "chof" and "chds"; later setters for
		// these names overwrite them.
		params = new HashMap<String, BasicNameValuePair>();
		params.put("cht", new BasicNameValuePair("cht", type));
		setOutputFormat(ChartInfo.OUTPUTFORMAT_PNG);
		setAutomaticScaling();
	}
}
