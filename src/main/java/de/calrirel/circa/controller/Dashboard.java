/*
 * Keeps the list of dashboard entries as Gson-encoded JSON in an app-private file named after the
 * API key, so each key has its own dashboard. The constructor seeds that file with one default
 * entry the first time a key is seen. Every later change reads the whole list, edits it in memory
 * and writes the whole list back, so no list is cached between calls.
 */
package de.calrirel.circa.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.views.StatisticMetricView;
import de.calrirel.fundament.Globals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Central Controller for the dashboard.
 */
public class Dashboard
{
	/**
	 * One chart on the dashboard: the metric to fetch, the view class name used to show it and a
	 * chart type code. parameteIndex is optional and stays null when the three-argument
	 * constructor is used.
	 */
	public static class DashboardEntry
	{
		public Metric metric;
		public String className;
		public String chartType;
		public Integer parameteIndex;
		
		public DashboardEntry(Metric _metric, String _className, String _chartType)
		{
			metric = _metric;
			className = _className;
			chartType = _chartType;
		}
		
		public DashboardEntry(Metric _metric, String _className, String _chartType, Integer _parameteIndex)
		{
			this(_metric, _className, _chartType);
			parameteIndex = _parameteIndex;
		}
	}
	
	private String apiKey = null;
	private Context context = null;
	private Type type;	
	
	public Dashboard(Context ctx, String key)
	{
		context = ctx;
		apiKey = key;
		// Gson needs this captured generic type to rebuild an ArrayList of DashboardEntry rather
		// than a list of plain maps, because generic types are erased at runtime.
		type = new TypeToken<ArrayList<DashboardEntry>>() {}.getType();
		
		// fileList() names the files in the app's private storage, so no file named after the key
		// means this key has no saved dashboard yet.
		ArrayList<String> metrics = new ArrayList<String>(Arrays.asList(context.fileList()));
		// create metrics in first start
		if(!metrics.contains(key))
		{
			Metric metric = Metric.createAppMetric("NewUsers", key, "LastYear");
			ArrayList<DashboardEntry> defMetrics = new ArrayList<DashboardEntry>();
			defMetrics.add(new DashboardEntry(metric, StatisticMetricView.class.getName(), "lc"));
			
			write(defMetrics);
		}
	}
	
	public ArrayList<DashboardEntry> getMetrics()
	{
		return read();
	}
	
	public void addMetric(DashboardEntry entry)
	{
		ArrayList<DashboardEntry> myMetrics = read();
		myMetrics.add(entry);
		write(myMetrics);
	}
	
	public void removeMetric(DashboardEntry entry)
	{
		ArrayList<DashboardEntry> metrics = read();
		// Walks backwards and stops at the first hit, so only the last matching entry is removed
		// and earlier duplicates stay. parameteIndex is not compared, and if nothing matches the
		// list is written back unchanged.
		for(int i = metrics.size() - 1; i >= 0; i--)
		{
			DashboardEntry currentEntry = metrics.get(i);
			if(currentEntry.chartType.equals(entry.chartType)
				&& currentEntry.className.equals(entry.className)
				&& currentEntry.metric.equals(entry.metric))
			{
				metrics.remove(i);
				break;
			}
		}
		write(metrics);
	}
	
	private void write(ArrayList<DashboardEntry> metrics)
	{
		Gson gson = new Gson();
		String json = gson.toJson(metrics, type);
		byte[] data = json.getBytes();
		
		try
		{
			// MODE_PRIVATE replaces the file's contents, so the list passed in becomes the
			// complete saved dashboard.
			FileOutputStream fos = context.openFileOutput(apiKey, Context.MODE_PRIVATE);
			try
			{
				fos.write(data);
			}
			finally
			{
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Globals.error(e);
		}
		catch (IOException e)
		{
			Globals.error(e);
		}
	}
	
	/**
	 * A missing or unreadable file is only logged, and the dashboard then reads as empty.
	 */
	private ArrayList<DashboardEntry> read()
	{
		StringBuilder json = new StringBuilder();
		
		try
		{
			FileInputStream fis = context.openFileInput(apiKey);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			
			try
			{
				String line;
				// readLine drops line breaks, which does not change the meaning of the JSON.
				while((line = reader.readLine()) != null)
				{
					json.append(line);
				}
			}
			finally
			{
				reader.close();
				fis.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Globals.error(e);
		}
		catch (IOException e)
		{
			Globals.error(e);
		}
		
		Gson gson = new Gson();
		ArrayList<DashboardEntry> metrics = gson.fromJson(json.toString(), type);
		
		return metrics == null ? new ArrayList<DashboardEntry>() : metrics;
	}
}
