/*
 * Checks the options menu items and the ad banner on the Apps, Statistics and Statistic screens.
 * Each test starts with a new Host and a fixed access code. tearDown sets the ad-removal product
 * back to unpurchased through BillingController's static call, so a purchase set in one test does
 * not reach the next. ad() looks for the banner among the direct children of the content view and
 * returns null when there is none.
 */
package de.calrirel.circa.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import de.calrirel.circa.Host;
import de.calrirel.circa.R;
import de.calrirel.circa.activities.APIAccessCode;
import de.calrirel.circa.activities.Apps;
import de.calrirel.circa.activities.Statistic;
import de.calrirel.circa.activities.Statistics;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.models.flurryapi.Metric;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndAdsTest {
	/**
	 * Used as the id of the menu item clicked in the purchase test.
	 */
	private static final int PURCHASE = 1435;

	@Before
	public void setUp() throws Exception {
		new Host();
		FlurryAPI.ACCESS_CODE = "STUBACCESSCODE2012";
	}

	@After
	public void tearDown() {
		BillingController.setPurchased(AppController.PRODUCT_REMOVEAD, false);
	}

	private static AdView ad(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AdView) {
				return (AdView) content.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void settingsOpensTheAccessCodeScreenAndFeedbackAMailWithTechInfo() {
		Apps activity = Robolectric.buildActivity(Apps.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.mnuSettings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(APIAccessCode.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.hasExtra(APIAccessCode.EXTRA_SETTINGS));

		shadowOf(activity).clickMenuItem(R.id.mnuFeedback);
		// The started intent carries the mail as its EXTRA_INTENT, so the send intent is read from
		// there.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body must contain the application's UID and a model line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UID: " + ((AppController) activity.getApplication()).getUUID()));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: "));
	}

	@Test
	public void removeAdsAsksForThePurchaseWhichStaysUnpaid() {
		ActivityController<Apps> controller = Robolectric.buildActivity(Apps.class).setup();
		Apps activity = controller.get();
		// The log is cleared after setup, so entry 0 is the first BillingController message caused
		// by the click.
		ShadowLog.clear();
		shadowOf(activity).clickMenuItem(PURCHASE);
		assertTrue(ShadowLog.getLogsForTag("BillingController").get(0).msg.contains(AppController.PRODUCT_REMOVEAD));
		// The purchase is requested and logged but not paid, so the banner stays.
		assertFalse(BillingController.isPurchased(activity, AppController.PRODUCT_REMOVEAD));
		assertNotNull(ad(activity));
		// Destroying the activity removes the banner from the content view.
		controller.destroy();
		assertNull(ad(activity));
	}

	@Test
	public void theBannerShowsOnTheThreeScreensUnlessTheAdsAreRemoved() {
		Intent statistics = new Intent().putExtra(Statistics.EXTRA_APIKEY, "WEATHERDIARYKEY");
		// The Statistic intent copies the key extra and adds the metric to show.
		Intent statistic = new Intent(statistics).putExtra(Statistic.EXTRA_METRIC,
				Metric.createAppMetric("Sessions", "WEATHERDIARYKEY", "LastWeek"));
		Activity[] screens = { Robolectric.buildActivity(Apps.class).setup().get(),
				Robolectric.buildActivity(Statistics.class, statistics).setup().get(),
				Robolectric.buildActivity(Statistic.class, statistic).setup().get() };
		for (Activity screen : screens) {
			assertEquals(View.VISIBLE, ad(screen).getVisibility());
			assertEquals("Ad", ad(screen).getText().toString());
		}

		BillingController.setPurchased(AppController.PRODUCT_REMOVEAD, true);
		// New screens are built after the purchase flag is set, and none of them has a banner.
		screens = new Activity[] { Robolectric.buildActivity(Apps.class).setup().get(),
				Robolectric.buildActivity(Statistics.class, statistics).setup().get(),
				Robolectric.buildActivity(Statistic.class, statistic).setup().get() };
		for (Activity screen : screens) {
			assertNull(ad(screen));
		}
	}
}
