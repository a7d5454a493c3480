/*
 * Runs one Google Chart request per intent. It reads the chart parameter string and the caller's
 * Messenger from the extras, asks CommunicationManager for the chart, and replies with a single
 * Message whose obj holds the result, or null when the request threw.
 */
package de.calrirel.circa.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.calrirel.circa.controller.CommunicationManager;
import de.calrirel.fundament.Globals;
import de.calrirel.fundament.service.PriorityIntentService;

import java.io.IOException;
import java.net.MalformedURLException;

public class GoogleChartRequestService extends PriorityIntentService {
  public static final String EXTRA_PARAMS = "params";
  public static final String EXTRA_MESSENGER = "messenger";
  public static final String EXTRA_RESPONSE = "response";
  
  public GoogleChartRequestService() {
    super("RequestService");
  }

  @Override
  protected void onHandleIntent(Intent i) {
    Bundle extras = i.getExtras();
    Messenger m = extras.getParcelable(EXTRA_MESSENGER);
    Message msg = Message.obtain();
    try {
      // msg.obj carries whatever callGoogleChart returns, and null when the request failed;
      // MetricView casts it to Bitmap.
      msg.obj = CommunicationManager.callGoogleChart(extras.getString(EXTRA_PARAMS));
    } catch (MalformedURLException e) {
      Globals.error(e);
    } catch (IOException e) {
      Globals.error(e);
    }
    // The reply goes out even after a failed request, so the waiting handler still hears back; a
    // RemoteException is only logged.
    try {
      m.send(msg);
    } catch (RemoteException e) {
      Globals.error(e);
    }
  }
}
