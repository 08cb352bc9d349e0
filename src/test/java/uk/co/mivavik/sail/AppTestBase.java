/*
 * Gives each test a fresh app. newProcess starts ForecastServer once, sends AsyncTasks to a paused
 * executor and clears the static fields in which the app keeps its managers and caches. launch
 * starts the launcher activity, and settle runs background and main-thread work in turn until both
 * are idle. The helpers act as a user would: clickMenu fills a new menu and selects a title,
 * search and startedActivity put an activity in front of the stopped main screen, pick answers the
 * dialog, and backToMain restarts the main screen. launch must come before every helper, and a
 * started activity before backToMain.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import forecast.ForecastServer;

/**
 * Runs the app in Robolectric against the forecast server's stand-in, as a user would: launched
 * from the manifest, driven through its menu, its activities and their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static, so the server is started once per class loader; the BindException catch covers a
	 * second class loader finding the port taken.
	 */
	private static boolean serverStarted = false;

	// the app's AsyncTasks run here, in order, when settle() is called
	private final PausedExecutorService background = new PausedExecutorService();

	protected Application app;
	protected ActivityController<? extends Activity> mainController;
	protected MainActivity main;

	@Before
	public void newProcess() throws Exception {
		if (!serverStarted) {
			serverStarted = true;
			try {
				// http.proxyPort must be set for the run: without it Integer.getInteger gives
				// null, and unboxing that into the int parameter throws a NullPointerException.
				ForecastServer.start(Integer.getInteger("http.proxyPort"), Paths.get("stubs/forecast/places.csv"));
			} catch (BindException e) {
				// another class loader of this run started it
			}
		}
		// Set before anything starts an AsyncTask; tasks then wait in background until settle
		// calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		app = RuntimeEnvironment.getApplication();

		// the app keeps its managers and caches in static fields: each test starts a new process
		MainActivity.FREE_VERSION = false;
		// The field is private, so reflection reaches it; the instance is kept and only its ready
		// flag is cleared.
		Field instance = WebViewContentManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((WebViewContentManager) instance.get(null)).ready = false;
		WebViewContentManager.appData = null;
		RemoteContentManager.ready = false;
		AppData.timestampCache = null;
		AppData.pagesStructure = null;
		AppData.staticContent = null;
		AppData.fullInitLoaded = false;
		AppData.emptyCityTable = true;
		LocationSearch.appData = null;
		LocationSearch.rcManager = null;
		LocationSearch.wvManager = null;
		LocationList.appData = null;
		LocationList.wvManager = null;
	}

	/**
	 * Runs the background tasks and what they hand to the main thread until the app is idle
	 */
	protected void settle() {
		// At most 100 rounds. Each round first runs the main looper's queued work, then every
		// queued background task, and a round that finds no background task ends the loop. Tasks
		// that keep queuing new tasks for 100 rounds fail the test.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (background.runAll() == 0) {
				return;
			}
		}
		fail("the app does not come to rest");
	}

	/**
	 * Starts the app as the launcher does, through the manifest's launcher entry
	 */
	protected MainActivity launch() throws Exception {
		// Resolved from the manifest's launcher entry, so the cast to MainActivity below fails if
		// that entry names another activity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start and resume; InitTask is only queued then,
		// and settle runs it.
		mainController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		main = (MainActivity) mainController.get();
		settle();
		return main;
	}

	protected String page() {
		// Both read the WebView's last loadDataWithBaseURL call.
		return shadowOf(MainActivity.myWebView).getLastLoadDataWithBaseURL().data;
	}

	protected String baseDir() {
		return shadowOf(MainActivity.myWebView).getLastLoadDataWithBaseURL().baseUrl;
	}

	protected void clickMenu(String title) {
		// A new RoboMenu is filled each time, as Android does after invalidateOptionsMenu, so the
		// items follow the current pagesStructure. The item goes straight to
		// onOptionsItemSelected, and no menu is drawn.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(title);
		assertNotNull("menu item " + title, item);
		main.onOptionsItemSelected(item);
		settle();
	}

	/**
	 * Runs the activity that the main screen started last, in front of it
	 */
	protected <T extends Activity> ActivityController<T> startedActivity(Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each started activity is
		// checked once. The main screen is paused and stopped first, as when another activity
		// comes in front; backToMain later runs its onRestart.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		mainController.pause().stop();
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		settle();
		return controller;
	}

	/**
	 * LocationSearch as the search framework starts it for a query typed into the main screen's search
	 */
	protected LocationSearch search(String query) {
		mainController.pause().stop();
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, query);
		// Resolved through the package manager, so the manifest must name the activity that
		// handles ACTION_SEARCH.
		ActivityInfo searchable = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(searchable.packageName, searchable.name);
		LocationSearch search = Robolectric.buildActivity(LocationSearch.class, intent).setup().get();
		settle();
		return search;
	}

	/**
	 * Taps the row of the result list and answers the dialog
	 */
	protected void pick(LocationSearch search, int row, int button) {
		// The click runs the list's item listener, and the dialog it shows is then the latest
		// AlertDialog. Tests that expect a Toast and no dialog call performItemClick themselves.
		shadowOf(search.getListView()).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		settle();
	}

	/**
	 * Back on the main screen from the activity in front of it
	 */
	protected void backToMain() {
		// restart then resume runs MainActivity.onRestart, which shows the page again or, after a
		// settings change, reloads everything; settle lets those tasks finish.
		mainController.restart().resume();
		settle();
	}

	/**
	 * Finds the place through the search, saves it and goes back to the main screen
	 */
	protected void saveLocation(String name) {
		// Row 0 and the positive button save the first place whose name holds the text.
		pick(search(name), 0, DialogInterface.BUTTON_POSITIVE);
		backToMain();
	}
}
