/*
 * Builds the app's settings screen in code on top of one named preferences file, and offers static
 * readers that the rest of the app can call to get each setting with the same key and default the
 * screen uses. Each list pairs display labels with stored values in parallel arrays, so a summary
 * is found by looking up the stored value's index. Location changes go through a shared-preference
 * listener that keeps the location list and its summary in step with whatever is written to the
 * file. The class also keeps a per-version list of reported error codes in the same file.
 */
package com.cylanix.android.augmentedreality;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	// constants
	public static final String PREFS_NAME = "AGI_AR_prefs";
	
	/**
	 * Key and stored values for the background list; the values, not the display labels, are what
	 * get written to the file.
	 */
	public static final String BACKGROUND_NAME = "background";
	public static final String BACKGROUND_NAME_CAM = "camera";
	public static final String BACKGROUND_NAME_BLUE = "blue";
	public static final String BACKGROUND_NAME_BLACK = "black";
	public static final String DEFAULT_BACKGROUND = BACKGROUND_NAME_CAM;
	
	public static final String LOCATION_NAME = "loc";
	public static final String LOCATION_NAME_GPS = "gps";
	public static final String LOCATION_NAME_COARSE = "coarse";
	public static final String LOCATION_NAME_MANUAL = "manual";
	/**
	 * Keys for the manual city and its coordinates; nothing on this screen writes them, so the
	 * readers return the defaults below until other code stores values.
	 */
	public static final String LOCATION_MANUAL_CITY_NAME = "manualCity";
	public static final String LOCATION_MANUAL_LAT_NAME = "manualLat"; 
	public static final String LOCATION_MANUAL_LON_NAME = "manualLon";
	public static final String DEFAULT_LOCATION = LOCATION_NAME_COARSE;
	public static final String DEFAULT_LOCATION_CITY = "Exton, PA, USA";
	public static final float DEFAULT_LOCATION_LAT = 40.03875f;
	public static final float DEFAULT_LOCATION_LON = -75.59675f;
	
	public static final String STARMAP_NAME = "showStarMap";
	public static final Boolean DEFAULT_SHOW_STARMAP = true;
	
	public static final String SHOW_FPS_NAME = "showFPS";
	public static final Boolean DEFAULT_SHOW_FPS = false;
	
	public static final String MANUAL_STEERING_NAME = "manualSteering";
	public static final Boolean DEFAULT_MANUAL_STEERING = false; 

	public static final String SHOW_CALIBRATE_WARN_NAME = "showCalibrateWarn";
	public static final Boolean DEFAULT_SHOW_CALIBRATE_WARN = true; 
	
	/**
	 * Key for the reported-error list, stored as version|code|code|, which ShouldReportError reads
	 * and ReportedError rewrites.
	 */
	public static final String ERROR_REPORT_NAME = "errorsReported";
	
	/**
	 * Read only through GetPrivacyAgreed, which falls back to false; no control on this screen
	 * writes it.
	 */
	public static final String PRIVACY_AGREE_NAME = "privacyAgree";

	/**
	 * Labels and values are parallel arrays: label i describes value i, and the summary lookups
	 * rely on that pairing.
	 */
	private String[] _backgroundEntries = null;
	private String[] _backgroundEntryValues = null;
	private String[] _locationEntries = null;
	private String[] _locationEntryValues = null;
	/**
	 * Kept so onSharedPreferenceChanged can resync the location list when the setting changes
	 * outside its own dialog.
	 */
	private ListPreference _locationPref = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// grab the shared prefs
    	getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
    	// The manager must point at PREFS_NAME before the screen is created and the prefs are
    	// fetched, or the screen and listener would use the default file and the static readers
    	// would not see its values.
    	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
    	final SharedPreferences settings = getPreferenceManager().getSharedPreferences();
    	// Registered so that any write to the location or manual-city keys in this file refreshes
    	// the location summary while the screen is open.
    	settings.registerOnSharedPreferenceChangeListener(this);
    	
    	// build the settings layout
    	PreferenceCategory prefCat = new PreferenceCategory(this);
    	prefCat.setTitle("Settings");
    	root.addPreference(prefCat);
        
    	// create the location settings entries
    	_locationEntries = new String[3];
    	_locationEntryValues = new String[3];
    	_locationEntries[0] = "Best automatic (GPS)";
    	_locationEntryValues[0] = LOCATION_NAME_GPS;
    	_locationEntries[1] = "Coarse (Network)";
    	_locationEntryValues[1] = LOCATION_NAME_COARSE;
    	_locationEntries[2] = "Manual...";
    	_locationEntryValues[2] = LOCATION_NAME_MANUAL;
		final ListPreference locationPref = new ListPreference(this);
		_locationPref = locationPref;
		locationPref.setEntries(_locationEntries);
		locationPref.setEntryValues(_locationEntryValues);
		locationPref.setDialogTitle("My location");
		locationPref.setKey(LOCATION_NAME);
		locationPref.setTitle("My location");
		locationPref.setDefaultValue(DEFAULT_LOCATION);
		locationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Choosing manual opens CitySearchActivity and passes the current manual city, or
				// the default, as prevCity. Returning true still lets the list save the new value,
				// and the summary is updated later in onSharedPreferenceChanged.
				if (newValue.toString().compareTo(LOCATION_NAME_MANUAL) == 0)
				{
					//the selected location choice was "manual"
					startActivity(new Intent()
				    	.setClassName(SettingsActivity.this, "com.cylanix.android.augmentedreality.CitySearchActivity")
				    	.putExtra("prevCity", GetManualCitySetting(settings)));
				}
				
				return true;
			}
		});
		prefCat.addPreference(locationPref);
		
    	// create the background settings entries
    	_backgroundEntries = new String[3];
    	_backgroundEntryValues = new String[3];
    	_backgroundEntries[0] = "Camera preview";
    	_backgroundEntryValues[0] = BACKGROUND_NAME_CAM;
    	_backgroundEntries[1] = "Sky blue";
    	_backgroundEntryValues[1] = BACKGROUND_NAME_BLUE;
    	_backgroundEntries[2] = "Night black";
    	_backgroundEntryValues[2] = BACKGROUND_NAME_BLACK;
		final ListPreference backgroundPref = new ListPreference(this);
		backgroundPref.setEntries(_backgroundEntries);
		backgroundPref.setEntryValues(_backgroundEntryValues);
		backgroundPref.setDialogTitle("Choose background");
		backgroundPref.setKey(BACKGROUND_NAME);
		backgroundPref.setTitle("Background");
		backgroundPref.setDefaultValue(DEFAULT_BACKGROUND);
		backgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The summary is built from newValue because the list has not yet stored the new
				// value when this listener runs.
				backgroundPref.setSummary(GetBackgroundSummary(newValue.toString()));
				return true;
			}
		});
		prefCat.addPreference(backgroundPref);
    	
		// The checkboxes need no listeners; each one persists under its key and is read back by
		// the matching static reader with the same default.
		CheckBoxPreference starMapPref = new CheckBoxPreference(this);
		starMapPref.setKey(STARMAP_NAME);
		starMapPref.setTitle("Show Star Map");
		starMapPref.setSummary("Display white dots as star locations");
		starMapPref.setDefaultValue(DEFAULT_SHOW_STARMAP);
		prefCat.addPreference(starMapPref);

		CheckBoxPreference showFpsPref = new CheckBoxPreference(this);
		showFpsPref.setKey(SHOW_FPS_NAME);
		showFpsPref.setTitle("Show FPS");
		showFpsPref.setSummary("Display frames per second, to test screen update performance");
		showFpsPref.setDefaultValue(DEFAULT_SHOW_FPS);
		prefCat.addPreference(showFpsPref);

		CheckBoxPreference manualSteeringPref = new CheckBoxPreference(this);
		manualSteeringPref.setKey(MANUAL_STEERING_NAME);
		manualSteeringPref.setTitle("Allow manual steering");
		manualSteeringPref.setSummary("Drag a finger across the display to rotate the view");
		manualSteeringPref.setDefaultValue(DEFAULT_MANUAL_STEERING);
		prefCat.addPreference(manualSteeringPref);
		
		CheckBoxPreference calibrateWarnPref = new CheckBoxPreference(this);
		calibrateWarnPref.setKey(SHOW_CALIBRATE_WARN_NAME);
		calibrateWarnPref.setTitle("Compass warnings");
		calibrateWarnPref.setSummary("Show a message if compass needs calibration");
		calibrateWarnPref.setDefaultValue(DEFAULT_SHOW_CALIBRATE_WARN);
		prefCat.addPreference(calibrateWarnPref);        
				
      	setPreferenceScreen(root);
      	
      	// Summaries are set last, after every preference is in the hierarchy and has loaded its
      	// stored value or default, so getValue returns that value here.
      	backgroundPref.setSummary(GetBackgroundSummary(backgroundPref.getValue()));
      	locationPref.setSummary(GetLocationSummary(locationPref.getValue()));
    }

	@Override
	protected void onDestroy()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Linear search of the background values; for example, "blue" matches index 1 and gives "Use
	 * background: Sky blue". An unknown value gives "Error", and value must not be null because
	 * compareTo would throw.
	 */
	private String GetBackgroundSummary(String value)
	{
		int index = 0;
		for (String background : _backgroundEntryValues)
		{
			if (background.compareTo(value) == 0)
				return "Use background: " + _backgroundEntries[index];
			index++;
		}
		return "Error";
	}
	
	private String GetLocationSummary(String value)
	{
		// Manual shows the stored city and the coordinates to four decimals, so a latitude of 12.5
		// prints as 12.5000. Other values map to their list label the same way as
		// GetBackgroundSummary and give "Error" when nothing matches.
		if (value.compareTo(LOCATION_NAME_MANUAL) == 0)
		{
			// Manual: <city> (<lat>, <lon>)
			SharedPreferences settings = getPreferenceManager().getSharedPreferences();
			return "Manual: " + GetManualCitySetting(settings) + 
				String.format(" (%.4f, %.4f)", GetManualLatSetting(settings), GetManualLonSetting(settings));
		}
		else
		{
			int index = 0;
			for (String location : _locationEntryValues)
			{
				if (location.compareTo(value) == 0)
					return _locationEntries[index];
				index++;
			}
		}
		return "Error";
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings, String key)
	{
		// Both keys matter because choosing manual and storing a new city each change the manual
		// summary. Other keys are ignored because their summaries are fixed or are set by their
		// own listener.
		if (key.compareTo(LOCATION_NAME) == 0 || key.compareTo(LOCATION_MANUAL_CITY_NAME) == 0)
		{
			// check ListPreference's current value really matches my LOCATION_NAME setting
			if (_locationPref.getValue().compareTo(GetLocationSetting(settings)) != 0)
			{
				// bring the ListPreference's value back in line with the stored setting
				_locationPref.setValue(GetLocationSetting(settings));
			}
			// The summary is rebuilt from the list's value after any resync, so it matches the
			// stored setting.
			_locationPref.setSummary(GetLocationSummary(_locationPref.getValue()));
		}
	}

	/**
	 * Returns true unless the stored list starts with this exact version and contains |errCode|.
	 * With "7|A|B|" stored, version 7 and code "A" give false, while version 8 or code "C" give
	 * true. An empty string, or one with no leading version (breakIndex of -1 or 0), also gives
	 * true.
	 */
	public static boolean ShouldReportError(
			SharedPreferences settings, 
			int versionCode, 
			String errCode)
	{
		String errorsReported = settings.getString(ERROR_REPORT_NAME, "");
		
		int breakIndex = errorsReported.indexOf('|');
		if (breakIndex <= 0 || 
			 errorsReported.substring(0, breakIndex).compareTo(Integer.toString(versionCode)) != 0 ||
			!errorsReported.contains("|" + errCode + "|"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Records errCode for this version. A missing or different version restarts the list, a code
	 * already present leaves it as it is, and any other code is appended. With "7|A|" stored,
	 * version 7 and code "B" give "7|A|B|", and version 8 with code "B" gives "8|B|".
	 */
	public static void ReportedError(
			SharedPreferences settings, 
			int versionCode, 
			String errCode)
	{
		String errorsReported = settings.getString(ERROR_REPORT_NAME, "");

		int breakIndex = errorsReported.indexOf('|');
		if (breakIndex <= 0 || 
				errorsReported.substring(0, breakIndex).compareTo(Integer.toString(versionCode)) != 0)
		{
			// start a new list for this version, dropping the old entries
			errorsReported = Integer.toString(versionCode) + '|';
		}
		else	
		if (errorsReported.contains("|" + errCode + "|"))
		{
			// then this error is not new to the errorReports
			return;
		}
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ERROR_REPORT_NAME, errorsReported + errCode + '|');
	    // commit writes synchronously, and its success result is ignored.
	    editor.commit();
	}
	
	/**
	 * Each reader takes the caller's SharedPreferences and repeats the screen's key and default;
	 * the background reader falls back to camera, which matches DEFAULT_BACKGROUND.
	 */
	public static String GetBackgroundSetting(SharedPreferences settings) 
	{
		return settings.getString(BACKGROUND_NAME, BACKGROUND_NAME_CAM);
    }
    
	public static String GetLocationSetting(SharedPreferences settings) 
	{
		return settings.getString(LOCATION_NAME, DEFAULT_LOCATION);
    }
	
	public static String GetManualCitySetting(SharedPreferences settings) 
	{
		return settings.getString(LOCATION_MANUAL_CITY_NAME, DEFAULT_LOCATION_CITY);
    }
	
	/**
	 * The coordinates are read with getFloat, which throws if a value of another type was stored
	 * under the same key.
	 */
	public static float GetManualLatSetting(SharedPreferences settings) 
	{
		return settings.getFloat(LOCATION_MANUAL_LAT_NAME, DEFAULT_LOCATION_LAT);
    }
	
    public static float GetManualLonSetting(SharedPreferences settings) 
	{
		return settings.getFloat(LOCATION_MANUAL_LON_NAME, DEFAULT_LOCATION_LON);
    }
    
    /**
     * The boolean defaults are boxed Boolean constants and are unboxed when passed to getBoolean.
     */
    public static boolean GetStarMapSetting(SharedPreferences settings) 
	{
		return settings.getBoolean(STARMAP_NAME, DEFAULT_SHOW_STARMAP);
    }
    
    public static boolean GetShowFPSSetting(SharedPreferences settings) 
	{
		return settings.getBoolean(SHOW_FPS_NAME, DEFAULT_SHOW_FPS);
    }
    
	public static boolean GetManualSteeringSetting(SharedPreferences settings) 
	{
		return settings.getBoolean(MANUAL_STEERING_NAME, DEFAULT_MANUAL_STEERING);
    }
	
	public static boolean GetCalibrateWarnSetting(SharedPreferences settings) 
	{
		return settings.getBoolean(SHOW_CALIBRATE_WARN_NAME, DEFAULT_SHOW_CALIBRATE_WARN);
    }

	public static boolean GetPrivacyAgreed(SharedPreferences settings) 
	{
		return settings.getBoolean(PRIVACY_AGREE_NAME, false);
    }
    
}
