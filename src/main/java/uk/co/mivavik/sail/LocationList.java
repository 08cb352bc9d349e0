package uk.co.mivavik.sail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows and the backing list share one ArrayList with the adapter, so removals here show up after
 * notifyDataSetChanged.
 */
public class LocationList extends Activity implements View.OnClickListener {
	/**
	 * This Activity displays a list of all locations
	 * selected by the user and allows deleting them
	 * 
	 */
	
	public static AppData appData = null;
	Context context;
	private ListView listview;
	private ArrayList<HashMap<String, String>> locations;
	private MySimpleArrayAdapter adapter;

	private int currentSelection;
	
	public static WebViewContentManager wvManager;
	
	private DialogInterface.OnClickListener dialogClickListener;
	
	private final String TAG = "LocationList";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// create appData instance if not already existing
		if (null == appData) {
			// The static instance is created once and reused by later instances of this activity.
			appData = new AppData(this);
		}

		// create wvManager instance if not already existing
		if (null == wvManager) {
		    wvManager = WebViewContentManager.getInstance(this);
		}

		this.setContentView(R.layout.basic_listing);
		listview = this.findViewById(R.id.results_list);

		// load all locations
		locations = appData.getCities();

		// check if there are any locations saved
		if (this.locations.size() > 0) {
			// show listing if so
			adapter = new MySimpleArrayAdapter(this, this.locations);
			listview.setAdapter(adapter);
		} else {
			// otherwise return with message
			this.noLocationsExit();
		}
	}
	
	/**
	 * Adapter showing the saved locations, each with a discard button
	 */
	private class MySimpleArrayAdapter extends SimpleAdapter {
		private final Context context;
		private final ArrayList<HashMap<String, String>> values;

		public MySimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
			// The "city" mapping is effectively replaced by getView, which sets the row text
			// itself.
			super(context, values, R.layout.location_listing_row, new String[] { "city" }, new int[] { R.id.locationName });
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.location_listing_row, parent, false);
				
				// create a new ViewHolder
				holder = new ViewHolder();
				holder.text = rowView.findViewById(R.id.locationName);
				holder.image = rowView.findViewById(R.id.discardLocationButton);
				
								
				// One listener serves every discard button. The activity's onClick finds the row
				// through the holder stored in the button's tag.
				holder.image.setOnClickListener(LocationList.this);
				
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is read from the tag instead of being captured, because recycled
						// rows change position; holder.position is refreshed on every bind.
						final ViewHolder holder = (ViewHolder) v.getTag();
						wvManager.setWmo(locations.get(holder.position).get("wmo"));
						LocationList.this.finish();		
					}});

				
				rowView.setTag(holder);
				holder.image.setTag(holder);
			}
			else {
				// recycle ViewHolder
				holder = (ViewHolder) rowView.getTag();
			}

			
			holder.text.setText(values.get(position).get("city"));
			// This must be set on every bind, since a recycled row may now show a different item
			// and both click handlers read it.
			holder.position = position;
			return rowView;
		}
	}

	private static class ViewHolder {
		TextView text;
		ImageView image;
		int position;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.discardLocationButton:
				final ViewHolder holder = (ViewHolder) v.getTag();
				// The index is kept in a field because the dialog callback runs after this method
				// returns.
				currentSelection = holder.position;
	        	dialogClickListener = new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:
	        	            // remove current selection from preferences
	        	        	appData.removeCity(locations.get(currentSelection).get("wmo"));
	        	        	
	        	        	// remove WebView from content manager
	            			wvManager.removeCurrentEmptyWebView();
	            	        // The city is removed from storage before the list entry, because
	            	        // removeCity looks up the wmo through locations.get(currentSelection).
	            	        // Removing from the list first would read the wrong entry.
	            	        wvManager.load();
	        	        	
	        	        	// delete listing item
	        	        	locations.remove(currentSelection);
	        	        	adapter.notifyDataSetChanged();
	        	        	
	        	        	// check if list is now empty?
	        				if (locations.size()<1) {
	        					// When the last location is deleted, the activity closes with
	        					// RETURN_WITH_NO_LOCATIONS.
	        					noLocationsExit();
	        				}

	        				// output success message
	        				Toast.makeText(LocationList.this, R.string.msgDiscardLocationAccept, Toast.LENGTH_LONG).show();
	        	            
	        	            break;

	        	        case DialogInterface.BUTTON_NEGATIVE:
	        	            break;
	        	        }
	        	    }
	        	};
	        	new AlertDialog.Builder(this).setMessage(R.string.msgDiscardLocationConfirm).setPositiveButton(R.string.buttonYes, dialogClickListener).setNegativeButton(R.string.buttonNo, dialogClickListener).show();
				break;
		}
	}
	

	/**
	 * Helper function, makes sure user is returned,
	 * when list of current locations is empty.
	 * Then, a message is displayed.
	 */
	private void noLocationsExit() {
		// output message
		Toast.makeText(this, R.string.msgLocationListNoLocations, Toast.LENGTH_LONG).show();
		// This result code tells the caller that no saved locations remain.
		this.setResult(MainActivity.RETURN_WITH_NO_LOCATIONS);
		this.finish();
	}

}
