/*
 * Builds the request URLs for a marine forecast server. The constructor calls initLinkResolver,
 * which copies the unit preferences, locale language, default time zone, a screen size class and
 * the free flag into fields. Each URL builder then joins those fields with fixed query keys.
 * getURL4Pagekey chooses a builder from a page key after joining location ids with hyphens.
 * Because the fields are snapshots, initLinkResolver must run again after settings change before
 * new URLs reflect them. Values are appended as given, without encoding.
 */
package uk.co.mivavik.sail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * This class creates all URLs for the remote content manager / webview manager
 */
public class LinkResolver {
	/**
	 * getBaseURL puts a "/" between this base and its path. The path constants below already start
	 * with "/" and are appended directly.
	 */
	final static String BASE_URL = "http://api.marineforecast.example";
	final static String SAILING_URL = "/bin/sailing";
	final static String SAILING_12H_URL = "/bin/sailingcitytag";
	final static String SAILING_12DAYS_URL = "/bin/sailingforecast";
	final static String INIT_URL = "/bin/init";
	final static String SEARCH_URL = "/bin/findlocation";
	
	/**
	 * Each key constant ends in "=", so its value is concatenated straight after it. AMPERSAND
	 * separates pairs after QUERY_START.
	 */
	static final String QUERY_START = "?";
	static final String AMPERSAND = "&";
    static final String HTML_IDENTIFIER = "HTML=";
    static final String APP_IDENTIFIER = "APP=";
    static final String FREE_IDENTIFIER = "FREE=";
    static final String LANG_IDENTIFIER = "LANG=";
    static final String SI_IDENTIFIER = "SI=";
    static final String TI_IDENTIFIER = "TI=";
    static final String WI_IDENTIFIER = "WI=";
    static final String TZ_IDENTIFIER = "TZ=";
	static final String WMO_IDENTIFIER = "WMO=";
	static final String LOC_IDENTIFIER = "LOC=";
	static final String LATITUDE_IDENTIFIER = "LAT=";
	static final String LONGITUDE_IDENTIFIER = "LON=";
	static final String SCREEN_IDENTIFIER = "SCREEN=";
	static final String PAGEKEY_IDENTIFIER = "PAGEKEY=";
	static final String SEARCH_IDENTIFIER = "SEARCH=";

	/**
	 * Holds a zone ID such as "Europe/London" once initLinkResolver has run, and stays empty
	 * before that.
	 */
	private String timeZone = "";

	/**
	 * Used both as the pixel threshold in initLinkResolver and as the literal value sent with
	 * SCREEN=. The same applies to SCREEN_LORES.
	 */
	private Integer SCREEN_HIRES = 1024;
	private Integer SCREEN_LORES = 480;
	private String APP_ID = "SAIL";
	
	private String locale = "";
	
	private String tempUnit = "";
	private String distUnit = "";
	private String windUnit = "";
	
	/**
	 * Stays empty unless MainActivity.FREE_VERSION is set, then becomes "&FREE=1". It is appended
	 * last to every URL this class builds.
	 */
	private String freeAppSuffix = "";
	
	private String screenResSuffix = "";

	private final String TAG = "LinkResolver";
	
