/*
 * Shows one analytics metric as swipeable chart pages, and lets the user switch the reporting
 * period, mail the visible chart as an image, or pin a chart to the dashboard. onCreate reads the
 * metric and api key, then refreshMetric builds a fresh MultiplePagerAdapter holding the
 * chart-type pages and asks FlurryRequestService for the metric data. When the reply lists
 * parameters, a second adapter of parameter pages is appended after a delay. Each page in both
 * adapters fetches its own data through the same service, answered on the page's own handler.
 * Context menus open from taps on pages and the period button, and from long presses on pages; the
 * context menu callbacks share longClickedView between menu creation and item selection.
 */
package de.calrirel.circa.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import de.calrirel.circa.R;
import de.calrirel.circa.adapter.CircaPagerAdapter;
import de.calrirel.circa.adapter.MultiplePagerAdapter;
import de.calrirel.circa.controller.AppController;
import de.calrirel.circa.controller.Dashboard;
import de.calrirel.circa.controller.Dashboard.DashboardEntry;
import de.calrirel.circa.controller.ExtendedCharacteristic;
import de.calrirel.circa.controller.JSONUtils;
import de.calrirel.circa.controller.MenuController;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.FlurryRequestService;
import de.calrirel.circa.views.EventMetricView;
import de.calrirel.circa.views.MetricView;
import de.calrirel.circa.views.ParameterMetricView;
import de.calrirel.circa.views.StatisticMetricView;
import de.calrirel.circa.views.ViewPagerBubbleIndicator;
import de.calrirel.fundament.App;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.addon.Storage;
import de.calrirel.fundament.service.PriorityIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows a metric.
 */
public class Statistic extends SherlockFragmentActivity implements OnClickListener, OnLongClickListener {

	/**
	 * Bundle keys shared by the launching intent and the saved instance state, so onCreate reads
	 * both with the same code.
	 */
	public static final String EXTRA_APIKEY = "apikey";
	public static final String EXTRA_METRIC = "metric";
	/**
	 * Storage key whose presence marks the info dialog as already shown.
	 */
	private static final String PREFS_INFODIALOG = "infoDialogStatistic";

	// metric
	private Metric metric;
	private String apiKey;
	/**
	 * One instance handed to every page view built by both sub adapters.
	 */
	private ExtendedCharacteristic characteristic;

	// view
	private ViewPager pager;
	private ViewPagerBubbleIndicator indicator;
	private ImageButton ibPeriods;
	private ImageButton ibMail;

	/**
	 * Replaced by a new adapter on each refreshMetric call; the mail button reads whichever one is
	 * current.
	 */
	private MultiplePagerAdapter pagerAdapter;
	/**
	 * Set when a context menu is built for a chart page and read by the add-to-dashboard item, so
	 * that item acts on the page the menu was opened for.
	 */
	private MetricView longClickedView;

	/**
	 * Kept for the options menu; the context menus use a fresh MenuController each time.
	 */
	private MenuController mnuController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fullscreen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Title removal and fullscreen are set up before setContentView, since window features can
		// only be requested before content is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// content view and background
		View cv = getLayoutInflater().inflate(R.layout.statistic, null);
		cv.setBackgroundDrawable(((AppController) getApplicationContext()).getNoiseBitmap());
		setContentView(cv);

		// hide actionbar below API 14
		if (Build.VERSION.SDK_INT < 14) {
			getSupportActionBar().hide();
		}

		mnuController = new MenuController(this);

		// On a fresh launch the intent carries the key and its extras win; on recreation the
		// saved bundle is used, which holds the api key and the metric with its chosen period.
		Bundle extras = savedInstanceState;
		Intent intent = getIntent();
		if (savedInstanceState == null && intent.hasExtra(EXTRA_APIKEY)) {
			extras = intent.getExtras();
		}

		// The metric also carries the period picked from the period menu, so a recreated screen
		// keeps that period.
		metric = extras.getParcelable(EXTRA_METRIC);
		apiKey = extras.getString(EXTRA_APIKEY);

		characteristic = new ExtendedCharacteristic(this);

		indicator = (ViewPagerBubbleIndicator) findViewById(R.id.viewPagerIndicator);
		pager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps two pages on each side alive, so the at most three chart-type pages are not
		// rebuilt, and their requests not restarted, while swiping among them.
		pager.setOffscreenPageLimit(2);
		// The indicator listens to page changes so its highlighted bubble follows swipes.
		pager.setOnPageChangeListener(indicator);

