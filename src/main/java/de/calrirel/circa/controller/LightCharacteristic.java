/*
 * Styles a chart the same way as the extended variant but never draws a legend and uses shorter
 * labels: abbreviated weekday names for a week and abbreviated month names for six months. Colours
 * and font size are read from resources once in the constructor. When defineXAxis is null, the
 * labels come from the "@date" values in the response's "day" array, and the period name decides
 * how they are built.
 */
package de.calrirel.circa.controller;

import android.content.Context;
import android.content.res.Resources;

import de.calrirel.circa.R;
import de.calrirel.circa.googlechartapi.Chart;
import de.calrirel.circa.googlechartapi.PieChart;
import de.calrirel.circa.views.MetricView;
import de.calrirel.fundament.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Light Characteristic shows the axes of the charts without a legend.
 * 
 */
public class LightCharacteristic implements MetricView.MetricCharacteristic
{
	private String colorTick = null;
	private String[] chartColors = null;
	private int chartFontSize = 0;
	
	public LightCharacteristic(Context ctx)
	{
		Resources res = ctx.getResources();
		colorTick = res.getString(R.color.greyLight).substring(3);
		chartColors = res.getStringArray(R.array.chartColors);
		chartFontSize = Math.round(res.getDimension(R.dimen.textChart));
	}

	@Override
	public void applyChartParams(Chart chart, JSONObject response, String period, String[] defineLegend, String[] defineXAxis)
	{
		chart.setBackgroundTransparency();
		if(chart instanceof PieChart)
		{
			// A pie chart gets only the first palette colour; other charts get the whole palette.
			chart.setColor(chartColors[0]);
		}
		else
		{
			chart.setColor(chartColors);
		}
		// Axis index 0 below is y and 1 is x, following this order.
		chart.setVisibleAxes("y", "x");
		
		// axis label colors and font size of y
		chart.addAxisLabelStyles(0, "", String.valueOf(chartFontSize));
		// axis label colors and font size of x
		chart.addAxisLabelStyles(1, "", String.valueOf(chartFontSize), "-1", "lt", colorTick);
		// tick length
		chart.addAxisTickLength(0, 5);
		chart.addAxisTickLength(1, -9999);
		
		String[] xAxis = defineXAxis;
		if(xAxis == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray days = response.optJSONArray("day");
			// One abbreviated weekday label per returned day. A date that fails to parse is
			// logged, and its label stays null.
			if(period.equals("LastWeek"))
			{
				xAxis = new String[days.length()];
				for(int i = 0; i < xAxis.length; i++)
				{
					try
					{
						Date date = sdf.parse(days.optJSONObject(i).optString("@date"));
						xAxis[i] = String.format("%ta", date);
					}
					catch (ParseException e)
					{
						Globals.error(e);
					}
				}
			}
			else if(period.equals("LastMonth"))
			{
				xAxis = new String[6];
				Calendar cal = Calendar.getInstance();
				// Clearing first means a failed parse leaves the calendar's cleared default date
				// rather than the current time.
				cal.clear();
				try
				{
					cal.setTime(sdf.parse(days.optJSONObject(0).optString("@date")));
				}
				catch (ParseException e)
				{
					Globals.error(e);
				}
				int numDaysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				// For a 30-day month, ceil(30/6f) gives 5, so a month starting on the 1st is
				// labelled 01, 06, 11, 16, 21 and 26.
				int everyXth = (int) Math.ceil(numDaysOfMonth/6f);
				for(int i = 0; i < xAxis.length; i++)
				{
					xAxis[i] = String.format("%td.%tm", cal, cal);
					cal.roll(Calendar.DAY_OF_YEAR, everyXth);
				}
			}
			else if(period.equals("Last6Months"))
			{
				xAxis = new String[6];
				Calendar cal = Calendar.getInstance();
				cal.clear();
				try
				{
					cal.setTime(sdf.parse(days.optJSONObject(0).optString("@date")));
				}
				catch (ParseException e)
				{
					Globals.error(e);
				}
				for(int i = 0; i < xAxis.length; i++)
				{
					xAxis[i] = String.format("%tb", cal);
					// Six abbreviated month names; roll wraps from December back to January within
					// the same year.
					cal.roll(Calendar.MONTH, true);
				}
			}
			else if(period.equals("LastYear"))
			{
				xAxis = new String[12];
				Calendar cal = Calendar.getInstance();
				cal.clear();
				try
				{
					cal.setTime(sdf.parse(days.optJSONObject(0).optString("@date")));
				}
				catch (ParseException e)
				{
					Globals.error(e);
				}
				for(int i = 0; i < xAxis.length; i++)
				{
					xAxis[i] = String.format("%tb", cal);
					cal.roll(Calendar.MONTH, 1);
				}
			}
		}
		
		// Both calls use the same array, so the division count always equals the number of x
		// labels.
		chart.addAxisRangeDivision(1, xAxis.length);
		chart.addAxisLabel(1, xAxis);
	}
}
