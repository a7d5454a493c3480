/*
 * Shows each row of a two-dimensional string array as one list item. getView inflates the layout
 * only when no view is offered for reuse. It then writes the row's i-th string into the TextView
 * whose ID is the i-th entry of the target array. Last, it hands the item to the optional
 * transformer for further changes.
 */
package de.calrirel.fundament.addon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * This adapter provides means to display several items in a simple list view with text items only.
 * In short, it's simple and straightforward for simple purposes.
 */
public class DummyAdapter extends BaseAdapter {
	private Context mContext;
	private int mLayout;
	private String[][] mFrom;
	private int[] mTo;

	private DummyTransformer mTransformer;

	public interface DummyTransformer {
		void transformView(int position, View view, ViewGroup parent, Object data, long id);
	}

	public DummyAdapter(Context context, int layout, String[][] from, int[] to) {
		mContext = context;
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}

	/**
	 * The transformer runs after the texts are set, so any text it sets replaces them.
	 */
	public DummyAdapter(Context context, int layout, String[][] from, int[] to, DummyTransformer transformer) {
		this(context, layout, from, to);

		mTransformer = transformer;
	}

	@Override
	public int getCount() {
		return mFrom.length;
	}

	@Override
	public Object getItem(int position) {
		return mFrom[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so layout parameters from the parent are not applied.
			convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
		}

		String[] content = (String[]) getItem(position);

		// Each row needs at least as many strings as there are target IDs, and each ID must name a
		// TextView in the layout.
		for (int i = 0; i < mTo.length; i++) {
			TextView textView = (TextView) convertView.findViewById(mTo[i]);
			textView.setText(content[i]);
		}
		
		if (mTransformer != null) {
			mTransformer.transformView(position, convertView, parent, content, getItemId(position));
		}

		return convertView;
	}
}
