/*
 * Adds a line style setter to the generic chart; both overloads write "chls", so each call
 * replaces the last, and (3, 6, 2) gives "3,6,2".
 */
package de.calrirel.circa.googlechartapi;

import org.apache.http.message.BasicNameValuePair;

public class LineChart extends Chart {
	
	
	// --- Public Methods ---
	public void setLineStyle(int strokeThickness)	{
		addParam("chls", new BasicNameValuePair("chls", String.valueOf(strokeThickness)));
	}
	
	public void setLineStyle(int strokeThickness, int dashThickness, int spaceThickness)	{
		addParam("chls", new BasicNameValuePair("chls", new StringBuilder().append(strokeThickness).append(",").append(dashThickness).append(",").append(spaceThickness).toString()));
	}
	
	// --- Public Constructor ---
	public LineChart(String type)	{
		super(type);
	}

}
