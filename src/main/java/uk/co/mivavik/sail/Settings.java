/*
 * Shows the preferences from R.xml.preferences; changing any value there makes MainActivity reload
 * its pages when it is back in front.
 */
package uk.co.mivavik.sail;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The units of the forecasts: temperature, distance and wind. LinkResolver reads them.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
