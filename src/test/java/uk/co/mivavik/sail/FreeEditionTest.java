/*
 * Runs the app as the free edition, a single location at a time. It checks the banner and its ad
 * count, the Toasts of the free edition, and that a second place saved through the search replaces
 * the first. The replacement leaves one city, gives the first city's cached page as the fallback
 * text and removes the files folder of map images. Every URL of the free edition ends with FREE=1.
 */
package uk.co.mivavik.sail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ads.AdBanner;

public class FreeEditionTest extends AppTestBase {

	@Test
	public void theFreeEditionKeepsOneLocationAndShowsAnAdAfterEachPage() throws Exception {
		// Set before launch, because onCreate reads it to decide whether to hide the banner.
		MainActivity.FREE_VERSION = true;
		launch();
		assertEquals(app.getString(R.string.msgSelectCity), ShadowToast.getTextOfLatestToast());
		AdBanner banner = (AdBanner) main.findViewById(R.id.adBanner);
		assertEquals(View.VISIBLE, banner.getVisibility());

		saveLocation("Kiel");
		// Showing a page loads one more ad, so opening Pressure adds exactly one to this count.
		int ads = banner.getLoadedAds();
		assertTrue(ads > 0);
		clickMenu("Pressure");
		assertEquals(ads + 1, banner.getLoadedAds());
		clickMenu("4 days");
		File maps = new File(app.getFilesDir(), "files");
		assertTrue(maps.isDirectory());

		pick(search("Rostock"), 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.msgSelectCityAccept), ShadowToast.getTextOfLatestToast());
		backToMain();

		assertEquals(1, WebViewContentManager.appData.getCities().size());
		assertTrue(page(), page().contains("<h1>Rostock</h1>"));
		// 10046 is the wmo that LocationListTest discards with Kiel; its cached page now gives the
		// fallback text.
		assertTrue(WebViewContentManager.appData.getCachePage("10046", "4day").contains(app.getString(R.string.msgNoContentAvailable)));
		assertFalse("Kiel's map images are gone", maps.exists());
		assertTrue(AppData.linkResolver.getURL4Pagekey("4day", new ArrayList<String>(Arrays.asList("10170"))).endsWith("&FREE=1"));
		assertTrue(AppData.linkResolver.getSearchURL("Kiel").endsWith("&FREE=1"));
	}
}
