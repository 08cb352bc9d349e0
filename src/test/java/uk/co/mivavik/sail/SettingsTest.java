/*
 * Changes the temperature and wind units in the Settings activity and checks that the next page
 * shows the new units and not the old ones. setValue stores the preference and so fires the
 * listener that MainActivity registered in onCreate; backToMain then runs its onRestart, which
 * reloads the pages.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

	@Test
	public void aChangedUnitShowsInTheNextPage() throws Exception {
		launch();
		saveLocation("Kiel");
		assertTrue(page(), page().contains("&deg;C") && page().contains(" kn<"));

		clickMenu("Settings");
		Settings settings = startedActivity(Settings.class).get();
		((ListPreference) settings.findPreference("temperatureUnit")).setValue("F");
		((ListPreference) settings.findPreference("windUnit")).setValue("bft");
		settings.finish();
		backToMain();

		assertTrue(page(), page().contains("<h1>Kiel</h1><h2>4 days</h2>"));
		assertTrue(page(), page().contains("&deg;F") && page().contains(" Bft<"));
		assertFalse(page(), page().contains("&deg;C"));
	}
}
