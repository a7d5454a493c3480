/*
 * Lists the Flurry applications of the account and opens Statistics for the tapped one. On each
 * onResume, and on each tap of the refresh menu item, refreshList clears the list, shows the menu
 * spinner and asks FlurryRequestService for the application list through a Messenger. The reply
 * comes back to parseResponse on the UI thread. parseResponse either builds a JSONAdapter sorted
 * by creation date, whose rows get a platform icon and a reformatted date, or puts the list into
 * its error state. The ad shown in onCreate is destroyed in onDestroy.
 */
package de.calrirel.circa.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import de.calrirel.circa.R;
import de.calrirel.circa.adapter.JSONAdapter;
import de.calrirel.circa.controller.AppController;
import de.calrirel.circa.controller.JSONUtils;
import de.calrirel.circa.controller.MenuController;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.FlurryRequestService;
import de.calrirel.circa.views.ExtendedListView;
import de.calrirel.fundament.App;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.service.PriorityIntentService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Apps extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_RESPONSE = "response";

    private ExtendedListView listView;
    private HashMap<String, Integer> osIcons;
    private MenuController mnuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = this.getLayoutInflater().inflate(R.layout.apps, null);
        contentView.setBackgroundDrawable(((AppController) App.getApp()).getNoiseBitmap());
        this.setContentView(contentView);
        this.getSupportActionBar().setHomeButtonEnabled(false);

        this.osIcons = new HashMap<>();
        this.osIcons.put("Android", R.drawable.icn_android);
        this.osIcons.put("iPhone", R.drawable.icn_ios);
        this.osIcons.put("BlackberrySDK", R.drawable.icn_blackberry);
        this.osIcons.put("WindowsPhone", R.drawable.icn_windowsphone);
        this.osIcons.put("JavaMESDK", R.drawable.icn_java);
        this.osIcons.put("iPad", R.drawable.icn_ios);

        this.listView = (ExtendedListView) this.findViewById(R.id.extendedListView);
        ImageView ivShadow = new ImageView(this);
        ivShadow.setBackgroundResource(R.drawable.bg_list_shadow);
        ivShadow.setScaleType(ImageView.ScaleType.FIT_XY);
        // The shadow footer is added once here, so it stays in place across every adapter
        // replacement in refreshList; it is not selectable, so a tap on it is no row click.
        this.listView.getListView().addFooterView(ivShadow, null, false);
        this.listView.getListView().setOnItemClickListener(this);

        this.mnuController = new MenuController(this);

        ((AppController) App.getApp()).showAd(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, App.getApp().getFlurryId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume asks with cached set to true, while the refresh menu item passes false, so only
        // an explicit refresh sends the uncached flag to the service.
        this.refreshList(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item rows are JSONObjects that carry "@apiKey".
        String apiKey = ((JSONObject) this.listView.getListView().getAdapter().getItem(position)).optString("@apiKey");
        // The row's key travels as the "apikey" extra; a row without "@apiKey" gives an empty
        // string, because optString falls back to that.
        this.startActivity(new Intent(this, Statistics.class).putExtra("apikey", apiKey));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = mnuController.onCreateOptionsMenu(menu, MenuController.MENU_GLOBAL);
        // The menu can be made before or after the response of the refresh from onResume, so the
        // spinner shows only while the list is still loading.
        this.mnuController.showRefreshProgress(this.listView.getLoadingView().getVisibility() == View.VISIBLE);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuRefresh) {
            FlurryAgent.logEvent("ActionBarItem refresh");
            // A manual refresh calls refreshList with false and consumes the item; every other
            // item goes to the menu controller.
            this.refreshList(false); return true;
        }
        return mnuController.onOptionsItemSelected(item, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        ((AppController) App.getApp()).destroyAd(this);
        super.onDestroy();
    }

    private void refreshList(boolean cached) {

        // The spinner is turned on and the adapter removed before the request, so old rows are not
        // shown while the new answer loads. parseResponse turns the spinner off after success and
        // after either caught failure.
        this.mnuController.showRefreshProgress(true);
        this.listView.setListAdapter(null);

        Intent i = new Intent(this, FlurryRequestService.class);
        i.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_HIGH);
        i.putExtra("url", Metric.createInfoMetric("getAllApplications", null).getRequestUrl());
        i.putExtra("cached", cached);
        // The Handler is created on the UI thread, so the reply message, whose obj holds the
        // response text, is handled there.
        i.putExtra("messenger", new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                parseResponse((String) msg.obj);
            }
        }));
        this.startService(i);

    }

    // parse flurry response and create list
    private void parseResponse(String response) {
        try {

            FlurryParser flurry = new FlurryParser();
            JSONObject json = flurry.parse(response);

            JSONArray appsArray;

            // The answer holds "application" either as an array or, for a single app, as one
            // object. The single object is wrapped in a one-element array, so the adapter always
            // receives an array; one app thus yields a list of one row.
            if (JSONUtils.hasArray(json, "application")) {
                appsArray = json.optJSONArray("application");
            } else {
                appsArray = new JSONArray().put(json.optJSONObject("application"));
            }

            // Each row binds "@name" to the title view; the icon and the date are filled in by the
            // transformer below.
            JSONAdapter adapter = new JSONAdapter(Apps.this, appsArray, R.layout.listitem_app,
                new String[]{"@name"}, new int[]{R.id.tvAppTitel});
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            adapter.sort("@createdDate", new JSONUtils.JSONSorter() {
                @Override
                public boolean onSort(Object objectA, Object objectB) {
                    // The callback answers true only when A's date is after B's, for example
                    // "2013-02-01" against "2012-11-30". Equal dates, or a date that fails to
                    // parse, answer false.
                    boolean result = false;
                    try {
                        Date dateA = format.parse((String) objectA);
                        Date dateB = format.parse((String) objectB);
                        if (dateA.compareTo(dateB) > 0) {
                            result = true;
                        }
                    } catch (ParseException e) {
                        Globals.error(e);
                    }
                    return result;
                }
            });
            adapter.addValueTransformer(new JSONAdapter.ValueTransfomer() {

                @Override
                public void transform(View convertView, Object... value) {

                    // set different platform icon
                    String platform = ((String) value[0]);
                    // A listed platform gets its icon; any other platform has its background
                    // cleared, so a reused row does not keep the icon of the app it showed before.
                    if (osIcons.containsKey(platform)) {
                        ((ImageView) convertView.findViewById(R.id.ivIcon)).setBackgroundResource(osIcons.get(platform));
                    } else {
                        ((ImageView) convertView.findViewById(R.id.ivIcon)).setBackgroundDrawable(null);
                    }

                    // reformat creationdate
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyy-MM-dd");
                    // The source date is read as year-month-day and shown as day.month.year in the
                    // default locale, so "2012-03-15" becomes "15.03.2012".
                    SimpleDateFormat sdfDest = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    Date date = null;

                    try {
                        date = sdfSource.parse((String) value[1]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    ((TextView) convertView.findViewById(R.id.tvDate)).setText(sdfDest.format(date));

                }

            }, new String[]{"@platform", "@createdDate"});

            // The adapter is set only after the sort and the transformer are in place.
            Apps.this.listView.setListAdapter(adapter);

        } catch (FlurryParser.FlurryException e) {
            Globals.error(e);
            App.getApp().toastLong(e.getMessage());
            // A Flurry error shows its own message both as a toast and inside the list.
            Apps.this.listView.setErrorMessage(e.getMessage());
            // The error state makes the list show the error message set just before.
            Apps.this.listView.setState(ExtendedListView.STATE_ERROR);
        }catch (Exception e) {
            // Any other exception shows the generic not-reachable text in the list, without a
            // toast.
            Globals.error(e);
            Apps.this.listView.setErrorMessage(getString(R.string.flurryNotReachable));
            Apps.this.listView.setState(ExtendedListView.STATE_ERROR);
        }

        // This runs after success and after either caught failure, which matches the spinner
        // turned on in refreshList.
        this.mnuController.showRefreshProgress(false);

    }

}
