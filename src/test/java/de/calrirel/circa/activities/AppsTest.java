/*
 * Checks the app list screen against the answers of the local Flurry server. The apps are listed
 * by creation date, each row with its name, date and platform icon. A click on a row opens
 * Statistics with that row's API key. Refresh asks again without the cache, and an API error shows
 * in the list's error view.
 */
package de.calrirel.circa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.calrirel.circa.Host;
import de.calrirel.circa.R;
import de.calrirel.circa.models.flurryapi.FlurryAPI;
import de.calrirel.circa.views.ExtendedListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The code is set directly, as the application's start-up would set it from storage, so
		// the list queries Flurry without passing through the access-code screen.
		FlurryAPI.ACCESS_CODE = "STUBACCESSCODE2012";
	}

	private ExtendedListView open() throws Exception {
		Apps activity = Robolectric.buildActivity(Apps.class).setup().get();
		host.runServices();
		return (ExtendedListView) activity.findViewById(R.id.extendedListView);
	}

	@Test
	public void showsTheApplicationsSortedByCreatedDateAndOpensStatistics() throws Exception {
		ExtendedListView list = open();
		ListView listView = list.getListView();
		assertEquals(View.VISIBLE, listView.getVisibility());
		String[] names = { "Tide Tables", "Weather Diary", "Bus Stops" };
		String[] dates = { "02.11.2010", "14.03.2011", "20.01.2012" };
		int[] icons = { R.drawable.icn_ios, R.drawable.icn_android, R.drawable.icn_windowsphone };
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter inflate a fresh row, so each row can be checked
			// without a laid-out list.
			View row = listView.getAdapter().getView(i, null, listView);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.tvAppTitel)).getText().toString());
			assertEquals(dates[i], ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getBackground()).getCreatedFromResId());
		}

		// The adapter holds one more item than there are apps, and that last item, at position 3
		// here, is not clickable.
		assertFalse(listView.getAdapter().isEnabled(names.length));
		// Position 1 is the second row, expected to be the app whose key is checked below.
		listView.performItemClick(null, 1, 1);
		Intent intent = shadowOf((Apps) list.getContext()).getNextStartedActivity();
		assertEquals(Statistics.class.getName(), intent.getComponent().getClassName());
		assertEquals("WEATHERDIARYKEY", intent.getStringExtra(Statistics.EXTRA_APIKEY));
	}

	@Test
	public void refreshAsksAgainWithoutTheCache() throws Exception {
		ExtendedListView list = open();
		shadowOf((Apps) list.getContext()).clickMenuItem(R.id.mnuRefresh);
		// peek leaves the service intent queued, so runServices below still runs it.
		Intent request = shadowOf(((Apps) list.getContext()).getApplication()).peekNextStartedService();
		// The default true makes this fail when the extra is missing, not only when it is true.
		assertFalse(request.getBooleanExtra("cached", true));
		// The loading view shows while the refresh is still waiting for its service.
		assertEquals(View.VISIBLE, list.getLoadingView().getVisibility());
		host.runServices();
		// Three apps again after the refresh: the count less the one extra item.
		assertEquals(3, list.getListView().getAdapter().getCount() - 1);
	}

	@Test
	public void anApiErrorShowsInTheErrorView() throws Exception {
		FlurryAPI.ACCESS_CODE = "WRONG";
		ExtendedListView list = open();
		assertEquals(View.VISIBLE, list.getErrorView().getVisibility());
		// The error text starts with the code 101 and a space, as the server answered for the
		// rejected access code.
		assertTrue(((TextView) list.getErrorView()).getText().toString().startsWith("101 "));
	}
}
