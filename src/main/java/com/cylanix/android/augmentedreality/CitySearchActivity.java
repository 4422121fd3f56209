package com.cylanix.android.augmentedreality;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class CitySearchActivity extends ListActivity {
	
	protected Cursor _cursor = null;		// Remember the cursor, so we can query the list for information about the city picked.
	protected boolean _closeWhenDone = false;	// When not launching from a Search Manager intent, just quit when the search is done.
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			// Override the onDismiss method so we can quit if we aren't using the SearchManager interface.
			@Override
			public void onDismiss() {
				CitySearchActivity.this.onSearchDone();
			}
		});
		Intent intent = getIntent();
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// It was a searchable initiated search.
			String query = intent.getStringExtra(SearchManager.QUERY);
			this._cursor = managedQuery(CityProvider.CONTENT_URI, null, null, new String[] {query}, null);
			
	        // Record and close the cursor when done
			startManagingCursor(_cursor);
			
			// Render the list.
			ListAdapter adapter = new SimpleCursorAdapter(
					this,
					android.R.layout.two_line_list_item,
					this._cursor,
					new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
					new int[] {android.R.id.text1, android.R.id.text2}
				);
			setListAdapter(adapter);
		}  else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// Show the search results window.  Using the "data", check for an error, and if one exists, report it.
			// Otherwise set the manual location.
			Uri data = intent.getData();
			String error;
			if ((error=data.getQueryParameter("error")) != null) {
				new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage(error)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	CitySearchActivity.this.finish();
		                }
					}).show();
			} else {
				// Commit the latitude and longitude. 
				CommitChange(data.getQueryParameter("city"), Float.parseFloat(data.getQueryParameter("lat")), Float.parseFloat(data.getQueryParameter("lon")));
				finish();
			}
		} else if (intent.getAction() == null) {
			// Launching because of a direct call to startActivity.   Don't quit until the search
			// gets dismissed.
			this._closeWhenDone = true;
			Bundle extras = intent.getExtras();
			String searchQuery = extras.getString("prevCity");
			startSearch(searchQuery, true, null, false);
		}
	}
	
	public void onSearchDone() {
		// Quit if the search is done and we were called without
		// an intent filter.
		if (this._closeWhenDone)
			finish();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// When an item is clicked, look up the information about the city
		// and then store it in the preferences and quit.
		this._cursor.moveToPosition(position);
		String city = this._cursor.getString(CityProvider.CityNameColumn);
		if (city.compareTo("Error") != 0)
			CommitChange(city+", "+this._cursor.getString(CityProvider.ProvinceNameColumn), this._cursor.getFloat(CityProvider.CityLatColumn), this._cursor.getFloat(CityProvider.CityLonColumn));
		finish();              
    }
	
	protected void CommitChange(String city, float lat, float lon) {
		// Set the location preferences.
		SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("loc", "manual");
	    editor.putString("manualCity", city);
    	editor.putFloat("manualLat", lat);
    	editor.putFloat("manualLon", lon);
	    editor.commit();
	}
}