	public LinkResolver(Context ctx) {
		initLinkResolver(ctx);
	}
	
	
	/**
	 * Helper function, can be used to load application
	 * settings, for example after they changed
	 * 
	 * @param ctx
	 */
	public void initLinkResolver(Context ctx) {
		/**
		 * First, we gather all information we'll need to build the URLs
		 */

		// Load user preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A missing preference yields "", which is still sent as an empty parameter, for example
		// "SI=".
		tempUnit = settings.getString("temperatureUnit", "");
		distUnit = settings.getString("distanceUnit", "");
		windUnit = settings.getString("windUnit", "");
		
		// Get locale
		locale = ctx.getResources().getConfiguration().locale.getLanguage();
		
		// Get current timezone
		timeZone = TimeZone.getDefault().getID();

		// Determine current screen width
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
    	DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

       	// Hires needs either dimension to be at least 1024 px and a density no higher than
       	// DENSITY_HIGH (240 dpi). For example, 800x1280 at 213 dpi gives "1024". A 1080x1920
       	// screen at 480 dpi is too dense and gives "480".
       	if ((display.getWidth() >= SCREEN_HIRES || display.getHeight() >= SCREEN_HIRES) && metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
        	// hires
           	screenResSuffix = SCREEN_HIRES.toString();
        } else {
        	// lores
           	screenResSuffix = SCREEN_LORES.toString();
        }
    	
        if (MainActivity.LOGGING) Log.d(TAG, "ScreenWidth: " + screenResSuffix);
        
		// Check if free version is used
        if (MainActivity.FREE_VERSION) {
        	freeAppSuffix = AMPERSAND + FREE_IDENTIFIER +"1";
        }
	}
	

	
	
	
	/**
	 * Returns a URL for a given pagekey and location
	 * 
	 * @param pagekey
	 * @param wmo
	 * @return String
	 */
	public String getURL4Pagekey(String pagekey, ArrayList<String> wmo) {
		// Stays null for any page key not matched below, so callers receive null for unknown keys.
		String url = null;
		// All three day-range keys go to the same builder, which sends PAGEKEY=4day whatever key
		// was passed.
		if (pagekey.equals("4day") || pagekey.equals("8day") || pagekey.equals("12day")) {
			url = getSailTwelveDaysURL(buildWMOString(wmo));
		} else if (pagekey.equals("12hours")) {
			url = getSailTwelveHoursURL(buildWMOString(wmo));
		} else if (pagekey.equals("pressure") || pagekey.equals("precip") || pagekey.equals("wave")) {
			url = getSailMapsURL(buildWMOString(wmo), pagekey);
		} else if (pagekey.equals("wind") || pagekey.equals("wind_meer")) {
			url = getSailWindURL(buildWMOString(wmo), pagekey);
		}
		return url;
	}
	
	

	/**
	 * Generates WMO String
	 * 
	 * e.g.: 1000-1008-1026
	 * 
	 * @param wmo
	 * @return
	 */
	private String buildWMOString(ArrayList<String> wmo) {
		// ["1000","1008","1026"] becomes "1000-1008-1026", with a hyphen added only when another
		// element follows. A single element is returned as is. An empty list skips the loop and
		// gives "".
		String retWMO = "";
		if (wmo.size() != 1) {
			for (int i=0; i<wmo.size(); i++) {
				retWMO += wmo.get(i);
				if (wmo.size()>i+1) {
					retWMO += "-";
				}
			}
		} else {
			retWMO = wmo.get(0);
		}
		return retWMO;		
	}


	/**
	 * Returns a complete url for a given path
	 * 
	 * @param path
	 * @return
	 */
	public String getBaseURL(String path) {
		// Example: path "x.html" gives BASE_URL + "/x.html".
		return BASE_URL + "/" + path;
	}
	

	/**
	 * @param wmo
	 */
	public String getSailTwelveDaysURL(String wmo) {
		// The parameter order is the same in all four forecast builders. LOC= is always sent with
		// an empty value, and HTML is always 0.
		return BASE_URL + SAILING_12DAYS_URL + QUERY_START 
											+ HTML_IDENTIFIER + "0" 
											+ AMPERSAND + APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + SI_IDENTIFIER + distUnit 
											+ AMPERSAND + TI_IDENTIFIER + tempUnit 
											+ AMPERSAND + WI_IDENTIFIER + windUnit 
											+ AMPERSAND + TZ_IDENTIFIER + timeZone 
											+ AMPERSAND + WMO_IDENTIFIER + wmo
											+ AMPERSAND + LOC_IDENTIFIER
											+ AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix
											+ AMPERSAND + PAGEKEY_IDENTIFIER + "4day"
											+ freeAppSuffix;

	}

