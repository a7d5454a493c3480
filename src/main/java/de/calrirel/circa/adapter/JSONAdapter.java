package de.calrirel.circa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.calrirel.circa.controller.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list adapter over a JSONArray of JSONObjects: each row's TextViews "to" show the row's values
 * under the keys "from".
 */
public class JSONAdapter extends BaseAdapter
{
	/**
	 * Called for every row with the row's values under the keys it was added with, in their order.
	 */
	public interface ValueTransfomer
	{
		void transform(View convertView, Object... value);
	}

	private Context context;
	private JSONArray data;
	private int layout;
	/**
	 * from and to pair up by index, so from needs at least to.length keys.
	 */
	private String[] from;
	private int[] to;
	private ArrayList<ValueTransfomer> transformers = new ArrayList<ValueTransfomer>();
	/**
	 * Kept in step with transformers: entry i holds the keys for transformer i.
	 */
	private ArrayList<String[]> transformerKeys = new ArrayList<String[]>();

	public JSONAdapter(Context context, JSONArray data, int layout, String[] from, int[] to)
	{
		this.context = context;
		this.data = data;
		this.layout = layout;
		this.from = from;
		this.to = to;
	}

	/** Sorts the adapter's own array by key, in place. */
	public void sort(String key, JSONUtils.JSONSorter sorter)
	{
		JSONUtils.sortArray(data, key, sorter);
		notifyDataSetChanged();
	}

	public void addValueTransformer(ValueTransfomer transformer, String[] keys)
	{
		transformers.add(transformer);
		transformerKeys.add(keys);
	}

	@Override
	public int getCount()
	{
		return data.length();
	}

	@Override
	public JSONObject getItem(int position)
	{
		// Null where the entry is not a JSONObject; getView expects every entry to be one.
		return data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is only the position, so it does not follow a row through sort().
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// Inflated without attaching, as the list adds the row itself; a recycled convertView
			// is refilled below.
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}

		JSONObject item = getItem(position);
		for(int i = 0; i < to.length; i++)
		{
			((TextView) convertView.findViewById(to[i])).setText(item.optString(from[i]));
		}

		for(int i = 0; i < transformers.size(); i++)
		{
			// Transformers run after the plain texts, so they can change what the to views show.
			transformers.get(i).transform(convertView, JSONUtils.extractValues(item, transformerKeys.get(i)).toArray());
		}

		return convertView;
	}
}
