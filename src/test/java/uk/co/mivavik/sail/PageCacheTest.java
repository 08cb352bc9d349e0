/*
 * Checks when cached pages are fetched again, by moving the timestamps of the content_cache table
 * back and starting a new process. It also covers a failed fetch while online and pages read
 * offline from the cache. oldestCachedPage and ageCachedPages open the app's database directly
 * through AppData.DATABASE.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

public class PageCacheTest extends AppTestBase {

	/**
	 * In milliseconds, as the cache timestamps are compared with System.currentTimeMillis.
	 */
	private static final long HOUR = 3600 * 1000;

	private long oldestCachedPage() {
		SQLiteDatabase db = app.openOrCreateDatabase(AppData.DATABASE, Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("select min(timestamp) from content_cache", null);
		cursor.moveToFirst();
		long oldest = cursor.getLong(0);
		cursor.close();
		return oldest;
	}

	private void ageCachedPages(long age) {
		SQLiteDatabase db = app.openOrCreateDatabase(AppData.DATABASE, Context.MODE_PRIVATE, null);
		// Moves every row back by the same age, so their order stays and only their age changes.
		db.execSQL("update content_cache set timestamp = timestamp - ?", new Object[] { age });
	}

	@Test
	public void pagesAreFetchedAgainOnlyOnceStale() throws Exception {
		launch();
		saveLocation("Kiel");

		ageCachedPages(HOUR);
		long aged = oldestCachedPage();
		newProcess();
		launch();
		assertEquals("a page of an hour is still fresh", aged, oldestCachedPage());

		// The pages are now three hours old, one plus two. The relaunch must replace the oldest,
		// so the minimum moves into the last hour.
		ageCachedPages(2 * HOUR);
		newProcess();
		launch();
		assertTrue("a page of three hours is fetched again", oldestCachedPage() > System.currentTimeMillis() - HOUR);
		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>4 days</h2>"));
	}

	@Test
	public void aStaleMapPageFetchedAgainKeepsTheImagesOfEveryGroup() throws Exception {
		launch();
		saveLocation("Kiel");
		clickMenu("Pressure");

		// Three hours make the Pressure page stale; its fetch brings every page of the sailing
		// program, so the precip, wave, wind and wind_meer images must be in files/ as well.
		ageCachedPages(3 * HOUR);
		newProcess();
		launch();

		for (String map : new String[] { "pressure", "precip", "wave", "wind", "wind_meer" }) {
			assertTrue(map, new File(app.getFilesDir(), "files/" + map + ".gif").isFile());
		}
	}

	@Test
	public void aFailedRefreshShowsTheFallbackOnce() throws Exception {
		launch();
		saveLocation("Kiel");
		// online, but the forecast server can't be reached
		String port = System.getProperty("http.proxyPort");
		// Port 0 takes a free port, and closing the socket at the end of the try leaves it with no
		// listener, so requests through that proxy fail. The port is restored in finally, so later
		// tests reach the server again.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			clickMenu("Pressure");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(page(), page().contains(app.getString(R.string.msgNoContentAvailable)));
	}

	@Test
	public void offlineShowsTheCachedPagesElseTheFallback() throws Exception {
		launch();
		saveLocation("Kiel");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app shows only what is cached.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// the 4 day request brought the other pages of its program
		clickMenu("12 days");
		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>12 days</h2>"));

		clickMenu("Pressure");
		// Pressure was never fetched for Kiel, so offline only the fallback can show.
		assertTrue(page(), page().contains(app.getString(R.string.msgNoContentAvailable)));
	}
}
