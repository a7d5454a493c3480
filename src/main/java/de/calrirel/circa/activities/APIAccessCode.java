/*
 * Collects a Flurry API access code and checks it by requesting the application list through
 * FlurryRequestService. If the answer parses, it stores the code and opens the Apps screen. A code
 * already held in FlurryAPI.ACCESS_CODE skips this screen unless the settings extra is present,
 * and onStart puts that code into the field. The start button is enabled only while the field
 * holds non-blank text, and it is disabled while a request is running; every failure path in
 * parseResponse enables it again. Flurry sessions are opened in onStart and closed in onStop.
 */
package de.calrirel.circa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.calrirel.circa.R;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.FlurryParser;
import de.calrirel.circa.models.flurryapi.Metric;
import de.calrirel.circa.services.FlurryRequestService;
import de.calrirel.fundament.App;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.addon.Storage;
import de.calrirel.fundament.service.PriorityIntentService;

import org.json.JSONException;

public class APIAccessCode extends Activity implements View.OnClickListener {

    /**
     * These are the preference key under which a verified code is stored, and the intent extra
     * that keeps this screen open when it is reached from settings.
     */
    public static final String PREFS_APIACCESSCODE = "api_access_code", EXTRA_SETTINGS = "settings";

    private EditText etKey;
    private Button btnStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apiaccesscode);
        
        // forward if API key specified (like startup)
        if ((FlurryAPI.ACCESS_CODE != null) && !getIntent().hasExtra(EXTRA_SETTINGS)) {
            startActivity(new Intent(this, Apps.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // finish does not end onCreate, so the views below are still set up before the
            // activity goes away.
            finish();
        }

        // flurry link
        TextView tv = (TextView) findViewById(R.id.tvLink);
        tv.setOnClickListener(this);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        etKey = (EditText) this.findViewById(R.id.edidtext); 

        etKey.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Trimming means input of only spaces leaves the button disabled. The listener
                // first fires only after btnStart is assigned below, for example when onStart
                // fills in a stored code.
                if (!etKey.getText().toString().trim().equals("")) {
                    btnStart.setEnabled(true);
                } else {
                    btnStart.setEnabled(false);
                }
            }

        });

        etKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });

        btnStart = (Button) this.findViewById(R.id.button);
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, App.getApp().getFlurryId());
        if (FlurryAPI.ACCESS_CODE != null) {
            etKey.setText(FlurryAPI.ACCESS_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // The button is disabled at once so repeated taps cannot start a second request;
                // parseResponse enables it again only on failure.
                v.setEnabled(false);

                // The trimmed code is set globally before the request URL is built, and it stays
                // set whatever the answer is.
                FlurryAPI.ACCESS_CODE = etKey.getText().toString().trim();

                // do request
                Intent i = new Intent(this, FlurryRequestService.class);
                i.putExtra(PriorityIntentService.EXTRA_PRIORITY, PriorityIntentService.EXTRA_PRIORITY_HIGH);
                i.putExtra("url", Metric.createInfoMetric("getAllApplications", "").getRequestUrl());
                i.putExtra("cached", false);
                // The Handler is created on the UI thread inside onClick, so the service's reply
                // is handled on that thread and parseResponse can touch views.
                i.putExtra("messenger", new Messenger(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        parseResponse((String) msg.obj);
                    }
                }));
                startService(i);

                break;
            case R.id.tvLink:
                FlurryAgent.logEvent("flurrylink clicked");
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    // parse flurry response and proceed
    private void parseResponse(String response) {
        try {
            FlurryParser flurry = new FlurryParser();
            flurry.parse(response);
            (new Storage()).store(PREFS_APIACCESSCODE, etKey.getText().toString().trim());
            startActivity(new Intent(this, Apps.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        } catch (JSONException e) {
            Globals.error(e);
            App.getApp().toastLong(R.string.flurryNotReachable);
            btnStart.setEnabled(true);

        } catch (NullPointerException e) {
            // A failed request is answered without a response.
            Globals.error(e);
            App.getApp().toastLong(R.string.flurryNotReachable);
            btnStart.setEnabled(true);

        } catch (FlurryParser.FlurryException e) {

            Globals.error(e);

            // Flurry error code 101 shows the localized wrong-code message; any other Flurry error
            // shows the message carried by the exception.
            if (e.code == 101) {
                App.getApp().toastLong(R.string.wrongAccessCode);

            } else {
                App.getApp().toastLong(e.getMessage());
            }

            btnStart.setEnabled(true);

        }

    }

}
