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

public class CityProvider extends ContentProvider {
	// The augmented reality city suggested search database.	
	
	// Columns in the city content provider list.
    public static final int CityNameColumn = 1;
    public static final int ProvinceNameColumn = 2;
    public static final int CityLatColumn = 4;
    public static final int CityLonColumn = 5;
    public static final Uri CONTENT_URI = Uri.parse("content://com.cylanix.android.augmentedreality.CityProvider");    // Uri for city search requests.
	
	private int _autoID = 0;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/cities";		// Our type is a list of city names.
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
		// Returns a list of cities matching the selectionArgs[0] string.
		// The number of results is 20 if selection is given, or 100 if selection is null.
		MatrixCursor cur = new MatrixCursor(new String[] {
				"_id",
				SearchManager.SUGGEST_COLUMN_TEXT_1,			// City
				SearchManager.SUGGEST_COLUMN_TEXT_2,			// Province, Country
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,		// Encoded URL for the city info.
				"cityLat",
				"cityLon"
			});
		if (selectionArgs == null) {
			throw new IllegalArgumentException(
					"selectionArgs must be provided for the Uri: " + uri);
		}
		if (this._autoID > 2000000000)
			this._autoID = 0;
		try {
			// Make the internet connection
			String serverURL = "http://mobile-data.example/MobileApps/Service.asmx/GetCities?name=" + URLEncoder.encode(selectionArgs[0], "utf-8") + "&limit=" + ((selection == null) ? "100" : "20");
			BasicResponseHandler responsehandler = new BasicResponseHandler();
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet webget = new HttpGet(serverURL);
			String msg;
			try {
				msg = httpclient.execute(webget, responsehandler);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			
			int index = msg.indexOf("<ArrayOfCityInfo");
			if (index < 0) {
				throw new Exception("Invalid response from server.  This could mean you need to log in as a WiFi guest, or there has been a network error.");
			}
			float lat=0, lon=0;
			String city, province, country;
			city = province = country = null;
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
				if (key.compareTo("/CityInfo") == 0) {
					// Add a city.
					cur.addRow(new Object[] {
							++this._autoID,
							city,
							province+", "+country,
							
							// We'll pass the city, latitude and longitude as URL parameters.
							CONTENT_URI.buildUpon().appendQueryParameter("city", city+", "+province+", "+country).appendQueryParameter("lat", Float.toString(lat)).appendQueryParameter("lon", Float.toString(lon)).build(),
							lat,
							lon
					});
				} else if (key.compareTo("Name") == 0) {
					city = val;
				} else if (key.compareTo("Province") == 0) {
					province = val;
				} else if (key.compareTo("Country") == 0) {
					country = val;
				} else if (key.compareTo("Latitude") == 0) {
					try {
						lat = Float.valueOf(val);
					} catch (Exception ignore) { }
				} else if (key.compareTo("Longitude") == 0) {
					try {
						lon = Float.valueOf(val);
					} catch (Exception ignore) { }
				}
			}
		} catch (Exception ex) {
			// Add a dummy city with the error message so we know something was wrong.
			cur.addRow(new Object[] {
					++this._autoID,
					"Error",
					ex.toString(),
					
					// We'll pass the error, along with a dummy city and location, as URL parameters.
					CONTENT_URI.buildUpon().appendQueryParameter("city", "error").appendQueryParameter("lat", "0").appendQueryParameter("lon", "0").appendQueryParameter("error", ex.toString()).build(),
					(float)0.0,
					(float)0.0
			});
		}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
