/*
 * Sets a chart's colours, visible axes, label styles, optional legend and x-axis labels for one
 * metric response. Labels passed in by the caller are used as given. Otherwise they are built from
 * the "@date" values in the response's "day" array, and the period name chooses how many labels
 * there are and their format. Colours and font size are read from resources once in the
 * constructor and reused on every call.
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
 * Extended Characteristic shows the axes of the charts together with an optional legend.
 * 
 */
public class ExtendedCharacteristic implements MetricView.MetricCharacteristic
{
	private String colorTick = null;
	private String colorTickSpecial = null;
	private String[] chartColors = null;
	private int chartFontSize = 0;
	
	public ExtendedCharacteristic(Context ctx)
	{
		Resources res = ctx.getResources();
		// Keeps the resource colour string without its first three characters.
		colorTick = res.getString(R.color.greyLight).substring(3);
		colorTickSpecial = res.getString(android.R.color.black).substring(3);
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
		// In the calls below, axis index 0 is y and 1 is x, following this order.
		chart.setVisibleAxes("y", "x");
		
		// axis label colors and font size of y
		chart.addAxisLabelStyles(0, "", String.valueOf(chartFontSize));
		// tick length of x
		chart.addAxisTickLength(1, 5);
		// axis label colors and font size of x
		chart.addAxisLabelStyles(1, "", String.valueOf(chartFontSize), "-1", "lt", colorTick);
		chart.addAxisTickLength(1, -9999);
		
		if(defineLegend != null)
		{
			// The legend is drawn only when the caller passes labels for it.
			chart.setLegend("t", "", chartFontSize, defineLegend);
		}
		
		String[] xAxis = defineXAxis;
		if(xAxis == null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray days = response.optJSONArray("day");
			// One label per returned day, written as the full weekday name. A date that fails to
			// parse is logged, and its label stays null.
			if(period.equals("LastWeek"))
			{
				xAxis = new String[days.length()];
				for(int i = 0; i < xAxis.length; i++)
				{
					try
					{
						Date date = sdf.parse(days.optJSONObject(i).optString("@date"));
						xAxis[i] = String.format("%tA", date);
					}
					catch (ParseException e)
					{
						Globals.error(e);
					}
				}
			}
			else if(period.equals("LastMonth"))
			{
				Calendar cal = Calendar.getInstance();
				// Clearing first means that if parsing fails, the calendar keeps its cleared
				// default date instead of the current time, and labels are still produced.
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
				// Step of one sixth of the month, rounded up: a 31-day month gives a step of 6
				// days, and six labels cover the month. roll() wraps inside the year instead of
				// moving into the next one.
				int everyXth = (int) Math.ceil(numDaysOfMonth/6f);
				xAxis = new String[6];
				for(int i = 0; i < xAxis.length; i++)
				{
					xAxis[i] = String.format("%td.%tm", cal, cal);
					cal.roll(Calendar.DAY_OF_YEAR, everyXth);
				}
			}
			else if(period.equals("Last6Months"))
			{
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
				xAxis = new String[6];
				for(int i = 0; i < xAxis.length; i++)
				{
					xAxis[i] = String.format("%tB", cal);
					// roll keeps the year, so six labels starting in November read November,
					// December, January, February, March, April; %tB gives the full month name.
					cal.roll(Calendar.MONTH, true);
				}
			}
			else if(period.equals("LastYear"))
			{
				// Twelve abbreviated month names from the first day's month, wrapping within the
				// year: starting in March gives Mar through Dec, then Jan and Feb.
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
			else
			{
				xAxis = new String[3];
				xAxis[0] = "a";
				xAxis[1] = "s";
				xAxis[2] = "d";
			}
		}
		// Both calls use the same array, so the division count always equals the number of x
		// labels.
		chart.addAxisRangeDivision(1, xAxis.length);
		chart.addAxisLabel(1, xAxis);
	}
}
