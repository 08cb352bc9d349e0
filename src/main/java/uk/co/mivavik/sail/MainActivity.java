/*
 * Hosts the forecast WebView and the options menu and wires them to the shared managers kept in
 * static fields. onCreate builds the views, takes the RemoteContentManager and
 * WebViewContentManager instances, registers for preference changes and starts InitTask. InitTask
 * checks or reloads the init data in the background, then rebuilds the menu and shows a page on
 * the main thread. Menu picks either load a page key through the WebViewContentManager or start
 * LocationSearch, LocationList or Settings. Coming back to this screen runs onRestart, which
 * reloads everything after a settings change and otherwise shows the page again.
 */
package uk.co.mivavik.sail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import ads.AdBanner;

/**
 * The main screen: the forecast page of the current location in a WebView, and the menu
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Follows the build type: true in debug builds, false in release builds.
	 */
	public static final boolean LOGGING = BuildConfig.DEBUG;

	/**
	 * The free edition: a single location, FREE=1 on every URL and an ad below the page. The full
	 * edition is the default.
	 */
	public static boolean FREE_VERSION = false;

	// result codes of LocationList and LocationSearch
	public static final int RETURN_WITH_NO_LOCATIONS = RESULT_FIRST_USER;
	/**
	 * RESULT_FIRST_USER is the first code Android leaves to apps, so these two codes never clash
	 * with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RETURN_WITH_NO_SEARCH_RESULTS = RESULT_FIRST_USER + 1;

	// pages whose images are kept under /symbols/ (group 1) and under /files/ (groups 2 and 3)
	public static final List<String> pagekeyGroup1 = Arrays.asList("4day", "8day", "12day", "12hours");
	public static final List<String> pagekeyGroup2 = Arrays.asList("pressure", "precip", "wave");
	public static final List<String> pagekeyGroup3 = Arrays.asList("wind", "wind_meer");

	/**
	 * Each onCreate overwrites these static fields, so after a recreation they point at the newest
	 * activity's views; loadAds and the tests' page() reach the banner and the WebView this way.
	 */
	public static RemoteContentManager rcManager;
	public static WebView myWebView;
	private static AdBanner adBanner;

	private WebViewContentManager wvManager;
	private AppData appData;

	// set when the settings changed a unit, so that the pages are fetched again
	private boolean unitsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		myWebView = findViewById(R.id.webview);
		adBanner = findViewById(R.id.adBanner);
		// The banner stays in the layout in both editions and is only hidden in the full one, so
		// adBanner is set for loadAds either way.
		if (!FREE_VERSION) {
			adBanner.setVisibility(View.GONE);
		}

		rcManager = RemoteContentManager.getInstance(this);
		wvManager = WebViewContentManager.getInstance(this);
		// Read only after WebViewContentManager.getInstance, because the tests set this static
		// field to null for each new process.
		appData = WebViewContentManager.appData;

		// Registered for the activity's whole life and removed in onDestroy; a change to any key,
		// not only a unit, marks unitsChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		// With false, the init data is reloaded from the server only when checkPrefs fails. The
		// work runs off the main thread, so the menu and page appear in onPostExecute, not here.
		new InitTask().execute(false);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Back from the search, the list of locations or the settings
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// the search or the list may have taken the manager for their dialogs: it shows them here again
		wvManager.contextPointer = this;

		// The flag is cleared before the reload, so one round of changes in Settings causes one
		// reload.
		if (unitsChanged) {
			unitsChanged = false;
			// the cached pages are in the old units
			appData.forceInitPrefs();
			appData.purgeCache();
			// With true, InitTask reloads the init data from the server even if the stored copy
			// passes checkPrefs.
			new InitTask().execute(true);
		} else {
			showPage();
		}
	}

	/**
	 * Only marks the change; the reload waits until onRestart, when this activity is back in
	 * front.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		unitsChanged = true;
	}

	/**
	 * Shows the session's page. With no location saved, none is loaded: the no-data page shows,
	 * and the user is asked to find a location.
	 */
	private void showPage() {
		if (AppData.emptyCityTable) {
			// The HTML comes from AppData; the tests see msgNoContentAvailable here when the
			// stored nodata.html row is gone.
			myWebView.loadDataWithBaseURL("", appData.getNoDataPage(), "text/html", "utf-8", "");
			// The free edition asks to select its one location, the full edition to add one.
			Toast.makeText(this, FREE_VERSION ? R.string.msgSelectCity : R.string.msgAddCity, Toast.LENGTH_LONG).show();
		} else {
			// Without a key, the session's current page loads; after a first save the tests see
			// the 4 days page.
			wvManager.load();
		}
	}

	/**
	 * Loads an ad into the banner below the page (free edition)
	 */
	public static void loadAds() {
		// Needs an onCreate to have set adBanner first.
		adBanner.loadAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the pages of the init data by their localized names, each at its index plus Menu.FIRST
		if (AppData.pagesStructure != null) {
			// Page items exist only once pagesStructure is loaded, which is why InitTask calls
			// invalidateOptionsMenu. Ids run from Menu.FIRST, which is 1, so index 0 gets id 1 and
			// index 2 gets id 3; the XML items follow with resource ids outside that range.
			for (int i = 0; i < AppData.pagesStructure.size(); i++) {
				menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, appData.getLocalizedString(AppData.pagesStructure.get(i).get("key")));
			}
		}
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Same id range as built in onCreateOptionsMenu: with three pages, ids 1 to 3 pick a page
		// and any other id falls through to the switch. Without a saved location, a page pick
		// shows the no-data page and its Toast again.
		if (AppData.pagesStructure != null && id >= Menu.FIRST && id < Menu.FIRST + AppData.pagesStructure.size()) {
			if (AppData.emptyCityTable) {
				showPage();
			} else {
				// Subtracting Menu.FIRST gives the index back: id 2 picks pagesStructure.get(1).
				wvManager.load(AppData.pagesStructure.get(id - Menu.FIRST).get("key"));
			}
			return true;
		}

		switch (id) {
			case R.id.menuSearch:
				// The search framework then starts LocationSearch with the typed query, as
				// AppTestBase.search imitates.
				onSearchRequested();
				return true;
			case R.id.menuCurrentLocation:
				searchCurrentLocation();
				return true;
			case R.id.menuLocations:
				// Request code 0; this class reads no activity result, so whatever LocationList
				// changed is picked up in onRestart.
				startActivityForResult(new Intent(this, LocationList.class), 0);
				return true;
			case R.id.menuNext:
				// The tests show the steps follow the names and stop at the ends: Flensburg, Kiel,
				// Rostock, then Rostock again on another Next.
				wvManager.setWmo(appData.getNextCityWmo(wvManager.wmo()));
				showPage();
				return true;
			case R.id.menuPrevious:
				wvManager.setWmo(appData.getPrevCityWmo(wvManager.wmo()));
				showPage();
				return true;
			case R.id.menuSettings:
				startActivity(new Intent(this, Settings.class));
				return true;
			case R.id.menuAbout:
				// about is not in pagesStructure; the tests see the impressum page for it.
				wvManager.load("about");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts LocationSearch with the device's last known position. Without one, LocationSearch
	 * gets no position extras and says that it could not determine the location.
	 */
	private void searchCurrentLocation() {
		// Without the permission this only asks and returns; this class handles no permission
		// result, so the user picks the item again after granting.
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the network provider's last fix is read and no new fix is requested, so with none
		// cached the position is null.
		Location position = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		Bundle extras = new Bundle();
		if (position != null) {
			// The tests give latitude 50.7 and longitude -1.2 here and get three nearest places
			// back.
			extras.putDouble("longitude", position.getLongitude());
			extras.putDouble("latitude", position.getLatitude());
		}
		startActivityForResult(new Intent(this, LocationSearch.class).putExtras(extras), 0);
	}


	/**
	 * Loads the init data off the main thread, from the database or else from the server; with
	 * true, from the server. Then the menu is built again and the session's page shows.
	 */
	private class InitTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... reload) {
			// Runs before any init data is read, both at launch and after a settings change.
			rcManager.selfcheck();

			// With reload true the first checkPrefs is skipped by the ||; after reInitPrefs,
			// checkPrefs runs again and its result is not used.
			if (reload[0] || !appData.checkPrefs()) {
				appData.reInitPrefs();
				appData.checkPrefs();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Makes Android call onCreateOptionsMenu again, so the page items appear once
			// pagesStructure is there.
			invalidateOptionsMenu();
			showPage();
		}
	}
}
