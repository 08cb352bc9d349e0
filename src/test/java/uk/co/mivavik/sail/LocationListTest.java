/*
 * Drives LocationList, reached through the main screen's Locations item, with two or three saved
 * places and checks what tapping and discarding do. row finds a list row by the text of its
 * locationName view, and discard taps that row's discard button and confirms the dialog. The tests
 * cover tapping a row to show it, discarding the current and then the last location, a map image
 * kept while another location uses it, and stepping with Next and Previous.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationListTest extends AppTestBase {

	private LocationList openList() {
		clickMenu("Locations");
		return startedActivity(LocationList.class).get();
	}

	private View row(LocationList list, String name) {
		ListView listView = (ListView) list.findViewById(R.id.results_list);
		// populateItems makes the ListView create its rows, which a list never laid out lacks;
		// only then does getChildAt find them.
		shadowOf(listView).populateItems();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			if (((TextView) row.findViewById(R.id.locationName)).getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private void discard(LocationList list, String name) {
		row(list, name).findViewById(R.id.discardLocationButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void aTappedLocationShowsOnTheMainScreen() throws Exception {
		launch();
		saveLocation("Rostock");
		saveLocation("Kiel");

		LocationList list = openList();
		row(list, "Rostock").performClick();
		// Tapping a row finishes the list; the main screen shows that place only after backToMain
		// runs its onRestart.
		assertTrue(list.isFinishing());
		backToMain();

		assertTrue(page(), page().contains("<h1>Rostock</h1>"));
	}

	@Test
	public void discardingTheCurrentLocationShowsTheFirstAndTheLastLeavesNone() throws Exception {
		launch();
		saveLocation("Rostock");
		saveLocation("Kiel");

		LocationList list = openList();
		discard(list, "Kiel");
		assertEquals(app.getString(R.string.msgDiscardLocationAccept), ShadowToast.getTextOfLatestToast());
		assertNull(WebViewContentManager.appData.getCityName("10046"));
		assertTrue(WebViewContentManager.appData.getCachePage("10046", "4day").contains(app.getString(R.string.msgNoContentAvailable)));
		// Discarding Kiel, the location on show, keeps the list open and switches the main screen
		// to Rostock; discarding the last one then closes the list with RETURN_WITH_NO_LOCATIONS.
		assertFalse(list.isFinishing());
		assertTrue(page(), page().contains("<h1>Rostock</h1>"));

		discard(list, "Rostock");
		assertTrue(AppData.emptyCityTable);
		assertEquals(MainActivity.RETURN_WITH_NO_LOCATIONS, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
		backToMain();
		assertTrue(page(), page().contains("No forecast for this location."));
		assertEquals(app.getString(R.string.msgAddCity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMapImageStaysWhileAnotherLocationUsesIt() throws Exception {
		launch();
		saveLocation("Rostock");
		// Pressure is opened only for Rostock, yet its image is expected as a file while Kiel
		// exists, since one map image serves every location.
		clickMenu("Pressure");
		saveLocation("Kiel");
		File map = new File(app.getFilesDir(), "files/pressure.gif");
		assertTrue(map.isFile());

		LocationList list = openList();
		discard(list, "Kiel");
		assertTrue("Rostock still shows it", map.isFile());

		discard(list, "Rostock");
		assertFalse(map.exists());
	}

	@Test
	public void nextAndPreviousStepThroughTheLocationsByName() throws Exception {
		launch();
		saveLocation("Rostock");
		saveLocation("Kiel");
		saveLocation("Flensburg");

		// Pairs of menu title and expected city. Saved as Rostock, Kiel, Flensburg, they step by
		// name from Flensburg, the one last saved and shown: Next stops at Rostock and Previous at
		// Flensburg.
		String[] steps = { "Next", "Kiel", "Next", "Rostock", "Next", "Rostock", "Previous", "Kiel", "Previous", "Flensburg", "Previous", "Flensburg" };
		for (int i = 0; i < steps.length; i += 2) {
			clickMenu(steps[i]);
			assertTrue(steps[i] + ": " + page(), page().contains("<h1>" + steps[i + 1] + "</h1>"));
		}
	}
}
