/*
 * Keeps a centred horizontal row of small bubbles, one per pager page, and marks the current
 * page's bubble as selected, so its drawable can show that state. setItemCount rebuilds the row
 * and keeps the remembered page, limited to the new count; onPageSelected moves the mark when the
 * indicator is added to a ViewPager as its OnPageChangeListener.
 */
package de.calrirel.circa.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.calrirel.circa.R;

/**
 * Shows one bubble for each page of a ViewPager; the current page's bubble is marked (selected).
 */
public class ViewPagerBubbleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
  private int current;
  
  public ViewPagerBubbleIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER);
  }
  
  public void setItemCount(int count) {
    removeAllViews();
    // Side of each square bubble, in whole pixels.
    int size = Math.round(getResources().getDimension(R.dimen.offsetSmall));
    for (int i = 0; i < count; i++) {
      View bubble = new View(getContext());
      bubble.setBackgroundResource(R.drawable.bubble);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      // Half the size on every side leaves about one size of gap between two bubbles.
      lp.setMargins(size / 2, size / 2, size / 2, size / 2);
      addView(bubble, lp);
    }
    // Limits the kept page to the last bubble: with current 3 and count 2, bubble 1 is marked;
    // with count 0 the position becomes -1 and nothing is selected.
    setCurrentItem(Math.min(current, count - 1));
  }
  
  public void setCurrentItem(int position) {
    current = position;
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setSelected(i == position);
    }
  }
  
  @Override
  public void onPageSelected(int position) {
    setCurrentItem(position);
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }
  
  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
