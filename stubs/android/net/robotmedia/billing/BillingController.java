/*
 * Stand-in for robotmedia's billing library, which no registry serves: there is no store here, so
 * every product stays unpaid. Only a test's own call to setPurchased marks one purchased.
 */
package net.robotmedia.billing;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class BillingController {
	private static final String TAG = "BillingController";
	private static final Set<String> purchased = new HashSet<String>();

	public static boolean isPurchased(Context context, String itemId) {
		return purchased.contains(itemId);
	}

	/** Takes the request; without a store it is never paid. */
	public static void requestPurchase(Context context, String itemId) {
		Log.i(TAG, "purchase requested, stays unpaid: " + itemId);
	}

	/** For tests only. */
	public static void setPurchased(String itemId, boolean isPurchased) {
		if (isPurchased) {
			purchased.add(itemId);
		} else {
			purchased.remove(itemId);
		}
	}
}
