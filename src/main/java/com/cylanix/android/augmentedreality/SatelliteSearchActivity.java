/*
 * Searches satellites and acts differently for each intent action. ACTION_SEARCH queries
 * SatelliteProvider and lists the rows. ACTION_VIEW shows the name and description from the data
 * URI and finishes. A null action opens the search box, prefilled from the "prevCity" extra. The
 * same dismiss listener is set in every case, and a click on a list row shows that row and
 * finishes.
 */
package com.cylanix.android.augmentedreality;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class SatelliteSearchActivity extends ListActivity {
	/**
	 * Only assigned in the ACTION_SEARCH branch, which is also the only branch that fills the list
	 * that onListItemClick reads from.
	 */
	protected Cursor _cursor = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			// Quit as soon as the search is dismissed.
			@Override
			public void onDismiss() {
				SatelliteSearchActivity.this.finish();
			}
		});

		Intent intent = getIntent();
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// It was a searchable initiated search.
			String query = intent.getStringExtra(SearchManager.QUERY);
			// A null selection makes the provider ask the server for up to 100 results instead of
			// 20.
			this._cursor = managedQuery(SatelliteProvider.CONTENT_URI, null, null, new String[] {query}, null);
			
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
			// Show the satellite passed in the "data" and quit.
			Uri data = intent.getData();
			// For the provider's error row this shows "error" and an empty description, since the
			// "error" parameter is not read here.
			Toast.makeText(this, data.getQueryParameter("sat") + " " + data.getQueryParameter("desc"), Toast.LENGTH_SHORT).show();
			finish();
		} else if (intent.getAction() == null) {
			Bundle extras = intent.getExtras();
			String searchQuery = extras.getString("prevCity");
			// Passing true selects the prefilled text, and false limits the search to this
			// application's own searchable.
			startSearch(searchQuery, true, null, false);
		}
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// When an item is clicked, show the satellite's name and description
		// and quit.
		this._cursor.moveToPosition(position);
		// Columns 1 and 2 are SUGGEST_COLUMN_TEXT_1 and SUGGEST_COLUMN_TEXT_2 in the provider's
		// cursor.
		Toast.makeText(
				this,
				this._cursor.getString(SatelliteProvider.SatelliteNameColumn) + " " + this._cursor.getString(SatelliteProvider.SatelliteDescriptionColumn),
				Toast.LENGTH_SHORT).show();
		finish();              
    }
}
