/*
 * Adds a rotation setter to the generic chart, storing the float as text under "chp" and replacing
 * earlier values.
 */
package de.calrirel.circa.googlechartapi;

import org.apache.http.message.BasicNameValuePair;

public class PieChart extends Chart {
	
	// --- Public Methods ---
	public void setRotation(float radian)	{
		addParam("chp", new BasicNameValuePair("chp", String.valueOf(radian)));
	}
	
	// --- Public Constructor ---
	public PieChart(String type)	{
		super(type);
	}

}
