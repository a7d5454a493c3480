/*
 * Holds the request URL templates, plus the query key names and a shared access code that each
 * Metric reads when it is built. In each template, "%1$s" takes a metric or info name, and the
 * trailing "?" lets a query follow.
 */
package de.calrirel.circa.models.flurryapi;

public class FlurryAPI	{
	public static final String URL_APPINFO = "https://api.flurry.com/appInfo/%1$s?";
	public static final String URL_APPMETRICS = "https://api.flurry.com/appMetrics/%1$s?";
	public static final String URL_EVENTMETRICS = "https://api.flurry.com/eventMetrics/%1$s?";
	
	public static final String KEY_APIKEY = "apiKey";
	public static final String KEY_ACCESSCODE = "apiAccessCode";
	public static final String KEY_STARTDATE = "startDate";
	public static final String KEY_ENDDATE = "endDate";
	public static final String KEY_EVENTNAME = "eventName";
	public static final String KEY_CODE = "code";
	
	public static String ACCESS_CODE;
}
