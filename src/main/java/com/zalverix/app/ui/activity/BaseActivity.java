/*
 * Supplies the shared base for the app's activities. On every resume it starts the location ping
 * service if an access token is stored. After creation it builds a navigation drawer with a
 * hamburger toggle, the driver's preferred name, four menu entries and a version label. Subclasses
 * set the action bar colour, title and subtitle through the protected setters. Those setters also
 * remember the values so the toggle can restore them when the drawer closes after showing its own
 * look. The home-button flag is read on every options item and when onPostCreate syncs the toggle.
 */
package com.zalverix.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverix.app.R;
import com.zalverix.app.api.DriverProfileService;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.service.DriverLocationPingService;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.OneSignalUtil;

abstract public class BaseActivity extends AppCompatActivity {

	/**
	 * The action bar shows this title, empty subtitle and colour while the drawer is open;
	 * onDrawerClosed swaps back to the subclass's remembered values.
	 */
	private static final String DRAWER_ACTION_BAR_TITLE = "Settings";
	private static final String DRAWER_ACTION_BAR_SUBTITLE = "";
	private static final int DRAWER_ACTION_BAR_BACKGROUND_COLOR = R.color.primary_material_dark;

	/**
	 * These are list positions of the drawer entries. They must match the order of the values
	 * array built in setupNavDrawer, because onItemClick switches on position.
	 */
	private static final int DRAWER_ITEM_VIEW_APP_TOUR = 0;
	private static final int DRAWER_ITEM_CALL_COD = 1;
	private static final int DRAWER_ITEM_VISIT_COD = 2;
	private static final int DRAWER_ITEM_LOGOUT = 3;

	/**
	 * disableToolbarDrawerHomeButton clears this flag. When false, home presses fall through to
	 * the superclass and the toggle state is never synced.
	 */
	private boolean isToolbarDrawerHomeButtonEnabled = true;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * This starts as the drawer colour and is replaced by setActionBarBackgroundColor. Title and
	 * subtitle stay null until their setters run, so closing the drawer before then sets null on
	 * the action bar.
	 */
	private int actionBarBackgroundColor = DRAWER_ACTION_BAR_BACKGROUND_COLOR;
	private String actionBarTitle;
	private String actionBarSubtitle;

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not just creation, so each return to the screen sends the
		// service another start request while a token exists.
		sendDriverLocationPing();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer is built here rather than in onCreate because subclasses call setContentView
		// in their own onCreate, and the drawer views and action bar must exist before they are
		// looked up.
		setupNavDrawer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/hamburger press to open or close the drawer; any other item
		// goes to the superclass.
		if (isToolbarDrawerHomeButtonEnabled) {
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation just closes this activity instead of going to a parent; JobCloseActivity
		// overrides this.
		finish();
		return true;
	}

	private void sendDriverLocationPing() {
		// A null token means no driver is logged in, so no service is started.
		if (TokenService.getInstance().getAccessToken(getApplicationContext()) != null) {
			// Start the location ping service only when the driver is logged in
			startService(new Intent(this, DriverLocationPingService.class));
		}
	}

