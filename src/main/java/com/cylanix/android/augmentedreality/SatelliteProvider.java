package com.cylanix.android.augmentedreality;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class SatelliteProvider extends ContentProvider {
	// The augmented reality satellite suggested search database.	
	
	// Columns in the satellite content provider list.
    public static final int SatelliteNameColumn = 1;
    public static final int SatelliteDescriptionColumn = 2;
    public static final Uri CONTENT_URI = Uri.parse("content://com.cylanix.android.augmentedreality.SatelliteProvider");    // Uri for satellite search requests.
	
	private int _autoID = 0;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/satellites";		// Our type is a list of satellite names.
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;  // Allow immediate use of this ContentProvider
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returns a list of satellites matching the selectionArgs[0] string.
		// The number of results is 20 if selection is given, or 100 if selection is null.
		MatrixCursor cur = new MatrixCursor(new String[] {
				"_id",
				SearchManager.SUGGEST_COLUMN_TEXT_1,			// Satellite Name
				SearchManager.SUGGEST_COLUMN_TEXT_2,			// Satellite Description
				SearchManager.SUGGEST_COLUMN_INTENT_DATA		// Encoded URL for the satellite info.
			});
		if (selectionArgs == null) {
			throw new IllegalArgumentException(
					"selectionArgs must be provided for the Uri: " + uri);
		}
		if (this._autoID > 2000000000)
			this._autoID = 0;
		try {
			// Make the internet connection
			String urlName = "http://mobile-data.example/MobileApps/Service.asmx/SuggestSats?name=" + URLEncoder.encode(selectionArgs[0], "utf-8") + "&limit=" + ((selection == null) ? "100" : "20");
			BasicResponseHandler responsehandler = new BasicResponseHandler();
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet webget = new HttpGet(urlName);
			String msg;
			try {
				msg = httpclient.execute(webget, responsehandler);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			
			int index = msg.indexOf("<ArrayOfSatInfo");
			if (index < 0) {
				throw new Exception("Invalid response from server.  This could mean you need to log in as a WiFi guest, or there has been a network error.");
			}
			String satName, satDesc;
			satName = satDesc = null;
			for (index=0;index >= 0;index=msg.indexOf('<',index+1)) {
				int startTag, endTag, startValue, endValue;
				startTag = index;
				endTag = msg.indexOf('>', startTag+1);
				
				if (endTag <= startTag)
					continue;
				startValue = endTag+1;
				endValue = msg.indexOf('<', startValue);
				if (endValue < startValue)
					continue;
				String key = msg.substring(startTag+1, endTag);
				String val = msg.substring(startValue,endValue);
				if (key.compareTo("/SatInfo") == 0) {
					// Add a satellite.
					cur.addRow(new Object[] {
							++this._autoID,
							satName,
							satDesc,
							
							// We'll pass the satellite name and description as URL parameters.
							CONTENT_URI.buildUpon().appendQueryParameter("sat", satName).appendQueryParameter("desc", satDesc).build()
					});
				} else if (key.compareTo("Name") == 0) {
					satName = val;
				} else if (key.compareTo("Desc") == 0) {
					satDesc = val;
				}
			}
		} catch (Exception ex) {
			// Add a dummy satellite with the error message so we know something was wrong.
			cur.addRow(new Object[] {
					++this._autoID,
					"Error",
					ex.toString(),
					
					// We'll pass the error in as a parameter
					CONTENT_URI.buildUpon().appendQueryParameter("sat", "error").appendQueryParameter("desc", "").appendQueryParameter("error", ex.toString()).build()
			});
		}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
