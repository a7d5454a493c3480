/*
 * Shows an app's analytics in a three-page ViewPager: a dashboard of metrics the user picked, a
 * fixed set of last-week app metrics, and a sorted list of last-week events. The inner pager
 * adapter builds each page by calling one of the create…Page methods. Each of those adds a load
 * key to taskList and starts FlurryRequestService with a Messenger that routes the response back
 * to the view's handler. The shared onFinishListener removes that key, and once taskList is empty
 * it switches the adapter to cached mode and hides the refresh progress. Clicks open the Statistic
 * detail screen, and long clicks open a context menu that adds metrics to the dashboard or removes
 * them.
 */
package de.calrirel.circa.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.flurry.android.FlurryAgent;

import de.calrirel.circa.R;
import de.calrirel.circa.adapter.CircaPagerAdapter;
import de.calrirel.circa.adapter.JSONAdapter;
import de.calrirel.circa.controller.AppController;
import de.calrirel.circa.controller.Dashboard;
import de.calrirel.circa.controller.JSONUtils;
import de.calrirel.circa.controller.LightCharacteristic;
import de.calrirel.circa.controller.MenuController;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.FlurryRequestService;
import de.calrirel.circa.views.ExtendedListView;
import de.calrirel.circa.views.MetricView;
import de.calrirel.circa.views.StatisticMetricView;
import de.calrirel.fundament.App;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.addon.Storage;
import de.calrirel.fundament.service.PriorityIntentService;
import de.calrirel.fundament.view.ViewPagerTextIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and long-click listener for every metric view and as the item-click listener
 * for the events list.
 */
