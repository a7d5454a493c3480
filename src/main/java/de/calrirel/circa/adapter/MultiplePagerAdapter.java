package de.calrirel.circa.adapter;

import android.view.View;

import java.util.ArrayList;

/**
 * Shows the pages of several CircaPagerAdapters one after another.
 */
public class MultiplePagerAdapter extends CircaPagerAdapter
{
	/**
	 * Pages run in the order the adapters were added.
	 */
	private ArrayList<CircaPagerAdapter> adapters = new ArrayList<CircaPagerAdapter>();

	public void addAdapter(CircaPagerAdapter adapter)
	{
		adapters.add(adapter);
	}

	@Override
	public int getCount()
	{
		int count = 0;
		for(CircaPagerAdapter adapter : adapters)
		{
			count += adapter.getCount();
		}
		return count;
	}

	/** The page is made by the adapter that holds it, at its position within that adapter. */
	@Override
	public Object instantiateItem(View collection, int position)
	{
		for(CircaPagerAdapter adapter : adapters)
		{
			if(position < adapter.getCount())
			{
				return adapter.instantiateItem(collection, position);
			}
			// With counts 3 and 2, position 4 passes the first adapter and becomes position 1 of
			// the second.
			position -= adapter.getCount();
		}
		// Only for a position at or past getCount(); the message shows what was left after every
		// count.
		throw new IndexOutOfBoundsException("no page at " + position);
	}
}
