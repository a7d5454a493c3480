/*
 * Describes one analytics request: a URL prefix, an API key, a period name, a title and a list of
 * query pairs that starts with the access code and the API key. The static factories choose the
 * URL template and any extra pairs. interpretPeriod turns the period name into dates counted back
 * from now and rewrites the date pairs; it runs again in getRequestUrl and getDays, so the dates
 * move with the clock. Across a Parcel, the pairs travel as one encoded query string.
 */
package de.calrirel.circa.models.flurryapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.calrirel.fundament.Globals;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Metric implements Parcelable {
	
	public static final Parcelable.Creator<Metric> CREATOR = new Parcelable.Creator<Metric>() {
		@Override
		public Metric createFromParcel(Parcel in) {
			return new Metric(in);
		}
		@Override
		public Metric[] newArray(int size) {
			return new Metric[size];
		}
		
	};
	
	/**
	 * Info requests pass no period, so interpretPeriod falls back to LastWeek and date pairs are
	 * added anyway; the title stays null.
	 */
	public static Metric createInfoMetric(String infoType, String apiKey)	{
		return new Metric(String.format(FlurryAPI.URL_APPINFO, infoType), apiKey, null, null);
	}
	
	public static Metric createAppMetric(String metricName, String apiKey, String period)	{
		return new Metric(String.format(FlurryAPI.URL_APPMETRICS, metricName), apiKey, period, metricName);
	}
	
	/**
	 * The URL uses the fixed event path, and the event name goes both into the title and into an
	 * eventName pair, which isEventMetric looks for.
	 */
	public static Metric createEventMetric(String eventName, String apiKey, String period)	{
		Metric metric = new Metric(String.format(FlurryAPI.URL_EVENTMETRICS, METRIC_EVENT), apiKey, period, eventName);
		metric.addParam(FlurryAPI.KEY_EVENTNAME, eventName);
		return metric;
	}
	
	public static Metric createEventSummaryMetric(String apiKey, String period)	{
		return new Metric(String.format(FlurryAPI.URL_EVENTMETRICS, METRIC_EVENTSUMMARY), apiKey, period, null);
	}
	
	/**
	 * Scans the pairs until one named eventName is found; only createEventMetric adds that pair,
	 * so summary metrics count as non-event.
	 */
	public static boolean isEventMetric(Metric m)	{
		boolean b = false;
		Iterator<BasicNameValuePair> iter = m.params.iterator();

		while (iter.hasNext() && b == false)	{
			BasicNameValuePair param = iter.next();
			if (param.getName().equals(FlurryAPI.KEY_EVENTNAME))
				b = true;
		}
		
		return b;
	}
	
	// public methods
	// beinhaltet startDate, endDate und eventually eventName
	public String getRequestUrl()	{
		// Recomputes the dates from the current time before encoding, so calls made on different
		// days give different startDate and endDate values.
		interpretPeriod(this.period);
		return new StringBuilder().append(urlPrefix).append(URLEncodedUtils.format(params, "utf-8")).toString();
	}
	
	public String getApiKey()	{
		return apiKey;
	}
	
	public String getPeriod()	{
		return period;
	}
	
	public String getTitle()	{
		return title;
	}
	
	public int getDays()	{
		// Steps one day at a time from firstDay while it is still before lastDay; LastWeek gives
		// 7, while LastMonth gives 28 to 31 depending on the month.
		interpretPeriod(this.period);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(firstDay);
		int days = 0;
		
		while (lastDay.compareTo(cal.getTime()) > 0)	{
			cal.add(Calendar.DAY_OF_YEAR, 1);
			days++;
		}
		
		return days;
	}
	
	/**
	 * Compares event kind, API key, period name and title in that order, and ignores the URL
	 * prefix and the dates.
	 */
	public boolean equals(Metric m)	{
		boolean isEqual = false;
		
		if (isEventMetric(this) == isEventMetric(m))	{
			if (this.getApiKey().equals(m.getApiKey()))	{
				if (this.getPeriod().equals(m.getPeriod()))	{
					if (this.getTitle().equals(m.getTitle()))
						isEqual = true;
				}
			}
		}
		
		return isEqual;
	}

	// public methods (Flurry-spezifisch)
	public void setPeriod(Date startDate, Date endDate)	{
		// Alte Zeitangaben entfernen
		for (int i=params.size()-1; i>=0; i--)	{
			// Walks backwards so that removing a pair does not shift entries not yet visited; the
			// new dates are then appended after all other pairs.
			BasicNameValuePair param = params.get(i);
			if (param.getName().equals(FlurryAPI.KEY_STARTDATE) || param.getName().equals(FlurryAPI.KEY_ENDDATE))
				params.remove(param);
		}
		
		// Neue Zeitangaben hinzufuegen
		SimpleDateFormat sdf_urlformat = new SimpleDateFormat("yyyy-MM-dd");
		params.add(new BasicNameValuePair(FlurryAPI.KEY_STARTDATE, sdf_urlformat.format(startDate)));
		params.add(new BasicNameValuePair(FlurryAPI.KEY_ENDDATE, sdf_urlformat.format(endDate)));
	}
	
	/**
	 * Stores the name and resets the dates at once; null and unknown names are both treated as
	 * LastWeek, but the stored name becomes LastWeek only for null.
	 */
	public void setPeriod(String period)	{
		interpretPeriod(period);
	}

	
	// ### Parcelable Methods ###
	@Override
	public int describeContents() {
		return 0;
	}
 
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here has to match the order read in the Parcel constructor; the pairs
		// are written last as one encoded query string.
		dest.writeString(urlPrefix);
		dest.writeString(apiKey);
		dest.writeString(period);
		dest.writeString(title);
		dest.writeLong(firstDay.getTime());
		dest.writeLong(lastDay.getTime());
		dest.writeString(URLEncodedUtils.format(params, "utf-8"));
	}
	
	// --- Constructors ---
	
	private Metric(String prefix, String apiKey, String period, String title)	{
		this.urlPrefix = prefix;
		this.apiKey = apiKey;
		this.period = period;
		this.title = title;
		
		params = new ArrayList<BasicNameValuePair>();
		// ACCESS_CODE is read at this point, so a later change to it does not reach metrics
		// already built.
		params.add(new BasicNameValuePair(FlurryAPI.KEY_ACCESSCODE, FlurryAPI.ACCESS_CODE));
		params.add(new BasicNameValuePair(FlurryAPI.KEY_APIKEY, apiKey));
		
		interpretPeriod(this.period);
	}
	
	private Metric(Parcel in)	{
		urlPrefix = in.readString();
		apiKey = in.readString();
		period = in.readString();
		title = in.readString();
		firstDay = new Date(in.readLong());
		lastDay = new Date(in.readLong());
		
		URI myUri = null;
		try {
			// Builds a URI with only a query part so URLEncodedUtils.parse can read the pairs
			// back; the query is already encoded, so it is parsed as it is and not quoted again.
			myUri = new URI("?" + in.readString());
		} catch (URISyntaxException e) {
			Globals.error(e);
		}
		
		List<NameValuePair> parsedParams = URLEncodedUtils.parse(myUri, "utf-8");
        params = new ArrayList<BasicNameValuePair>(Arrays.asList(parsedParams.toArray(new BasicNameValuePair[0])));
	}
	
	// --- Private Methods ---
	private void interpretPeriod(String period)	{
		if (period==null)
			period = PERIOD_LASTWEEK;
		this.period = period;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(new Date(System.currentTimeMillis()));
		
		// Every branch sets lastDay to now and moves the calendar back by one month, six months, a
		// year or, for any other name, one week; Calendar clamps the day, so one month back from a
		// 31st lands on the last day of a shorter month.
		if (period.equals(PERIOD_LASTMONTH))	{
			this.lastDay = cal.getTime();
			cal.add(Calendar.MONTH, -1);
			this.firstDay = cal.getTime();
		} else if (period.equals(PERIOD_LAST6MONTHS))	{
			this.lastDay = cal.getTime();
			cal.add(Calendar.MONTH, -6);
			this.firstDay = cal.getTime();
		} else if (period.equals(PERIOD_LASTYEAR))	{
			this.lastDay = cal.getTime();
			cal.add(Calendar.YEAR, -1);
			this.firstDay = cal.getTime();
		} else	{
			this.lastDay = cal.getTime();
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			this.firstDay = cal.getTime();
		}
		
		setPeriod(firstDay, lastDay);
	}
	
	// protected methods
	protected void addParam(String key, String value)	{
		this.params.add(new BasicNameValuePair(key, value));
	}
	
	// member
	private String urlPrefix;
	private String apiKey;
	private String period;
	private String title;
	
	private Date firstDay;
	private Date lastDay;
	
	private ArrayList<BasicNameValuePair> params;
	
	// constants
	private static final String METRIC_EVENT = "Event";
	private static final String METRIC_EVENTSUMMARY = "Summary";
	
	public static final String METRIC_ACTIVEUSERS = "ActiveUsers";
	public static final String METRIC_AVGSESSIONLENGTH = "AvgSessionLength";
	public static final String METRIC_MEDIANSESSIONLENGTH = "MedianSessionLength";
	public static final String METRIC_NEWUSERS = "NewUsers";
	public static final String METRIC_SESSIONS = "Sessions";
	public static final String METRIC_RETAINEDUSERS = "RetainedUsers";
	
	public static final String METRIC_ALL_APPLICATIONS = "getAllApplications";
	public static final String METRIC_APPLICATION = "getApplication";
	
	public static final String PERIOD_LASTWEEK = "LastWeek";
	public static final String PERIOD_LASTMONTH = "LastMonth";
	public static final String PERIOD_LAST6MONTHS = "Last6Months";
	public static final String PERIOD_LASTYEAR = "LastYear";
}