public class Statistics extends SherlockFragmentActivity
	implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Used both as the intent extra key and as the saved-state key, so the api key survives a
	 * restart of the activity.
	 */
	public static final String EXTRA_APIKEY = "apikey";
	/**
	 * Storage key whose stored value marks the info dialog as already shown.
	 */
	private static final String PREFS_INFODIALOG = "infoDialogStatistics";
	
	private String apiKey;
	
	private LightCharacteristic characteristic;
	/**
	 * Filled once in onCreate; createStatisticsPage builds one view per entry, in list order.
	 */
	private ArrayList<Metric> statisticMetrics;
	private MenuController mnuController;
	/**
	 * Set by the events response handler and read by onItemClick; list row positions index this
	 * array because the list adapter is built on it.
	 */
	private JSONArray eventSummary;
	
	private ViewPager pager;
	private StatisticsPagerAdapter pagerAdapter;
	private ViewPagerTextIndicator indicator;
	
	private Resources res;
	private LayoutInflater inflater;
		
	/**
	 * Load keys (view toString values) of views whose requests have not finished; an empty list
	 * means all pages are loaded.
	 */
	private ArrayList<String> taskList;
	private MetricView.OnFinishLoadingListener onFinishListener;

	private Dashboard dashboard;
	/**
	 * Set when a context menu opens and cleared when it closes, so menu actions act on the view
	 * that was long-pressed.
	 */
	private MetricView longClickedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.statistics, null);
		setContentView(contentView);
		
		apiKey = getIntent().getStringExtra(EXTRA_APIKEY);
		// Falls back to the saved state when the activity is recreated without the extra.
		if (apiKey == null) apiKey = savedInstanceState.getString(EXTRA_APIKEY);
		
		// prepare action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// some init
		mnuController = new MenuController(this);
		characteristic = new LightCharacteristic(this);
		// Dashboard entries are kept per api key, so each app has its own dashboard.
		dashboard = new Dashboard(this, apiKey);
		
		// some fixed statistics
		statisticMetrics = new ArrayList<Metric>();
		statisticMetrics.add(Metric.createAppMetric("NewUsers", apiKey, "LastWeek"));
		statisticMetrics.add(Metric.createAppMetric("ActiveUsers", apiKey, "LastWeek"));
		statisticMetrics.add(Metric.createAppMetric("RetainedUsers", apiKey, "LastWeek"));
		statisticMetrics.add(Metric.createAppMetric("Sessions", apiKey, "LastWeek"));
		statisticMetrics.add(Metric.createAppMetric("AvgSessionLength", apiKey, "LastWeek"));
		statisticMetrics.add(Metric.createAppMetric("MedianSessionLength", apiKey, "LastWeek"));
				
		// add indicator and viewpager
		indicator = (ViewPagerTextIndicator) findViewById(R.id.viewPagerIndicator);
		res = getResources();
		indicator.setArrows(
			res.getDrawable(R.drawable.icn_arrow_left), 
			res.getDrawable(R.drawable.icn_arrow_right)
		);
        // The indicator takes colours as {red, green, blue} component arrays, so each resource
        // colour is split into its parts.
        int focused = res.getColor(R.color.greyLighter);
        int unfocused = res.getColor(R.color.greyDark);
        indicator.setFocusedTextColor(new int[] {
        	Color.red(focused),
        	Color.green(focused),
        	Color.blue(focused)
        });
        indicator.setUnfocusedTextColor(new int[] {
        	Color.red(unfocused),
        	Color.green(unfocused),
        	Color.blue(unfocused)
        });
        // In pixels, as getDimension returns them.
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textSmall));
        indicator.setOnClickListener(new OnIndicatorClickListener());
		pager = (ViewPager) findViewById(R.id.viewpager);
		// With three pages, a limit of 2 keeps every page alive from any position, so swiping does
		// not rebuild pages or repeat requests.
		pager.setOffscreenPageLimit(2);
		// Starts in cached mode so the first load may be answered from cached responses.
		pagerAdapter = new StatisticsPagerAdapter(true);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(indicator);
		taskList = new ArrayList<String>();
		onFinishListener = new MetricView.OnFinishLoadingListener() {
			public void onFinishLoading(String view) {
				taskList.remove(view);
				// Only the last finished load switches to cached mode, so later rebuilds after
				// this point reuse cached responses.
				if (taskList.size() == 0) {
					pagerAdapter.setCached(true);
					mnuController.showRefreshProgress(false);
				}
			}
		};
		// Starts the indicator on page 0 with the adapter's three pages, and uses the adapter for
		// page titles.
		indicator.init(0, pagerAdapter.getCount(), pagerAdapter);

		// show ad ..
		((AppController)App.getApp()).showAd(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// apply noise
		getWindow().getDecorView().setBackgroundDrawable((
			(AppController) getApplicationContext()).getNoiseBitmap());
		
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, App.getApp().getFlurryId());
		
		// show dialog on first start
		if (new Storage().receive(PREFS_INFODIALOG) == null) {
			showInfoDialog();
		}
	}

	protected void onResume() {
		super.onResume();
		
		// save scroll position and reload the pages
		int childCount = pager.getChildCount();
		// Page 2 is the events list, whose position is a row index restored through setSelection.
		// Pages 0 and 1 store a pixel scrollY that instantiateItem restores with scrollTo.
		if (childCount > 0 && pager.getCurrentItem() == 2) {
			ExtendedListView extendedListView = (ExtendedListView) pagerAdapter.getPrimaryItem();
			pagerAdapter.setScrollPosition(2, extendedListView.getListView().getFirstVisiblePosition());
			// The adapter's notifyDataSetChanged also clears taskList and shows refresh progress
			// before the pages are rebuilt.
			pagerAdapter.notifyDataSetChanged();
		}
		else if (childCount > 0) {
			// The current page is the adapter's primary item; the pager's children are not in page
			// order once the pages have been rebuilt.
			pagerAdapter.setScrollPosition(pager.getCurrentItem(), ((View) pagerAdapter.getPrimaryItem()).getScrollY());
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	public boolean onLongClick(View v) {
		// This triggers onCreateContextMenu for v. Returning true consumes the long click, so no
		// normal click follows.
		v.showContextMenu();
		return true;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int currentPos = pager.getCurrentItem();

		// Page 0 offers dashboard actions (remove) and page 1 offers statistics actions (add);
		// other pages add no items.
		if (currentPos == 0) {
			mnuController.onCreateContextMenu(menu, v, menuInfo, MenuController.MENU_DASHBOARD);
		}
		else if (currentPos == 1) {
			mnuController.onCreateContextMenu(menu, v, menuInfo, MenuController.MENU_STATISTICS);
		}
		
		// Only metric views are registered for context menus, so v is always a MetricView here.
		longClickedView = (MetricView) v;
		menu.setHeaderTitle(longClickedView.getTitle());
		
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnuShowDetails: {
				// Show details opens the same Statistic screen as a plain click.
				onClick(longClickedView);
				break;
			}
			case R.id.mnuRemoveFromDashboard: {
				FlurryAgent.logEvent("remove metetric from dashboard");
				// The tag is the DashboardEntry attached when the page was built; the view is also
				// removed at once, before the rebuild.
				dashboard.removeMetric((Dashboard.DashboardEntry) longClickedView.getTag());
				((LinearLayout) longClickedView.getParent()).removeView(longClickedView);
				// Rebuilds the pages using cached responses, so the change shows without new
				// network loads.
				refreshPager(true);
				break;
			}
			case R.id.mnuAddToDashboard: {
				FlurryAgent.logEvent("Statistics add to dashboard");
				dashboard.addMetric((Dashboard.DashboardEntry) longClickedView.getTag());
				refreshPager(true);
				// Moves to the dashboard so the newly added metric is visible.
				pager.setCurrentItem(0);
				break;
			}
			default: {
				break;
			}
		}
		
		return true;
	}
	
	public void onContextMenuClosed(android.view.Menu menu) {
		longClickedView = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = mnuController.onCreateOptionsMenu(menu, MenuController.MENU_GLOBAL);
		// The menu may be created after loads have started; this shows the progress indicator for
		// loads still pending.
		if (taskList.size() > 0) {
			mnuController.showRefreshProgress(true);
		}
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean res = true;
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; go home
			Intent intent = new Intent(this, Apps.class);
			// CLEAR_TOP returns to an existing Apps instance and removes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.mnuRefresh) {
			// reload statistics without cache
			FlurryAgent.logEvent("ActionBarItem refresh");
			// Uncached mode makes every rebuilt page request fresh data.
			refreshPager(false);
		}
		else {
			res = mnuController.onOptionsItemSelected(item, this);
		}
		return res;
	}
	
	public void onClick(View v) {
		Intent intent = new Intent(this, Statistic.class);
		// The "apikey" key matches EXTRA_APIKEY, which the Statistic screen receives along with
		// the metric.
		intent.putExtra("metric", ((MetricView) v).getMetric());
		intent.putExtra("apikey", apiKey);		
		Statistics.this.startActivity(intent);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes eventSummary directly, because the list adapter was built on that
		// array.
		JSONObject eventItem = eventSummary.optJSONObject(position);
		String eventName = eventItem.optString("@eventName");
		Metric metric = Metric.createEventMetric(eventName, apiKey, "LastWeek");
		Intent intent = new Intent(this, Statistic.class);
		intent.putExtra("apikey", apiKey);
		intent.putExtra("metric", metric);	
		startActivity(intent);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the request service whenever the activity leaves the foreground.
		stopService(new Intent(this, FlurryRequestService.class));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_APIKEY, apiKey);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		((AppController)App.getApp()).destroyAd(this);
		super.onDestroy();
	}
	
	
	private void showInfoDialog() {
		// The flag is stored before showing, so the dialog counts as seen however it is closed.
		new Storage().store(PREFS_INFODIALOG, "1");
		final Dialog dialog = new Dialog(Statistics.this, R.style.customDialog);
		dialog.setContentView(R.layout.dialog_statistics);
		Button acceptButton = (Button) dialog.findViewById(R.id.button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	private void refreshPager(boolean cached) {
		// true reuses cached responses; false forces fresh requests. The flag applies to every
		// page built afterwards.
		pagerAdapter.setCached(cached);
		pagerAdapter.notifyDataSetChanged();
	}
	
	private View createDashboardPage(boolean cached) {
		
		ArrayList<Dashboard.DashboardEntry> entries = dashboard.getMetrics();
		// An empty dashboard gets a placeholder page; no request starts and taskList is left
		// unchanged.
		if (entries.size() == 0) {
			View empty = inflater.inflate(R.layout.empty, null);
			TextView textView = (TextView) empty.findViewById(android.R.id.text1);
			textView.setText(R.string.noStatisticsInDashboard);
			empty.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return empty;
		}
		else {
			View view = inflater.inflate(R.layout.statistics_linearlayout, null);
			LinearLayout llWrapper = (LinearLayout) view.findViewById(R.id.llWrapper);
			for (Dashboard.DashboardEntry entry: entries) {
				MetricView metricView = null;
				try {
					// metric views take their constructor arguments as a single Object[]
					Object[] params = new Object[] {this, entry.metric, entry.chartType, entry.parameteIndex};
					// The view class is loaded by the name stored in the entry. params is wrapped
					// in an outer array because newInstance is varargs; otherwise its four
					// elements would be spread into four arguments instead of one Object[].
					metricView = (MetricView) Class.forName(entry.className)
							.getDeclaredConstructor(Object[].class)
							.newInstance(new Object[]{params}); 
				} catch (Exception e) {
					// An entry whose view cannot be made is left out.
					Globals.error(e);
					// The failed entry is skipped and not added to taskList, so it cannot block
					// the loading count.
					continue;
				}
				// The tag carries the entry, so remove and add from the context menu act on the
				// exact dashboard entry.
				metricView.setTag(entry);
				metricView.setMetricCharacteristic(characteristic);
				metricView.setOnClickListener(this);
				metricView.setOnLongClickListener(this);
				llWrapper.addView(metricView);
				registerForContextMenu(metricView);
				// Registered before the request starts, so the finish callback always finds the
				// key to remove.
				taskList.add(metricView.toString());
				metricView.setOnFinishLoadingListener(onFinishListener);
				Intent requestIntent = new Intent(App.getApp().getApplicationContext(), FlurryRequestService.class);
				requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_NORMAL);
				requestIntent.putExtra("url", entry.metric.getRequestUrl());
				requestIntent.putExtra("cached", cached);
				// The Messenger delivers the service's reply to this view's own handler, which
				// later reports completion through onFinishListener.
				requestIntent.putExtra("messenger", new Messenger(metricView.getResponseHandler()));
				startService(requestIntent);
			}
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return view;
		}
		
	}
	
	
	private View createStatisticsPage(boolean cached) {

		View view = inflater.inflate(R.layout.statistics_linearlayout, null);
		LinearLayout llWrapper = (LinearLayout) view.findViewById(R.id.llWrapper);
		
		for (Metric metric: statisticMetrics) {
			// The same chart type is stored in the tag, so adding the metric to the dashboard
			// recreates the same kind of view.
			String chartType = "lc";
			MetricView metricView = new StatisticMetricView(this, metric, chartType);
			// Storing the class name lets createDashboardPage rebuild this view by reflection.
			metricView.setTag(new Dashboard.DashboardEntry(
				metric, StatisticMetricView.class.getName(), chartType));
			metricView.setMetricCharacteristic(characteristic);
			metricView.setOnClickListener(this);
			metricView.setOnLongClickListener(this);
			llWrapper.addView(metricView);
			registerForContextMenu(metricView);
			taskList.add(metricView.toString());
			metricView.setOnFinishLoadingListener(onFinishListener);
			Intent requestIntent = new Intent(Statistics.this, FlurryRequestService.class);
			requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_NORMAL);
			requestIntent.putExtra("url", metric.getRequestUrl());
			requestIntent.putExtra("cached", cached);
			requestIntent.putExtra("messenger", new Messenger(metricView.getResponseHandler()));
			startService(requestIntent);
		}
		
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return view;
		
	}
	
	
	/**
	 * listSelection is a saved row index, or null when there is no position to restore.
	 */
	private View createEventsPage(boolean cached, final Integer listSelection) {
	
		final ExtendedListView extendedlist = (ExtendedListView) inflater.inflate(R.layout.statistics_listview, null);
		extendedlist.getListView().setOnItemClickListener(this);
		extendedlist.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// The list itself is the load key, since there is one request for the whole page.
		taskList.add(extendedlist.toString());
		Intent requestIntent = new Intent(this, FlurryRequestService.class);
		requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_NORMAL);
		requestIntent.putExtra("url", Metric.createEventSummaryMetric(apiKey, "LastWeek").getRequestUrl());
		requestIntent.putExtra("cached", cached);
		requestIntent.putExtra("messenger", new Messenger(new Handler() {
			public void handleMessage(Message msg) {
				try {
					FlurryParser parser = new FlurryParser();
					// msg.obj is the response body string and is null when the request failed;
					// that case ends in the NullPointerException catch below.
					JSONObject body = parser.parse((String) msg.obj);
					JSONArray json = body.optJSONArray("event");
					if (json != null) {
						// Rows are sorted by the string value of "@eventName" before being shown.
						eventSummary = JSONUtils.sortArray(json, "@eventName", new JSONUtils.JSONSorter() {
							public boolean onSort(Object current, Object next) {
								return String.valueOf(current).compareTo(String.valueOf(next)) >= 0;
							}
						});
					} else {
						// A response without an "event" array gives an empty list rather than a
						// null array, so onItemClick and the adapter still have an array.
						eventSummary = new JSONArray();
					}
				    String[] from = new String[] {"@eventName"};
					int[] to = new int[] { R.id.tvEventName };
					JSONAdapter adapter = new JSONAdapter(Statistics.this, eventSummary, R.layout.listitem_event, from, to);		
					adapter.addValueTransformer(new JSONAdapter.ValueTransfomer() {
						// value[0] and value[1] are the "@totalCount" and "@totalSessions" fields,
						// in the order of the key array below.
						public void transform(View view, Object... value) {
							TextView tv = (TextView) view.findViewById(R.id.tvCountAndSessions);
							tv.setText(String.format(res.getString(R.string.xCountsInYSessionsInLastWeek),
								value[0], value[1]));
						}
					}, new String[] {"@totalCount", "@totalSessions"});
					extendedlist.setListAdapter(adapter);
				} catch (JSONException e) {
					Globals.error(e);
				} catch (FlurryParser.FlurryException e) {
					Globals.error(e);
				} catch (NullPointerException e) {
					// A failed request is answered without a response.
					Globals.error(e);
				}
				finally {
					// Runs on success and on every caught failure, so the events load always
					// leaves taskList and the progress indicator can hide.
					onFinishListener.onFinishLoading(extendedlist.toString());
					// Posted so the selection applies after the new adapter has laid out its rows.
					extendedlist.post(new Runnable() {
						public void run() {
							if (listSelection != null) {
								extendedlist.getListView().setSelection(listSelection); 	
							}
						}
					});
				}
			}
		}));
		startService(requestIntent);
		
		return extendedlist;
	}
	
	
	public class InfoDialog extends AlertDialog {
		protected InfoDialog(Context context) {
			super(context, R.style.customDialog);
		}		
	}
	
	class OnIndicatorClickListener implements ViewPagerTextIndicator.OnClickListener {
		public void onNextClicked(View v) {
			pager.setCurrentItem(
				Math.min(pagerAdapter.getCount()-1, indicator.getCurrentPosition() + 1));
		}
		public void onPreviousClicked(View v) {
			// Clamps at the first page, so a previous click on page 0 stays on 0.
			pager.setCurrentItem(Math.max(0, indicator.getCurrentPosition() - 1));
		}
		public void onCurrentClicked(View v) { }
		
	}
	
	
	private class StatisticsPagerAdapter extends CircaPagerAdapter implements ViewPagerTextIndicator.PageInfoProvider {
		
		/**
		 * Array order sets page positions, and each name is also a string resource name used for
		 * the title.
		 */
		private String[] pages = {"dashboard", "statistics", "events"};
		private boolean cached = false;
		
		/**
		 * Maps a page index to its restore point: a pixel scrollY for pages 0 and 1, a list row
		 * for page 2.
		 */
		private HashMap<Integer, Integer> scrollOffsets;
		
		public StatisticsPagerAdapter(boolean cached) {
			this.cached = cached;
			scrollOffsets = new HashMap<Integer, Integer>();
		}
		
		public int getCount() {
			return pages.length;
		}
		
		public Object instantiateItem(View collection, final int pos) {
			
			View view = null;
			
			if (pos == 0) {
				view = createDashboardPage(cached);
			}
			else if (pos == 1) {
				view = createStatisticsPage(cached);
			}
			else if (pos == 2) {
				// Page 2 gets its saved row index, or null, passed straight to createEventsPage.
				view = createEventsPage(cached, scrollOffsets.get(2));
			}
			
			pager.addView(view);
			// Pixel offsets apply only to pages 0 and 1, posted so scrollTo runs after the page
			// has been laid out.
			if (view != null && pos < 2 && scrollOffsets.containsKey(pos)) {
				final View view1 = view;
				view.post(new Runnable() {
					public void run() {
						view1.scrollTo(0, scrollOffsets.get(pos));
					}
				});
			}
			return view;
		}
	
		public String getTitle(int pos) {
			// Resolves the page name to a string resource id at runtime, e.g. "events" gives
			// R.string.events.
			return res.getString(res.getIdentifier(pages[pos], "string", App.getApp().getPackageName()));
		}

		public void setCached(boolean cached) {
			this.cached = cached;
		}
	
		public void setScrollPosition(int page, int offset) {
			scrollOffsets.put(page, offset);
		}

		public void notifyDataSetChanged() {
			// Clears load keys of the old views before the rebuild, since their finish callbacks
			// may never come; the rebuilt pages add new keys.
			taskList.clear();
			mnuController.showRefreshProgress(true);
			super.notifyDataSetChanged();
		}
		
	}
	
}
