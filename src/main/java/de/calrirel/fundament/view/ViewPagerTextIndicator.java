package de.calrirel.fundament.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the current page's title in the middle of a ViewPager's indicator, the previous and next
 * pages' titles beside it with left and right arrows, and follows the page shown.
 */
public class ViewPagerTextIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	public interface OnClickListener {
		void onPreviousClicked(View v);

		void onNextClicked(View v);

		void onCurrentClicked(View v);
	}

	public interface PageInfoProvider {
		String getTitle(int position);
	}

	private TextView mPrevious, mCurrent, mNext;
	/**
	 * mCount bounds the neighbour titles and arrows; only init sets it.
	 */
	private int mPosition, mCount;
	private PageInfoProvider mProvider;
	private OnClickListener mListener;

	public ViewPagerTextIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Added in this order, each with weight 1, so the three titles share the width equally.
		mPrevious = addTitle(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mCurrent = addTitle(Gravity.CENTER);
		mNext = addTitle(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}

	private TextView addTitle(int gravity) {
		TextView title = new TextView(getContext());
		title.setGravity(gravity);
		title.setSingleLine();
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until a listener is set.
				if (mListener == null) {
					return;
				}
				// One handler for all three titles; the clicked view tells which title it was.
				if (v == mPrevious) {
					mListener.onPreviousClicked(v);
				} else if (v == mNext) {
					mListener.onNextClicked(v);
				} else {
					mListener.onCurrentClicked(v);
				}
			}
		});
		addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return title;
	}

	public void setArrows(Drawable left, Drawable right) {
		mPrevious.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
		// The arrows sit on the outer sides: left before the previous title, right after the next.
		mNext.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
	}

	/**
	 * @param rgb The colour of the current page's title as {r, g, b}
	 */
	public void setFocusedTextColor(int[] rgb) {
		// rgb needs three entries, each in 0..255.
		mCurrent.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
	}

	/**
	 * @param rgb The colour of the previous and next pages' titles as {r, g, b}
	 */
	public void setUnfocusedTextColor(int[] rgb) {
		mPrevious.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		mNext.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
	}

	public void setTextSize(int unit, float size) {
		mPrevious.setTextSize(unit, size);
		mCurrent.setTextSize(unit, size);
		mNext.setTextSize(unit, size);
	}

	/**
	 * This overloads View's setOnClickListener by parameter type; a View.OnClickListener passed in
	 * sets the layout's own click handler instead.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * Must be called before any page change, as onPageSelected uses the provider; position must be
	 * in 0..count-1.
	 */
	public void init(int position, int count, PageInfoProvider provider) {
		mCount = count;
		mProvider = provider;
		onPageSelected(position);
	}

	public int getCurrentPosition() {
		return mPosition;
	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
		// With count 3 at position 0: previous empty, titles 0 and 1 shown, left arrow hidden.
		mPrevious.setText(position > 0 ? mProvider.getTitle(position - 1) : "");
		mCurrent.setText(mProvider.getTitle(position));
		mNext.setText(position < mCount - 1 ? mProvider.getTitle(position + 1) : "");
		// the arrows show only where there is a page to go to
		mPrevious.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
		// INVISIBLE, not GONE, keeps the slot, so the current title stays in the middle.
		mNext.setVisibility(position < mCount - 1 ? VISIBLE : INVISIBLE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
