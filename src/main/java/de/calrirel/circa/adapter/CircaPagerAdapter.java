package de.calrirel.circa.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's PagerAdapters. A subclass adds its page to the pager in instantiateItem and
 * returns it; the base removes it again, and notifyDataSetChanged() rebuilds every page.
 */
public abstract class CircaPagerAdapter extends PagerAdapter
{
	/**
	 * Null until the pager first reports its primary page.
	 */
	private Object primaryItem;

	/** The page that the pager shows now; its children are not in page order. */
	public Object getPrimaryItem()
	{
		return primaryItem;
	}

	@Override
	public void setPrimaryItem(View collection, int position, Object view)
	{
		primaryItem = view;
	}

	@Override
	public abstract Object instantiateItem(View collection, int position);

	/**
	 * The object must be the View that instantiateItem added to collection, or the cast fails.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view)
	{
		((ViewGroup) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// A page is its own key object, since instantiateItem returns the view it added.
		return view == object;
	}

	/** Every page counts as changed, so the pager makes each one anew. */
	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}
}
