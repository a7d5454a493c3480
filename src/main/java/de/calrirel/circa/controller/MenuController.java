/*
 * Builds and handles the action-bar options menu and the context menus of one activity, choosing a
 * menu by the integer IDs declared here. onCreateOptionsMenu must be called with MENU_GLOBAL
 * before showRefreshProgress does anything, because that call stores the refresh item. Selected
 * items start a purchase, open the settings screen or open an email chooser with technical info.
 */
package de.calrirel.circa.controller;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import de.calrirel.circa.R;
import de.calrirel.circa.activities.APIAccessCode;
import de.calrirel.fundament.App;

import net.robotmedia.billing.BillingController;

public class MenuController
{
	/** Context menu for a single statistic. */
	public static final int MENU_STATISTIC = 104;
	/** Context menu for statistics. */
	public static final int MENU_STATISTICS = 103;
	/** Context menu for the dashboard. */
	public static final int MENU_DASHBOARD = 102;
	/** Global menu for the application. */
	public static final int MENU_GLOBAL = 101;
	/** Context menu to choose the period of a metric. */
	public static final int MENU_PERIOD = 105;
	
	/**
	 * Item id for the ad-removal entry added in code; onOptionsItemSelected checks it alongside
	 * the ids from the menu resource.
	 */
	private static final int MENUITEM_PURCHASE = 1435;
	/**
	 * Stays null until the global menu is created, and showRefreshProgress ignores calls until
	 * then.
	 */
	private MenuItem refreshItem;
	private SherlockFragmentActivity activity;
	
	public MenuController(SherlockFragmentActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Only MENU_GLOBAL builds anything; other IDs leave the menu unchanged, yet true is still
	 * returned.
	 */
	public boolean onCreateOptionsMenu(Menu menu, int menuID)
	{
		switch (menuID)
		{
		case MENU_GLOBAL:
		{
			activity.getSupportMenuInflater().inflate(R.menu.global, menu);
			if(activity instanceof FragmentActivity)
			{
				refreshItem = menu.findItem(R.id.mnuRefresh);
			}
			// The purchase entry is added only while the product is not yet bought, and it is kept
			// out of the action bar itself.
			if(!BillingController.isPurchased(activity, "com.example.circa.removead"))
			{
				MenuItem remove = menu.add(Menu.NONE, MENUITEM_PURCHASE, Menu.NONE, R.string.removeAds);
				remove.setIcon(android.R.drawable.ic_menu_info_details);
				remove.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
			break;
		}

		return true;
	}

	/**
	 * Returns false for any item not listed here so the caller can pass it on. The activity
	 * parameter hides the field of the same name, so intents start from the activity that is
	 * passed in.
	 */
	public boolean onOptionsItemSelected(MenuItem item, Activity activity)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// The application object must be an AppController, or this cast throws.
		case MENUITEM_PURCHASE:
			((AppController) App.getApp()).startPurchasing(activity, "com.example.circa.removead");
			handled = true;
			break;
		case R.id.mnuSettings:
		{
			FlurryAgent.logEvent("menu settings");
			activity.startActivity(new Intent(activity, APIAccessCode.class).putExtra("settings", true));
			handled = true;
		}
			break;
		case R.id.mnuFeedback:
		{
			FlurryAgent.logEvent("menu feedback");
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
			// Tech info follows a leading newline so the user can type above it; this cast also
			// needs the application context to be an AppController.
			String techInfo = ((AppController) activity.getApplicationContext()).getTechInfo();
			email.putExtra(Intent.EXTRA_TEXT, "\n"+techInfo);
			// The chooser lets the user pick the sending app, and the message/rfc822 type aims the
			// offer at mail apps.
			activity.startActivity(Intent.createChooser(email, activity.getString(R.string.sendFeedback)));
			handled = true;
		}
			break;
		}

		return handled;
	}

	/**
	 * Each ID inflates its own menu resource, and unknown IDs add nothing. Only the period menu
	 * gets a header title.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int menuID)
	{
		switch (menuID)
		{
		case MENU_DASHBOARD:
		{
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.context_dashboard, menu);
		}
			break;
		case MENU_STATISTICS:
		{
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.context_statistics, menu);
		}
			break;
		case MENU_STATISTIC:
		{
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.context_statistic, menu);
		}
			break;
		case MENU_PERIOD:
		{
			menu.setHeaderTitle(R.string.choosePeriod);
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.context_periods, menu);
		}
			break;
		}
	}
	
	/** Shows or hides the progress icon in the action bar. */
	public void showRefreshProgress(boolean show)
	{
		if(refreshItem != null)
		{
			if(show)
			{
				// Swapping in the refresh layout shows progress; setting the view to null brings
				// back the item's normal look.
				refreshItem.setActionView(R.layout.action_refresh);
			}
			else
			{
				refreshItem.setActionView(null);
			}
		}
	}
}