		ibPeriods = (ImageButton) findViewById(R.id.ibTime);
		ibPeriods.setOnClickListener(this);
		// A tap on this button goes to onClick, which opens this context menu with the period
		// choices.
		registerForContextMenu(ibPeriods);

		ibMail = (ImageButton) findViewById(R.id.ibMail);
		ibMail.setOnClickListener(this);

		// refreshMetric uses pager and indicator, so it must run after they are looked up.
		refreshMetric();

		if (Metric.isEventMetric(metric)) {
			FlurryAgent.logEvent("EventMetric");
		} else {
			FlurryAgent.logEvent("StatisticMetric");
		}

		((AppController) App.getApp()).showAd(this);

	}


	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, App.getApp().getFlurryId());

		// The dialog appears on each start until something is stored under the key; showInfoDialog
		// stores it first.
		if (new Storage().receive(PREFS_INFODIALOG) == null) {
			showInfoDialog();
		}
	}


	@Override
	public void onClick(View v) {
		// Only the mail button shares the chart; any other view routed here, the period button or
		// a chart page, opens its context menu instead.
		if (v.getId() == R.id.ibMail) {

			FlurryAgent.logEvent("send chart via mail");
			// The active page is the adapter's primary item; the pager's children are not in page
			// order once pages have been rebuilt or swiped away.
			MetricView activeView = ((MetricView) pagerAdapter.getPrimaryItem());

			Bitmap b = activeView.getChartBitmap();
			// The chart is copied onto a bitmap 50 pixels larger in each dimension and drawn at
			// offset 25, leaving a 25 pixel white frame on every side; a 400 by 300 chart becomes
			// 450 by 350.
			Bitmap cb = Bitmap.createBitmap(b.getWidth() + 50, b.getHeight() + 50, b.getConfig());
			Canvas c = new Canvas(cb);
			c.drawColor(Color.WHITE);
			c.drawBitmap(b, 25, 25, null);

			try {
				// A fixed file name in the app's files directory means each share overwrites the
				// previous image, which the file URI below then points to.
				FileOutputStream out = openFileOutput("share.png", MODE_WORLD_READABLE);
				cb.compress(CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				// On a write failure the error is only logged, and the send intent is still built
				// for whatever file exists.
				Globals.error(e);
			}
			File chartFile = new File(getFilesDir(), "share.png");

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The rfc822 type steers the chooser toward mail apps.
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, activeView.getTitle());
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + chartFile.getAbsolutePath()));

			startActivity(Intent.createChooser(sendIntent, getString(R.string.shareStatistic)));
		} else {
			v.showContextMenu();
		}
	}


	@Override
	public boolean onLongClick(View v) {
		// A long press behaves like a tap on non-mail views; returning true consumes the event so
		// no click follows.
		v.showContextMenu();
		return true;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The period button gets the period menu; every other view registered for context menus
		// here is a chart page, so it is cast to MetricView and remembered for the dashboard item.
		switch (v.getId()) {
		case R.id.ibTime:
			(new MenuController(this)).onCreateContextMenu(menu, v, menuInfo, MenuController.MENU_PERIOD);
			break;

		default:
			longClickedView = (MetricView) v;

			menu.setHeaderTitle(longClickedView.getTitle());
			(new MenuController(this)).onCreateContextMenu(menu, v, menuInfo, MenuController.MENU_STATISTIC);
			break;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Stays true for handled items; false passes unknown items on to the framework.
		boolean matched = true;

		switch (item.getItemId()) {
		case R.id.mnuLastWeek:
			// Changing the period mutates the shared metric and rebuilds every page through
			// refreshMetric, which also puts the indicator back on the first page.
			metric.setPeriod("LastWeek");
			refreshMetric();
			break;
		case R.id.mnuLastMonth:
			metric.setPeriod("LastMonth");
			refreshMetric();
			break;
		case R.id.mnuLast6Months:
			metric.setPeriod("Last6Months");
			refreshMetric();
			break;
		case R.id.mnuLastYear:
			metric.setPeriod("LastYear");
			refreshMetric();
			break;

		case R.id.mnuAddToDashboard:
			FlurryAgent.logEvent("Statistic add to dashboard");
			(new Dashboard(this, apiKey)).addMetric((Dashboard.DashboardEntry) longClickedView.getTag());
			App.getApp().toastLong(R.string.chartAddedToDashboard);
			break;

		default:
			matched = false;
			break;
		}

		return matched;
	}


	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// Cleared so a page from an earlier menu is never used by a later add-to-dashboard
		// selection.
		longClickedView = null;
	}


	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		boolean r = mnuController.onCreateOptionsMenu(menu, MenuController.MENU_GLOBAL);
		// The global menu's refresh entry is dropped on this screen.
		menu.removeItem(R.id.mnuRefresh);
		return r;
	}


	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return mnuController.onOptionsItemSelected(item, this);
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The metric is read back from the same bundle in onCreate under EXTRA_METRIC.
		savedInstanceState.putString(EXTRA_APIKEY, apiKey);
		savedInstanceState.putParcelable(EXTRA_METRIC, metric);

		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onDestroy() {
		((AppController) App.getApp()).destroyAd(this);
		// The ad is released before the activity tears down.
		super.onDestroy();
	}


	private void showInfoDialog() {
		(new Storage()).store(PREFS_INFODIALOG, "1");

		final Dialog dialog = new Dialog(this, R.style.customDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		dialog.setContentView(R.layout.dialog_statistic);
		Button ok = (Button) dialog.findViewById(R.id.button);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Stretched to the full screen, matching the fullscreen flags set above.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.show();
	}


	private void refreshMetric() {
		// A new adapter every time, so the previous period's pages are dropped once it is set on
		// the pager.
		pagerAdapter = new MultiplePagerAdapter();
		// Captured for the delayed callback so it appends to the adapter this request belongs to.
		final MultiplePagerAdapter requestAdapter = pagerAdapter;

		pagerAdapter.addAdapter(new StatisticSubPagerAdapter(metric));
		pager.setAdapter(pagerAdapter);

		// The indicator counts only chart-type pages until parameter pages arrive.
		indicator.setItemCount(pagerAdapter.getCount());
		indicator.setCurrentItem(0);

		// refresh parameter metrics
		Intent requestIntent = new Intent(this, FlurryRequestService.class);
		// Same request as each page sends; this reply is used only to learn whether the metric has
		// parameters and how many.
		requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_HIGH);
		requestIntent.putExtra("url", metric.getRequestUrl());
		requestIntent.putExtra("cached", true);
		// The Handler is created on the calling UI thread, so handleMessage and postDelayed run
		// there and may touch views.
		requestIntent.putExtra("messenger", new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					FlurryParser parser = new FlurryParser();
					JSONObject ev = parser.parse((String) msg.obj);
					// Without a parameters entry no parameter pages are added.
					if (!ev.isNull("parameters")) {

						JSONObject params = ev.optJSONObject("parameters");

						final int parameterCount;
						// A key array yields one page per element, so three keys give three
						// parameter pages; a single non-array key counts as one.
						if (JSONUtils.hasArray(params, "key")) {
							parameterCount = params.optJSONArray("key").length();
						} else {
							parameterCount = 1;
						}

						// The parameter pages are appended two seconds later, after the statistic
						// pages have been set up; they go onto the adapter they were asked for, so
						// if refreshMetric has replaced it meanwhile, the shown one is left alone.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								requestAdapter.addAdapter(new ParameterSubPagerAdapter(metric, parameterCount));
								indicator.setItemCount(pagerAdapter.getCount());
								requestAdapter.notifyDataSetChanged();
							}
						}, 2000);
					}
				} catch (JSONException e) {
					// Parse failures and null replies both show the not-reachable toast; a
					// FlurryException shows its own message.
					Globals.error(e);
					App.getApp().toastLong(getString(R.string.flurryNotReachable));
				} catch (FlurryParser.FlurryException e) {
					Globals.error(e);
					App.getApp().toastLong(e.getMessage());
				} catch (NullPointerException e) {
					Globals.error(e);
					App.getApp().toastLong(getString(R.string.flurryNotReachable));
				}
			}
		}));
		startService(requestIntent);

		// Analytics record of which metric and period were shown.
		Map<String, String> rl = new HashMap<String, String>();
		rl.put("title", metric.getTitle());
		rl.put("days", String.valueOf(metric.getDays()));
		rl.put("period", metric.getPeriod());
		FlurryAgent.logEvent("metric to show", rl);
	}


	/*
	 * ------------------------ ViewPager stuff -------------------------------
	 */

	private class StatisticSubPagerAdapter extends CircaPagerAdapter {

		/**
		 * Chart type codes in page order; a page's position indexes this list.
		 */
		private ArrayList<String> chartTypeAtPos = new ArrayList<String>();
		private Metric metric;


		/**
		 * lc and bvg are always present; p is added third only for non-event metrics of under 15
		 * days.
		 */
		public StatisticSubPagerAdapter(Metric metric) {
			chartTypeAtPos.add("lc");
			chartTypeAtPos.add("bvg");
			this.metric = metric;

			if (Metric.isEventMetric(metric) || metric.getDays() >= 15) {
				// third chart type only for non-event metrics of less than 15 days
				return;
			} else {
				chartTypeAtPos.add("p");
			}
		}


		@Override
		public int getCount() {
			return chartTypeAtPos.size();
		}


		@Override
		public Object instantiateItem(View collection, int pos) {
			MetricView view;
			// For an event metric, positions past the chart types become parameter pages numbered
			// from zero; with two chart types, position 3 gives parameter index 1.
			if (Metric.isEventMetric(metric) && pos >= chartTypeAtPos.size()) {
				// parameter metrics
				int i = pos - chartTypeAtPos.size();
				view = new ParameterMetricView(Statistic.this, metric, "p", i);
				// This tag is the entry the add-to-dashboard item reads back from a long-pressed
				// page.
				view.setTag(new DashboardEntry(metric, ParameterMetricView.class.getName(),
						"p", i));
			} else if (Metric.isEventMetric(metric)) {
				// event metric
				view = new EventMetricView(Statistic.this, metric, chartTypeAtPos.get(pos));
				view.setTag(new DashboardEntry(metric, EventMetricView.class.getName(), chartTypeAtPos.get(pos)));
			} else {
				// statistic metric (not parameters)
				view = new StatisticMetricView(Statistic.this, metric, chartTypeAtPos.get(pos));
				view.setTag(new DashboardEntry(metric, StatisticMetricView.class.getName(), chartTypeAtPos.get(pos)));
			}

			view.setMetricCharacteristic(characteristic);
			view.setOnClickListener(Statistic.this);
			view.setOnLongClickListener(Statistic.this);
			// Registered so a tap or long press opens the statistic menu through the default
			// branch of onCreateContextMenu.
			registerForContextMenu(view);

			ViewGroup vg = (ViewGroup) collection;

			Intent requestIntent = new Intent(Statistic.this, FlurryRequestService.class);
			requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_HIGH);
			requestIntent.putExtra("url", metric.getRequestUrl());
			requestIntent.putExtra("cached", true);
			// Each page makes its own request and receives the data on its own response handler.
			requestIntent.putExtra("messenger", new Messenger(view.getResponseHandler()));
			startService(requestIntent);

			// The view is added to the pager's container and returned as the page's key object.
			vg.addView(view);
			return view;
		}


	}


	/**
	 * Appended by refreshMetric once the reply reports parameters, with one page per parameter.
	 */
	private class ParameterSubPagerAdapter extends CircaPagerAdapter {

		private Metric metric;
		private ArrayList<String> chartTypeAtPos;

		private int count;


		public ParameterSubPagerAdapter(Metric metric, int count) {
			this.metric = metric;

			this.count = count;
		}


		@Override
		public int getCount() {
			// count is the parameter count found in the reply, which is at least one.
			return count;
		}


		@Override
		public Object instantiateItem(View collection, int pos) {

			MetricView view;
			// pos is local to this adapter, so it is used directly as the parameter index,
			// starting at zero.
			view = new ParameterMetricView(Statistic.this, metric, "p", pos);
			view.setTag(new DashboardEntry(metric, ParameterMetricView.class.getName(),
					"p", pos));

			view.setMetricCharacteristic(characteristic);
			view.setOnClickListener(Statistic.this);
			view.setOnLongClickListener(Statistic.this);
			registerForContextMenu(view);

			ViewGroup vg = (ViewGroup) collection;

			Intent requestIntent = new Intent(Statistic.this, FlurryRequestService.class);
			requestIntent.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_HIGH);
			requestIntent.putExtra("url", metric.getRequestUrl());
			requestIntent.putExtra("cached", true);
			requestIntent.putExtra("messenger", new Messenger(view.getResponseHandler()));
			startService(requestIntent);

			vg.addView(view);
			return view;
		}

	}

}