	/**
	 * @param wmo
	 */
	public String getSailTwelveHoursURL(String wmo) {
		// Same parameters as the twelve-day URL, but uses the 12-hour path and a fixed PAGEKEY of
		// 12hours.
		return BASE_URL + SAILING_12H_URL + QUERY_START 
											+ HTML_IDENTIFIER + "0" 
											+ AMPERSAND + APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + SI_IDENTIFIER + distUnit 
											+ AMPERSAND + TI_IDENTIFIER + tempUnit 
											+ AMPERSAND + WI_IDENTIFIER + windUnit 
											+ AMPERSAND + TZ_IDENTIFIER + timeZone 
											+ AMPERSAND + WMO_IDENTIFIER + wmo
											+ AMPERSAND + LOC_IDENTIFIER
											+ AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix
											+ AMPERSAND + PAGEKEY_IDENTIFIER + "12hours"
											+ freeAppSuffix;

	}

	/**
	 * @param wmo
	 * @param pagekey
	 */
	public String getSailMapsURL(String wmo, String pagekey) {
		// This string is identical to getSailWindURL's. Only the passed pagekey makes the two
		// requests differ.
		return BASE_URL + SAILING_URL + QUERY_START 
											+ HTML_IDENTIFIER + "0" 
											+ AMPERSAND + APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + SI_IDENTIFIER + distUnit 
											+ AMPERSAND + TI_IDENTIFIER + tempUnit 
											+ AMPERSAND + WI_IDENTIFIER + windUnit 
											+ AMPERSAND + TZ_IDENTIFIER + timeZone 
											+ AMPERSAND + WMO_IDENTIFIER + wmo
											+ AMPERSAND + LOC_IDENTIFIER + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix
											+ AMPERSAND + PAGEKEY_IDENTIFIER + pagekey
											+ freeAppSuffix;

	}

	/**
	 * @param wmo
	 * @param pagekey
	 */
	public String getSailWindURL(String wmo, String pagekey) {
		// Both pressure-type and wind pages use SAILING_URL. The caller's pagekey selects the
		// content.
		return BASE_URL + SAILING_URL + QUERY_START 
											+ HTML_IDENTIFIER + "0" 
											+ AMPERSAND + APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + SI_IDENTIFIER + distUnit 
											+ AMPERSAND + TI_IDENTIFIER + tempUnit 
											+ AMPERSAND + WI_IDENTIFIER + windUnit 
											+ AMPERSAND + TZ_IDENTIFIER + timeZone 
											+ AMPERSAND + WMO_IDENTIFIER + wmo
											+ AMPERSAND + LOC_IDENTIFIER + AMPERSAND + SCREEN_IDENTIFIER + screenResSuffix
											+ AMPERSAND + PAGEKEY_IDENTIFIER + pagekey
											+ freeAppSuffix;

	}
	
	

	/**
	 * @param needle
	 */
	public String getSearchURL(String needle) {
		// needle is inserted unencoded, so callers must URL-encode it first. Units, time zone and
		// screen are not sent for searches.
		return BASE_URL + SEARCH_URL + QUERY_START 
											+ APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + SEARCH_IDENTIFIER + needle
											+ freeAppSuffix;
	}

	

	/**
	 * @param longitude
	 * @param latitude
	 */
	public String getSearchURL(Double longitude, Double latitude) {
		// LAT is written before LON even though longitude is the first argument. The Double values
		// are converted with their toString form, so 51.5 becomes "51.5".
		return BASE_URL + SEARCH_URL + QUERY_START 
											+ APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ AMPERSAND + LATITUDE_IDENTIFIER + latitude
											+ AMPERSAND + LONGITUDE_IDENTIFIER + longitude
											+ freeAppSuffix;
	}

	

	/**
	 * Returns the URL of the init request
	 */
	public String getInitURL() {
		// The init request carries only the app id, the language and the free suffix.
		return BASE_URL + INIT_URL + QUERY_START 
											+ APP_IDENTIFIER + APP_ID 
											+ AMPERSAND + LANG_IDENTIFIER + locale 
											+ freeAppSuffix;
	}

	
}
