/*
 * Checks what the main screen shows at launch: the no-data page and Toast without a location, the
 * menu built from the init data, and the fallback text when the stored no-data page is missing. It
 * also checks that the progress dialog belongs to the current MainActivity after a return from the
 * search and after a recreation. The last checks cover the page HTML and its base URL for day
 * pages, map pages and the about page.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestBase {

	@Test
	public void startWithoutLocationShowsNoDataPageAndAsksForOne() throws Exception {
		launch();

		// page() is the HTML of the WebView's last loadDataWithBaseURL; given as the message, it
		// is printed when the check fails.
		assertTrue(page(), page().contains("No forecast for this location."));
		assertEquals(app.getString(R.string.msgAddCity), ShadowToast.getTextOfLatestToast());

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The page titles come from the English init data, About from R.menu.main.
		for (String title : new String[] { "4 days", "8 days", "12 days", "12 hours", "Pressure", "Precipitation", "Waves", "Wind", "Wind at sea", "About" }) {
			assertNotNull(title, menu.findMenuItem(title));
		}
	}

	@Test
	public void initDataWithoutTheNoDataPageShowsTheFallback() throws Exception {
		launch();
		SQLiteDatabase db = app.openOrCreateDatabase(AppData.DATABASE, Context.MODE_PRIVATE, null);
		// Only the nodata.html row is removed; newProcess then clears the static caches, so the
		// second launch cannot reuse what the first left in memory.
		db.delete(AppData.STATIC_CONTENT_TABLE, "handle=?", new String[] { "nodata.html" });
		newProcess();
		launch();

		assertTrue(page(), page().contains(app.getString(R.string.msgNoContentAvailable)));
	}

	private Object progressDialogsActivity() {
		// The dialog's context wraps the activity that showed it, and the base context is that
		// activity.
		return ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext();
	}

	@Test
	public void theMainScreenShowsTheProgressOfItsPagesBackFromTheSearchAndRecreated() throws Exception {
		launch();
		saveLocation("Kiel");
		assertEquals(main, progressDialogsActivity());

		// recreate gives a new MainActivity instance, so main is replaced before the dialog is
		// compared with it.
		main = (MainActivity) mainController.recreate().get();
		settle();

		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>4 days</h2>"));
		assertEquals(main, progressDialogsActivity());
	}

	@Test
	public void forecastPagesShowWithCityNameAndImagesInTheirProgramsFolders() throws Exception {
		launch();
		saveLocation("Kiel");

		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>4 days</h2>"));
		// Day pages take files/symbols/ as their base URL, as pagekeyGroup1 lists them; map pages
		// take files/.
		assertEquals("file://" + app.getFilesDir() + "/symbols/", baseDir());
		assertTrue(new File(app.getFilesDir(), "symbols").list().length > 0);

		clickMenu("Pressure");
		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>Pressure</h2>"));
		assertEquals("file://" + app.getFilesDir() + "/files/", baseDir());
		assertTrue(new File(app.getFilesDir(), "files/pressure.gif").isFile());

		clickMenu("12 hours");
		assertTrue(page(), page().contains("<h2>12 hours</h2>"));
		// The server writes LOCATION where the city name goes, so none may be left on the page.
		assertFalse(page().contains("LOCATION"));
	}

	@Test
	public void aboutShowsTheImpressum() throws Exception {
		launch();
		saveLocation("Kiel");

		clickMenu("About");

		assertTrue(page(), page().contains("<h1>About</h1>"));
	}
}
