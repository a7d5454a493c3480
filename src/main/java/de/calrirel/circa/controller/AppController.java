package de.calrirel.circa.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdView;

import de.calrirel.circa.R;
import de.calrirel.circa.activities.APIAccessCode;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.fundament.App;
import de.calrirel.fundament.addon.Storage;

import java.util.HashMap;

import net.robotmedia.billing.BillingController;

/**
 * The application: sets the analytics key and the stored access code at start-up, and keeps the
 * screens' background and ad banners.
 */
public class AppController extends App
{
	/** The product that removes the ads. */
	public static final String PRODUCT_REMOVEAD = "com.example.circa.removead";

	/**
	 * Decoded once and shared by every drawable that getNoiseBitmap returns.
	 */
	private Bitmap noise;
	/**
	 * An activity stays in here until destroyAd is called for it.
	 */
	private HashMap<Activity, AdView> ads = new HashMap<Activity, AdView>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		setFlurryId(getString(R.string.flurryId));
		// APIAccessCode forwards to the app list when a stored access code was loaded here
		FlurryAPI.ACCESS_CODE = new Storage().receive(APIAccessCode.PREFS_APIACCESSCODE);
	}

	/** @return The screens' background, the noise image tiled */
	public BitmapDrawable getNoiseBitmap()
	{
		if(noise == null)
		{
			noise = BitmapFactory.decodeResource(getResources(), R.drawable.bg_noise);
		}
		// A new drawable on each call, so each screen gets its own while the bitmap is shared.
		BitmapDrawable drawable = new BitmapDrawable(getResources(), noise);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	/** Shows an ad banner at the bottom of the activity's screen unless the ads were removed by purchase. */
	public void showAd(Activity activity)
	{
		// At most one banner per activity; a second call for the same activity adds nothing.
		if(!BillingController.isPurchased(activity, PRODUCT_REMOVEAD) && !ads.containsKey(activity))
		{
			AdView ad = new AdView(activity);
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Added last to the content FrameLayout, so the banner is drawn over the bottom of the
			// layout.
			content.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			ads.put(activity, ad);
		}
	}

	/** Takes the activity's ad banner away again. */
	public void destroyAd(Activity activity)
	{
		// Does nothing for an activity that has no banner.
		AdView ad = ads.remove(activity);
		if(ad != null)
		{
			((ViewGroup) ad.getParent()).removeView(ad);
		}
	}

	/** Asks the billing service for the purchase of product. */
	public void startPurchasing(Activity activity, String product)
	{
		BillingController.requestPurchase(activity, product);
	}
}
