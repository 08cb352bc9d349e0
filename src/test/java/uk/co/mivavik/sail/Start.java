/*
 * Prints the screen twice, before and after saving a location, so a run shows both the empty start
 * and a forecast page. show puts the menu titles on one line, then prints the latest Toast and the
 * page as plain text. In that text, tags become spaces, &deg; becomes °, and runs of whitespace
 * are collapsed.
 */
package uk.co.mivavik.sail;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users start it, in Robolectric against the forecast server's stand-in; run by the
 * README's start command, it prints what the screen shows. With no location saved yet, the location
 * -Dlocation (Kiel if none) is found and saved through the search as a user does, then the page
 * -Dpage is chosen from the menu, if one is given.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		launch();
		show();

		saveLocation(System.getProperty("location", "Kiel"));
		if (System.getProperty("page") != null) {
			clickMenu(System.getProperty("page"));
		}
		show();
	}

	private void show() {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
		}
		System.out.println("Menu:    " + titles);
		System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Page:    " + page().replaceAll("<[^>]+>", " ").replaceAll("&deg;", "°").replaceAll("\\s+", " ").trim());
	}
}
