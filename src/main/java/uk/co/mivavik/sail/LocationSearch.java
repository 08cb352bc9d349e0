package uk.co.mivavik.sail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationSearch extends ListActivity {
	
	/**
	 * This class sends out location search queries to the server
	 * and displays the obtained resonse as a list for the user to select
	 * 
	 */

	
	public static AppData appData = null;
	Context context;
	private LinkResolver linkResolver;
	private String query;

	private HashMap<String, String> currentSelection;

	// class to load something from the web
	public static RemoteContentManager rcManager;
	
	// webviewmanager to store loaded weather data
	public static WebViewContentManager wvManager;

	private DialogInterface.OnClickListener dialogClickListener;

	ListView listResults;

	private final String TAG = "LocationSearch";

	/**
	 * checkInput uses a strict comparison, so a query needs at least 3 characters; "ab" is
	 * rejected.
	 */
	private final int MIN_SEARCH_LENGTH = 2;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		if (null == appData) {
			appData = new AppData(this);
		}

		// init linkresolver
		linkResolver = new LinkResolver(this);

		// create rcManager instance if not already existing
		if (null == rcManager) {
			rcManager = RemoteContentManager.getInstance(this);
			// wait for this manager to initialize
			while (!RemoteContentManager.ready) {
			}
		}

		// create wvManager instance if not already existing
		if (null == wvManager) {
		    wvManager = WebViewContentManager.getInstance(this);
		}
		
		// Check, if a value was supplied
		Intent intent = getIntent();
		// There are two entry modes: ACTION_SEARCH with a text query, or no action with
		// longitude/latitude extras from the current-location button.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Search query
			query = intent.getStringExtra(SearchManager.QUERY);
			
			performSearch();
		} else if (intent.getAction() == null) {
			// Position Data from "current location" button
			
			// Get parameters from current intent
			Bundle extras = intent.getExtras();
			
			// See whats passed to us
			if (extras.containsKey("longitude") && extras.containsKey("latitude")) {
				// Both keys must be present; otherwise the activity closes with the no-position
				// message.
				performLocationBasedSearch(extras.getDouble("longitude"), extras.getDouble("latitude"));
			} else {
				returnWithNoPositionData();
			}

		}
		
		// when a listing item is tapped
        final ListView listView = getListView();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// save selection as currentselection
	        	setCurrentSelection((HashMap<String, String>)listView.getItemAtPosition(position));
	        	
	        	// check if maximum amount of locations is reached
	        	if (appData.checkLocationMaximum()) {

		        	// check if currentLocation is already selected
		        	if (appData.checkLocationExists(currentSelection.get("wmo"))) {
		        		// output message
		            	Toast.makeText(LocationSearch.this, R.string.msgLocationAlreadySelected, Toast.LENGTH_LONG).show();

		            	resetCurrentSelection();
		        	} else {
		    			// display dialog
		    			showDialog();
		        	}
	        	} else {
	        		// output message
	            	Toast.makeText(LocationSearch.this, R.string.msgLocationMaximumReached, Toast.LENGTH_LONG).show();
	            	
	            	resetCurrentSelection();	            	
	        	}
            }
        });

        // prepare dialog listener
    	dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which){
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	            // first save current selection to preferences
    	        	saveCurrentSelection();

    	        	// show "success" message on screen
    	    		if (MainActivity.FREE_VERSION) {
    	    			// Free version
    		        	// output message
    		        	Toast.makeText(LocationSearch.this, R.string.msgSelectCityAccept, Toast.LENGTH_LONG).show();    	    			
    	    		} else {
    	    			// Pro version
    	    			Toast.makeText(LocationSearch.this, R.string.msgAddCityAccept, Toast.LENGTH_LONG).show();
    	    		}

    	    		finishListActivity();
    	            
    	            break;

    	        case DialogInterface.BUTTON_NEGATIVE:
		        	resetCurrentSelection();

    	    		if (MainActivity.FREE_VERSION) {
    	    			// Free version
		        	
		        	// output message		        	
		        	Toast.makeText(LocationSearch.this, R.string.msgSelectCityAbort, Toast.LENGTH_LONG).show();
		        	
		            
    	    		} else {
    	    			// Pro version
    	    			Toast.makeText(LocationSearch.this, R.string.msgAddCityAbort, Toast.LENGTH_LONG).show();
		        	}

		            
	            break;
    	        }
    	    }
    	};

	}
	

	/**
	 * Closes ListActivity
	 * 
	 */
	private void finishListActivity() {
		// When this activity is embedded in a parent, the result must be set on the parent for the
		// caller to receive it.
		if (this.getParent()==null) {
    		setResult(Activity.RESULT_OK);
    	} else {
    		this.getParent().setResult(Activity.RESULT_OK);
    	}
		finish();
	}


	/**
	 * Saves selected location to preferences and sets it as current location
	 * 
	 */
	private void saveCurrentSelection() {
		// save new city to preferences
		appData.addCity(currentSelection);
		// An entry with an empty wmo is stored but not made the current location. The wmo is read
		// before the field is nulled below.
		if (!currentSelection.get("wmo").equals("")) {
			// also set it as current location for weather data
			wvManager.setWmo(currentSelection.get("wmo"));
		}
    	currentSelection = null;
	}
	

	/**
	 * Resets current selection
	 * 
	 */
	private void resetCurrentSelection() {
    	currentSelection = null;
	}
	
	
	/**
	 * Sets current location selection
	 * 
	 * @param _currentSelection
	 */
	private void setCurrentSelection(HashMap<String, String> _currentSelection) {
		this.currentSelection = _currentSelection;
	}
	

	/**
	 * Displays dialog and collects response
	 */
	private void showDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (MainActivity.FREE_VERSION) {
			builder.setMessage(R.string.msgSelectCityConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener).setNegativeButton(R.string.buttonNo, dialogClickListener).show();
		} else {
			builder.setMessage(R.string.msgAddCityConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener).setNegativeButton(R.string.buttonNo, dialogClickListener).show();
		}
	}

	
	/**
	 * Loads location listing into list view
	 * 
	 * @param xmlString
	 */
	private void loadXMLIntoListView(String xmlString) {
		// An empty string changes nothing: no list is shown and the activity stays open.
		if (!xmlString.equals("")) {
			// create list to hold location data
			ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
			
			// parse xml string using dom
    		Document doc = XMLParser.XMLfromString(xmlString);
    		NodeList nl = doc.getElementsByTagName("location");

    		// A response containing no location elements closes the activity with
    		// RETURN_WITH_NO_SEARCH_RESULTS.
    		if (nl!=null && nl.getLength()>0) {
	    		// crawl through entries
	    		for (int i=0;i<nl.getLength();i++) {
		    		HashMap<String, String> map = new HashMap<String, String>();
		            Element e = (Element)nl.item(i);
		            if (MainActivity.LOGGING) Log.d(TAG, XMLParser.getValue(e, "name"));
		            // generate hashmap with location data
		            map.put("wmo", XMLParser.getValue(e, "wmo"));
		            map.put("zip", XMLParser.getValue(e, "zip"));
		            map.put("name", XMLParser.getValue(e, "name"));
		            map.put("country", XMLParser.getValue(e, "country"));
		            map.put("landkey", XMLParser.getValue(e, "landkey"));
		            mylist.add(map);
		        }
	    		
	            // bind and display listview
	            ListAdapter adapter = new SimpleAdapter(
	            		this, 
	            		mylist, 
	            		R.layout.add_location_listing_row, 
	            		new String[] { 
	            				"name", 
	            				"country" 
	        				}, 
	            		new int[] {
	            				R.id.cityName,
	            				R.id.countryName
	        				});
	            
	            setListAdapter(adapter);
    		} else {
    			returnWithNoResult();
    		}
		}
		
	}
	
	
	
	/**
	 * Sets result code and finishes activity
	 * when no results have been found
	 * 
	 */
	private void returnWithNoResult() {
		setResult(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS);
		// output message
		Toast.makeText(LocationSearch.this, R.string.msgAddCityNoResult, Toast.LENGTH_LONG).show();
		finish();
	}

	
	/**
	 * Sets result code and finishes activity
	 * when no location based data was supplied to search
	 * 
	 */
	private void returnWithNoPositionData() {
		setResult(MainActivity.RETURN_WITH_NO_SEARCH_RESULTS);
		// output message
		Toast.makeText(LocationSearch.this, R.string.msgCouldNotDetermineCurrentLocation, Toast.LENGTH_LONG).show();
		finish();
	}
	
	
	/**
	 * Checks minimum length for search query
	 * 
	 * @return
	 */
	private boolean checkInput() {
		return query.length()>MIN_SEARCH_LENGTH;
	}
	
	// Url Encode a search query
	private String urlEncode(String uri) {
		String encoded = uri;
		// An empty query is returned unchanged. If encoding fails, the raw query is used. Form
		// encoding turns spaces into "+", e.g. "St Malo" becomes "St+Malo".
		if (!uri.equals("")) {
			try { 
				// encode url with utf-8 encoding
				encoded = URLEncoder.encode(uri, "utf-8");
			} catch (UnsupportedEncodingException  e) {
				e.printStackTrace();
			}
		}

		return encoded;
	}
	
	
	// Performs the search, with a valid query
	private void performSearch(){
		// When offline, only a message is shown and no search starts; the activity stays open with
		// an empty list.
		if (!RemoteContentManager.connected) {
			// output message
			Toast.makeText(LocationSearch.this, R.string.msgOfflineMode, Toast.LENGTH_LONG).show();
		} else if (checkInput()) {
			String queryURL = linkResolver.getSearchURL(urlEncode(query));
			if (!queryURL.equals("")) {
				// initiate search task asynchronously
				new SearchTask().execute(queryURL);
			}
		} else {
			// output message
			Toast.makeText(LocationSearch.this, R.string.msgMinSearchStringLength, Toast.LENGTH_LONG).show();
		}
	}

	
	// Performs the search with a valid location data
	private void performLocationBasedSearch(Double longitude, Double latitude){
		
    	if (MainActivity.LOGGING) Log.d(TAG, "Search with Position: " + longitude.toString() + "LON, " + latitude.toString() + "LAT");
    	
		String queryURL = linkResolver.getSearchURL(longitude, latitude);
		if (!queryURL.equals("")) {
			// initiate search task asynchronously
			new SearchTask().execute(queryURL);
		}
	}
	
	
	/**
	 * 
	 * Searches for locations asynchronly
	 *
	 */
	private class SearchTask extends AsyncTask<String, Integer, String> {
		/**
		 * The dialog is bound to the activity context captured when the task is created.
		 */
		private ProgressDialog dialog = new ProgressDialog(context);
		
	    protected void onPreExecute() {
	        // Orientation is locked to the current one while the task runs, so a rotation does not
	        // recreate the activity under the open progress dialog. Both onPostExecute and
	        // onCancelled release the lock with SCREEN_ORIENTATION_SENSOR.
	        int currentOrientation = (getResources().getConfiguration()).orientation;        
	        if (currentOrientation==Configuration.ORIENTATION_PORTRAIT) {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
	        } else {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	        
	        dialog.setMessage(context.getString(R.string.msgSearchingLocation));
			// The dialog is not shown for an activity that is already finishing.
			if(!((Activity) context).isFinishing())
            {
                //show dialog
                dialog.show();
            }
	    }

	    protected String doInBackground(String... urls) {
	    	// An empty URL skips the request, and the empty result is then treated as no results.
	    	String returnString = "";
	    	
	    	if (!urls[0].equals("")) {
	        	// load data
	        	returnString = rcManager.readStringFromURL(urls[0]);
	    	}

	        return returnString;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }
	    protected void onCancelled() {
	    	super.onCancelled();
	    	
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }

	    protected void onPostExecute(String result) {
	    	// The dialog is dismissed and orientation released before the result is handled,
	    	// because both result paths may finish the activity.
	    	if (dialog.isShowing()) {
	            dialog.dismiss();
	        }

	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    	
	    	// A null or empty response closes the activity with the no-results message.
	    	if (result==null || result.equals("")) {
	    		returnWithNoResult();
	    	} else {
				loadXMLIntoListView(result);
	    	}
	    }

	}
	
}
