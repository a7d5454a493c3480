package de.calrirel.circa.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.calrirel.fundament.App;
import de.calrirel.fundament.cache.persistent.PersistantBitmapCache;
import de.calrirel.fundament.cache.persistent.PersistantStringCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Talks to the Flurry API and the Google Chart API, with persistent caches for both.
 */
public class CommunicationManager
{
	/** System property with a base URL that stands in for the Flurry API's host. */
	public static final String PROPERTY_FLURRY_HOST = "circa.flurry.host";
	/** System property with a URL that stands in for the Google Chart API's. */
	public static final String PROPERTY_CHART_URL = "circa.chart.url";

	private static final String FLURRY_HOST = "https://api.flurry.com";
	private static final String CHART_URL = "https://chart.googleapis.com/chart";
	/** How long an answer stays in the caches, in milliseconds. */
	private static final long EXPIRY = 60 * 60 * 1000;

	/**
	 * Host clears both fields by name through reflection, so renaming them breaks the tests.
	 */
	private static PersistantStringCache flurryCache;
	private static PersistantBitmapCache chartCache;

	/**
	 * Made on first use; synchronized so that every caller gets the same instance.
	 */
	private static synchronized PersistantStringCache flurryCache()
	{
		if(flurryCache == null)
		{
			flurryCache = new PersistantStringCache(App.getApp(), "flurryCache");
		}
		return flurryCache;
	}

	private static synchronized PersistantBitmapCache chartCache()
	{
		if(chartCache == null)
		{
			chartCache = new PersistantBitmapCache(App.getApp(), "chartCache");
		}
		return chartCache;
	}

	/**
	 * GETs a Flurry API URL and returns the body, an error answer's body too. With cached, a stored
	 * answer that has not expired is returned instead; good answers are stored.
	 */
	public static String callFlurry(String url, boolean cached) throws MalformedURLException, IOException
	{
		if(cached)
		{
			// Keyed by the URL as given, before the host is swapped.
			String stored = flurryCache().getString(url);
			if(stored != null)
			{
				return stored;
			}
		}

		String host = System.getProperty(PROPERTY_FLURRY_HOST);
		// Only the FLURRY_HOST part is replaced, so a URL without it goes out unchanged even with
		// the property set.
		HttpURLConnection connection = (HttpURLConnection) new URL(host == null ? url : url.replace(FLURRY_HOST, host))
				.openConnection();
		connection.setRequestProperty("Accept", "application/json");
		// Any status but 200, a 201 or 304 too, is read from the error stream.
		boolean good = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		String body = new String(read(good ? connection.getInputStream() : connection.getErrorStream()), "UTF-8");
		connection.disconnect();

		if(good)
		{
			// Only 200 answers are cached, so an error answer is asked again on the next call.
			flurryCache().putString(url, body, System.currentTimeMillis() + EXPIRY);
		}
		return body;
	}

	/**
	 * POSTs a chart's parameters to the Google Chart API and decodes the PNG it answers; the images
	 * are kept under their parameters.
	 */
	public static Bitmap callGoogleChart(String params) throws MalformedURLException, IOException
	{
		Bitmap bitmap = chartCache().getBitmap(params);
		if(bitmap != null)
		{
			return bitmap;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(PROPERTY_CHART_URL, CHART_URL))
				.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		// params must already be form-encoded; it is sent as it stands.
		out.write(params.getBytes("UTF-8"));
		out.close();

		byte[] png = read(connection.getInputStream());
		connection.disconnect();
		// decodeByteArray gives null for bytes that are no image; then null is returned and
		// nothing is stored.
		bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		if(bitmap != null)
		{
			chartCache().putBitmap(params, bitmap, System.currentTimeMillis() + EXPIRY);
		}
		return bitmap;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads 8 KB at a time until the end of the stream.
		for(int n; (n = in.read(buffer)) != -1;)
		{
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
