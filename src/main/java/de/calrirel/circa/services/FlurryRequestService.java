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

/**
 * An <code>IntentService</code> which is called without a specific parameter
 * collection.
 * 
 */
public class FlurryRequestService extends PriorityIntentService {
  /**
   * Key under which callers put the Flurry request URL; the service reads it with getString.
   */
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_MESSENGER = "messenger";
  public static final String EXTRA_CACHED = "cached";
  public static final String EXTRA_RESPONSE = "response";
  
  public FlurryRequestService() {
    super("RequestService");
  }

  @Override
  protected void onHandleIntent(Intent i) {
    Bundle extras = i.getExtras();
    // The caller must supply a Messenger; the single reply goes back through it with the response
    // string in msg.obj, which is null when the request failed.
    Messenger m = extras.getParcelable(EXTRA_MESSENGER);
    String response = null;
    try {
      // EXTRA_CACHED is read with getBoolean, so when the extra is absent it counts as false.
      response = CommunicationManager.callFlurry(extras.getString(EXTRA_URL), extras.getBoolean(EXTRA_CACHED));
    } catch (MalformedURLException e) {
      Globals.error(e);
    } catch (IOException e) {
      Globals.error(e);
    }
    try {
      Message msg = Message.obtain();
      msg.obj = response;
      m.send(msg);
    } catch (RemoteException e) {
      Globals.error(e);
    }
  }
}
