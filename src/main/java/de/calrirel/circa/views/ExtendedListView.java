/*
 * Shows one of four overlaid children, a list or a loading, empty or error view, and switches
 * between them with setState. The views are passed in or inflated from the ExtendedListView
 * styleable attributes, then init adds all four and starts in the loading state. setListAdapter
 * picks the state from the adapter's item count.
 */
package de.calrirel.circa.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrirel.circa.R;

public class ExtendedListView extends RelativeLayout {
  public static final int STATE_LOADING = 0;
  public static final int STATE_EMPTY = 1;
  public static final int STATE_ERROR = 2;
  public static final int STATE_LIST = 3;
  private int state;
  
  private ListView lv;
  private View vLoading, vEmpty, vError;
  
  public ExtendedListView(Context context, ListView lv, View vLoading, View vEmpty, View vError) {
    super(context);
    this.lv = lv;
    this.vLoading = vLoading;
    this.vEmpty = vEmpty;
    this.vError = vError;
    init();
  }
  
  public ExtendedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = LayoutInflater.from(context);
    
    TypedArray ar = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedListView);
    // Styleable indices 0 to 3 are the list, loading, empty and error layouts, and 4 to 6 are the
    // three messages; 42 is never used because hasValue is checked first.
    if (ar.hasValue(0)) this.lv = (ListView) inflater.inflate(ar.getResourceId(0, 42), null);
    if (ar.hasValue(1)) this.vLoading = inflater.inflate(ar.getResourceId(1, 42), null);
    if (ar.hasValue(2)) this.vEmpty = inflater.inflate(ar.getResourceId(2, 42), null);
    if (ar.hasValue(3)) this.vError = inflater.inflate(ar.getResourceId(3, 42), null);
    // The messages are set after the views are inflated because each setter writes into its view.
    if (ar.hasValue(4)) setLoadingMessage(ar.getString(4));
    if (ar.hasValue(5)) setEmptyMessage(ar.getString(5));
    if (ar.hasValue(6)) setErrorMessage(ar.getString(6));
    ar.recycle();
    init();
  }
  
  private void init() {
    // All four views fill the parent and stack on each other; visibility decides which one shows.
    addView(lv, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    addView(vLoading, lp);
    addView(vEmpty, lp);
    addView(vError, lp);
    setState(STATE_LOADING);
  }
  
  /**
   * Each known state shows exactly one view and hides the other three; an unknown value changes no
   * visibility but is still stored.
   */
  public void setState(int i) {
    switch (i) {
      case STATE_LOADING : 
        vLoading.setVisibility(VISIBLE);
        lv.setVisibility(GONE);
        vEmpty.setVisibility(GONE);
        vError.setVisibility(GONE);
        break;
      case STATE_EMPTY : 
        vEmpty.setVisibility(VISIBLE);
        lv.setVisibility(GONE);
        vLoading.setVisibility(GONE);
        vError.setVisibility(GONE);
        break;
      case STATE_ERROR : 
        vError.setVisibility(VISIBLE);
        lv.setVisibility(GONE);
        vLoading.setVisibility(GONE);
        vEmpty.setVisibility(GONE);
        break;
      case STATE_LIST : 
        lv.setVisibility(VISIBLE);
        vLoading.setVisibility(GONE);
        vEmpty.setVisibility(GONE);
        vError.setVisibility(GONE);
        break;
    }
    this.state = i;
  }
  
  /**
   * Works with a plain TextView or with a container holding a TextView with id android.R.id.text1;
   * the failing cast sends it to the lookup.
   */
  public void setLoadingMessage(String msg) {
    try {
      ((TextView) vLoading).setText(msg);
    } catch (Exception e) {
      ((TextView) vLoading.findViewById(android.R.id.text1)).setText(msg);
    }
  }
  
  public void setEmptyMessage(String msg) {
    try {
      ((TextView) vEmpty).setText(msg);
    } catch (Exception e) {
      ((TextView) vEmpty.findViewById(android.R.id.text1)).setText(msg);
    }
  }
  
  public void setErrorMessage(String msg) {
    try {
      ((TextView) vError).setText(msg);
    } catch (Exception e) {
      ((TextView) vError.findViewById(android.R.id.text1)).setText(msg);
    }
  }
  
  /** Names the view while it loads (Statistics tracks it so), the same before and after layout. */
  @Override
  public String toString() { return getClass().getName() + "@" + Integer.toHexString(hashCode()); }
  
  public ListView getListView() {
    return lv;
  }
  
  public View getLoadingView() { return vLoading; }
  public View getEmptyView() { return vEmpty; }
  public View getErrorView() { return vError; }
  
  /**
   * A null adapter counts as still loading; for example, an adapter with 0 items shows the empty
   * view and one with 5 items shows the list.
   */
  public void setListAdapter(ListAdapter la) {
    lv.setAdapter(la);
    if (la == null) {
      setState(STATE_LOADING);
    } else if (la.getCount() > 0) {
      setState(STATE_LIST);
    } else {
      setState(STATE_EMPTY);
    }
  }
}
