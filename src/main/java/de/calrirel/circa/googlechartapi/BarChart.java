package de.calrirel.circa.googlechartapi;

import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Builds bar chart parameters; every bar chart starts with automatic bar spacing, which later
 * setters overwrite under the same key.
 */
public class BarChart extends Chart {
	
	// --- Public Methods ---
	// set space between bars	
	public void setRelativeSpacing(float spaceBetweenBars, float spaceBetweenGroups)	{
		// Relative spacing goes through %f, which formats with six decimals; the US locale keeps the
		// decimal point, so a comma locale puts no extra commas into the value.
		addParam("chbh", new BasicNameValuePair("chbh", 
				String.format(Locale.US, ChartInfo.BARSPACING_FORMAT_RELATIVESPACING, spaceBetweenBars, spaceBetweenGroups)));
	}	
	
	public void setAbsoluteSpacing(int spaceBetweenBars, int spaceBetweenGroups)	{
		addParam("chbh", new BasicNameValuePair("chbh", 
				String.format(ChartInfo.BARSPACING_FORMAT_ABSOLUTESPACING, spaceBetweenBars, spaceBetweenGroups)));
	}	
	
	public void setAutomaticSpacing()	{
		addParam("chbh", new BasicNameValuePair("chbh", ChartInfo.BARSPACING_AUTOMATIC));
	}	
	
	// --- Public Constructors ---
	public BarChart(String type)	{
		super(type);
		// Runs after the base constructor, so the spacing key is present from the start and any
		// later spacing call replaces it.
		setAutomaticSpacing();
	}
}
