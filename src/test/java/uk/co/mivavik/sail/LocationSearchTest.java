/*
 * Covers LocationSearch as the main screen reaches it: a search by name, the current position
 * through the Current location item, and the cases that end without a save. ForecastServer answers
 * a name with every place whose name holds it, case ignored, and a position with the three nearest
 * places, so the row counts here follow from stubs/forecast/places.csv.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationSearchTest extends AppTestBase {

	@Test
	public void aLocationFoundByNameIsSavedAndShown() throws Exception {
		launch();
		// clickMenu only calls onSearchRequested; search then builds the activity the framework
		// would start for the query.
		clickMenu("Search");

		LocationSearch search = search("port");
		assertEquals("Portland, Portsmouth", 2, search.getListView().getCount());
		// Row 1 is the second place matching "port", which the check below expects to be
		// Portsmouth.
		pick(search, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.msgAddCityAccept), ShadowToast.getTextOfLatestToast());
		assertTrue(search.isFinishing());

		backToMain();
		assertEquals("Portsmouth", WebViewContentManager.appData.getCityName("03865"));
		assertTrue(page(), page().contains("<h1>Portsmouth</h1><h2>4 days</h2>"));
	}

	@Test
	public void theCurrentPositionFindsTheNearestLocations() throws Exception {
		launch();
		// Granted before the click, as searchCurrentLocation only asks for the permission and
		// returns without it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location position = new Location(LocationManager.NETWORK_PROVIDER);
		// The nearest place to latitude 50.7, longitude -1.2 is expected to be Portsmouth, which
		// row 0 then saves.
		position.setLatitude(50.7);
		position.setLongitude(-1.2);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position);

		clickMenu("Current location");
		LocationSearch search = startedActivity(LocationSearch.class).get();
		assertEquals(3, search.getListView().getCount());
		pick(search, 0, DialogInterface.BUTTON_POSITIVE);
		backToMain();

		assertTrue(page(), page().contains("<h1>Portsmouth</h1>"));
	}

	@Test
	public void withoutAPositionTheSearchSaysSo() throws Exception {
		launch();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

		clickMenu("Current location");
		LocationSearch search = startedActivity(LocationSearch.class).get();

		// No last known position is set here, so the search gets no position extras and ends with
		// RETURN_WITH_NO_SEARCH_RESULTS.
		assertEquals(app.getString(R.string.msgCouldNotDetermineCurrentLocation), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
	}

	@Test
	public void aTooShortQueryIsNotSent() throws Exception {
		launch();

		// Two letters are refused with a Toast; the search stays open with an empty list.
		LocationSearch search = search("ki");

		assertEquals(app.getString(R.string.msgMinSearchStringLength), ShadowToast.getTextOfLatestToast());
		assertEquals(0, search.getListView().getCount());
		assertFalse(search.isFinishing());
	}

	@Test
	public void noResultClosesTheSearch() throws Exception {
		launch();

		LocationSearch search = search("Atlantis");

		assertEquals(app.getString(R.string.msgAddCityNoResult), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS, shadowOf(search).getResultCode());
		assertTrue(search.isFinishing());
	}

	@Test
	public void aSavedLocationOrAnEleventhIsRefused() throws Exception {
		launch();
		saveLocation("Kiel");

		// No dialog is answered: for a place already saved, the tap shows only a Toast.
		shadowOf(search("Kiel").getListView()).performItemClick(0);
		assertEquals(app.getString(R.string.msgLocationAlreadySelected), ShadowToast.getTextOfLatestToast());

		// With MAXIMUM_NUM_OF_LOCATIONS at 10, i runs from 1 to 9, so nine places with the wmo
		// values 90001 to 90009 join Kiel and the table is full.
		for (int i = 1; i < AppData.MAXIMUM_NUM_OF_LOCATIONS; i++) {
			HashMap<String, String> city = new HashMap<String, String>();
			city.put("name", "Place " + i);
			city.put("wmo", "9000" + i);
			WebViewContentManager.appData.addCity(city);
		}
		shadowOf(search("Rostock").getListView()).performItemClick(0);
		assertEquals(app.getString(R.string.msgLocationMaximumReached), ShadowToast.getTextOfLatestToast());
		// Still ten after the refused tap: Rostock was not added as the eleventh.
		assertEquals(10, WebViewContentManager.appData.getCities().size());
	}

	@Test
	public void answeringNoSavesNothing() throws Exception {
		launch();
		// Kept so that the no-data page shown after the negative answer can be compared with it
		// exactly.
		String before = page();

		pick(search("Kiel"), 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.msgAddCityAbort), ShadowToast.getTextOfLatestToast());
		backToMain();

		assertTrue(AppData.emptyCityTable);
		assertEquals(before, page());
	}
}
