/*
 * Checks the access-code screen. A code is typed and the button pressed, and Host then runs the
 * services. A code that Flurry accepts is stored and opens the app list. A rejected code, or a
 * Flurry host that can't be reached, shows a toast and leaves the button enabled. The tests also
 * check that the button follows the text, and that a stored code skips the screen unless it is
 * opened for settings.
 */
package de.calrirel.circa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import de.calrirel.circa.Host;
import de.calrirel.circa.R;
import de.calrirel.circa.controller.CommunicationManager;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.fundament.App;
import de.calrirel.fundament.addon.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// A new Host for each test points the app at the local servers again and drops any caches
		// made for an earlier test's application.
		host = new Host();
	}

	private APIAccessCode enter(String code) throws Exception {
		APIAccessCode activity = Robolectric.buildActivity(APIAccessCode.class).setup().get();
		((EditText) activity.findViewById(R.id.edidtext)).setText(code);
		activity.findViewById(R.id.button).performClick();
		// The code is checked by a started service, so its result shows only once the services
		// have run.
		host.runServices();
		return activity;
	}

	@Test
	public void goodCodeIsStoredAndOpensTheAppList() throws Exception {
		APIAccessCode activity = enter("STUBACCESSCODE2012");
		assertEquals("STUBACCESSCODE2012", new Storage().receive(APIAccessCode.PREFS_APIACCESSCODE));
		assertEquals(Apps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongCodeShowsTheMessageAndEnablesStartAgain() throws Exception {
		APIAccessCode activity = enter("WRONG");
		assertEquals(activity.getString(R.string.wrongAccessCode), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.button).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unreachableFlurryShowsTheMessageAndEnablesStartAgain() throws Exception {
		// Set after Host has pointed the app at its server, so this closed port wins and the
		// request fails to connect.
		System.setProperty(CommunicationManager.PROPERTY_FLURRY_HOST, Host.unreachableUrl());
		APIAccessCode activity = enter("STUBACCESSCODE2012");
		assertEquals(activity.getString(R.string.flurryNotReachable), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.button).isEnabled());
	}

	@Test
	public void startIsEnabledOnlyForACodeThatIsNotBlank() {
		APIAccessCode activity = Robolectric.buildActivity(APIAccessCode.class).setup().get();
		Button start = (Button) activity.findViewById(R.id.button);
		EditText code = (EditText) activity.findViewById(R.id.edidtext);
		assertFalse(start.isEnabled());
		// Text of only spaces counts as blank; text with padding around letters does not.
		code.setText("   ");
		assertFalse(start.isEnabled());
		code.setText(" ABC ");
		assertTrue(start.isEnabled());
	}

	@Test
	public void storedCodeGoesStraightToTheAppListAfterARestart() {
		new Storage().store(APIAccessCode.PREFS_APIACCESSCODE, "STUBACCESSCODE2012");
		// Runs the application's start-up again, as on a restart, so it loads the stored code into
		// FlurryAPI.ACCESS_CODE.
		App.getApp().onCreate();
		assertEquals("STUBACCESSCODE2012", FlurryAPI.ACCESS_CODE);

		APIAccessCode activity = Robolectric.buildActivity(APIAccessCode.class).setup().get();
		// With a code loaded, the screen finishes at once and forwards to Apps.
		assertTrue(activity.isFinishing());
		assertEquals(Apps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With EXTRA_SETTINGS the screen stays open and shows the stored code in the field, ready
		// to edit.
		APIAccessCode settings = Robolectric.buildActivity(APIAccessCode.class,
				new Intent().putExtra(APIAccessCode.EXTRA_SETTINGS, true)).setup().get();
		assertFalse(settings.isFinishing());
		assertEquals("STUBACCESSCODE2012", ((EditText) settings.findViewById(R.id.edidtext)).getText().toString());
	}
}