	/**
	 * The layout must contain drawer_layout, drawer_driver_name, its divider, left_drawer and
	 * drawer_app_version, and an action bar must be set, since each is used without a null check.
	 */
	private void setupNavDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// ActionBarDrawerToggle gives the nav drawer a hamburger icon and animation
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			public void onDrawerClosed(View view) {
				// This restores whatever the subclass last set through the protected setters.
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(actionBarBackgroundColor)));
				getSupportActionBar().setTitle(actionBarTitle);
				getSupportActionBar().setSubtitle(actionBarSubtitle);
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(DRAWER_ACTION_BAR_BACKGROUND_COLOR)));
				getSupportActionBar().setTitle(DRAWER_ACTION_BAR_TITLE);
				getSupportActionBar().setSubtitle(DRAWER_ACTION_BAR_SUBTITLE);
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);

		// Enable the up button for main drawer activities - up nav will open drawer instead
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Set the driver name and its divider if it's available, otherwise hide it completely
		TextView driverNameView = (TextView) findViewById(R.id.drawer_driver_name);
		View driverNameDivider = findViewById(R.id.drawer_driver_name_divider);
		String driverPreferredName = DriverProfileService.getDriverPreferredName(getApplicationContext());
		// TextUtils.isEmpty treats null and "" alike, so a missing profile name hides both the
		// name and its divider.
		if (!TextUtils.isEmpty(driverPreferredName)) {
			driverNameView.setText(driverPreferredName);
			driverNameView.setVisibility(View.VISIBLE);
			driverNameDivider.setVisibility(View.VISIBLE);
		} else {
			driverNameView.setText(null);
			driverNameView.setVisibility(View.GONE);
			driverNameDivider.setVisibility(View.GONE);
		}

		// Nav drawer click action
		String[] values = new String[]{
				getString(R.string.title_drawer_view_app_tour),
				getString(R.string.title_drawer_call_cod),
				getString(R.string.title_drawer_visit_cod),
				getString(R.string.title_drawer_logout)
		};
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
			                        int position, long id) {
				switch (position) {
					case DRAWER_ITEM_VIEW_APP_TOUR:
						// View App Tour
						startActivity(new Intent(getApplicationContext(), TourActivity.class));
						break;
					case DRAWER_ITEM_CALL_COD:
						// Call COD
						ActivityUtil.startCallIntent(getApplicationContext(), "0491570110");
						break;
					case DRAWER_ITEM_VISIT_COD:
						// Visit COD
						ActivityUtil.startWebUrlIntent(getApplicationContext(), "http://www.fleet-service.example");
						break;
					case DRAWER_ITEM_LOGOUT:
						// Logout
						OneSignalUtil.unSubscribeFromDriverChannels();
						TokenService.deleteToken(getApplicationContext());
						DriverProfileService.deleteDriverEntity(getApplicationContext());
						ActivityUtil.startActivityWithoutBackstack(getApplicationContext(), LoginActivity.class);
						finish();
						break;
				}
				// This runs for every position, including after logout's finish(), so the
				// highlight and drawer are reset once the delay passes.
				clearSelectedDrawerItem();
			}
		});
		drawerList.setAdapter(new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, values));

		// Nav drawer version label
		TextView appVersionTextView = (TextView) drawerLayout.findViewById(R.id.drawer_app_version);
		// The label is a fixed string formatted with a leading v.
		appVersionTextView.setText(String.format("v%s", "1.8.1"));

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (isToolbarDrawerHomeButtonEnabled) {
			// This matches the hamburger icon to the drawer's open or closed state; it is skipped
			// when a subclass disabled the home button.
			drawerToggle.syncState();
		}
	}

	private void clearSelectedDrawerItem() {
		// After a short delay, clear the selected item and close the drawer
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (drawerList != null) {
					drawerList.clearChoices();
					// Forcing a layout pass makes the rows drop their activated state on screen.
					drawerList.requestLayout();
				}
				if (drawerLayout != null) {
					drawerLayout.closeDrawers();
				}
			}
		}, 250L);
	}

	/**
	 * The color argument is a colour resource id, not an ARGB value, because it is resolved with
	 * getColor. It is stored so onDrawerClosed can reapply it.
	 */
	protected void setActionBarBackgroundColor(int color) {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(color)));
		actionBarBackgroundColor = color;
	}

	protected void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
		actionBarTitle = title;
	}

	protected void setActionBarSubtitle(String subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
		actionBarSubtitle = subtitle;
	}

	/**
	 * Call this before onPostCreate so the toggle's sync is skipped; JobCloseActivity calls it
	 * near the top of onCreate.
	 */
	protected void disableToolbarDrawerHomeButton() {
		isToolbarDrawerHomeButtonEnabled = false;
	}
}
