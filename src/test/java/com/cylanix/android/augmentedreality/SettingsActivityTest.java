/*
 * Robolectric tests that drive the settings screen, the city and satellite search activities and
 * their suggestion providers. They read the results back through SettingsActivity's static
 * getters, handing them the preferences file the test opens. List choices go through choose, which
 * mimics the dialog so that the activity's change listeners run. Suggestion rows come from
 * provider queries built by suggest, and the row's intent data starts a search activity the way a
 * picked suggestion would. The last test checks the error-report list, which is kept as one
 * preference string.
 */
package com.cylanix.android.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * The preferences handed to the app's getters. The assertions on values that the activities
	 * write expect those values to land in this same file.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Mode 0 is Context.MODE_PRIVATE. The default-value assertions below rely on this file
		// starting empty in each test.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AGI_AR_prefs", 0);
	}

	/** What a list preference does when the user picks a value in its dialog. */
	private static void choose(ListPreference pref, String value) {
		// As Android does, the listener decides first, and the value is stored only if it returns
		// true. A preference with no listener would throw NullPointerException here.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			pref.setValue(value);
		}
	}

	/**
	 * Builds the suggestion URI that a search box would send, and also passes the text as the
	 * selection argument for a " ? " selection. Uri.encode escapes the slash, so "London/C"
	 * becomes London%2FC and stays one path segment.
	 */
	private static Cursor suggest(String provider, String text) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(
			Uri.parse("content://com.cylanix.android.augmentedreality." + provider + "/search_suggest_query/" + Uri.encode(text)),
			null, " ? ", new String[] { text }, null);
	}

	private static Uri intentData(Cursor row) {
		// The cursor must already be on a row, which is why callers call moveToFirst before this.
		return Uri.parse(row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsShowSummariesAndStoreWhatTheAppReads() {
		// setup() runs the activity through create, start and resume, so its preferences and
		// listeners exist before findPreference.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference location = (ListPreference) settings.findPreference("loc");
		ListPreference background = (ListPreference) settings.findPreference("background");
		// These are the summaries on empty preferences, before any choice is made.
		assertEquals("Coarse (Network)", location.getSummary());
		assertEquals("Use background: Camera preview", background.getSummary());
		// The summary shows the entry label ("Sky blue") after the fixed prefix, while the stored
		// value is the entry value "blue".
		choose(background, "blue");
		assertEquals("Use background: Sky blue", background.getSummary());
		assertEquals("blue", SettingsActivity.GetBackgroundSetting(prefs));
		choose(location, "gps");
		assertEquals("Best automatic (GPS)", location.getSummary());
		assertEquals("gps", SettingsActivity.GetLocationSetting(prefs));
		for (String key : new String[] { "showStarMap", "showFPS", "manualSteering", "showCalibrateWarn" }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			box.setChecked(!box.isChecked());
		}
		// Each box was flipped, so these expectations imply the defaults: star map and calibrate
		// warning start on, FPS and manual steering start off.
		assertFalse(SettingsActivity.GetStarMapSetting(prefs));
		assertTrue(SettingsActivity.GetShowFPSSetting(prefs));
		assertTrue(SettingsActivity.GetManualSteeringSetting(prefs));
		assertFalse(SettingsActivity.GetCalibrateWarnSetting(prefs));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void manualLocationPicksACityFromTheService() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference location = (ListPreference) settings.findPreference("loc");
		choose(location, "manual");
		// Choosing "manual" must start the city search. The "manual" value itself is only asserted
		// once a city has been picked.
		Intent search = shadowOf(settings).getNextStartedActivity();
		assertEquals(CitySearchActivity.class.getName(), search.getComponent().getClassName());
		// The search gets the current manual city, which on empty preferences is this default.
		assertEquals("Exton, PA, USA", search.getStringExtra("prevCity"));
		Robolectric.buildActivity(CitySearchActivity.class, search).setup();

		// a suggestion picked in the search box
		Cursor cities = suggest("CityProvider", "London/C");
		assertTrue(cities.moveToFirst());
		assertEquals("London/City", cities.getString(CityProvider.CityNameColumn));
		// A VIEW intent carrying a suggestion's data makes the activity store that city and finish
		// at once, with no list shown.
		CitySearchActivity picked = Robolectric.buildActivity(CitySearchActivity.class, new Intent(Intent.ACTION_VIEW, intentData(cities))).setup().get();
		assertTrue(picked.isFinishing());
		assertEquals("manual", SettingsActivity.GetLocationSetting(prefs));
		// The stored name joins city, country and region. The coordinates are stored as floats.
		assertEquals("London/City, United Kingdom, Europe", SettingsActivity.GetManualCitySetting(prefs));
		assertEquals(51.5f, SettingsActivity.GetManualLatSetting(prefs), 1e-6);
		assertEquals(-0.5f, SettingsActivity.GetManualLonSetting(prefs), 1e-6);
		// Latitude and longitude appear with four decimals, so 51.5 shows as 51.5000 and -0.5 as
		// -0.5000.
		assertEquals("Manual: London/City, United Kingdom, Europe (51.5000, -0.5000)", location.getSummary());

		// a typed search, and a city picked from its list
		CitySearchActivity list = Robolectric.buildActivity(CitySearchActivity.class,
			new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Londrina")).setup().get();
		ListView view = list.getListView();
		// A typed search lists its matches. "Londrina" has exactly one, so item 0 is that city.
		assertEquals(1, view.getAdapter().getCount());
		shadowOf(view).performItemClick(0);
		assertTrue(list.isFinishing());
		assertEquals("Londrina, Brazil, Central and South America", SettingsActivity.GetManualCitySetting(prefs));
		// The tolerance is 1e-4 because the expected latitude is itself rounded to four decimals.
		assertEquals(-23.3333f, SettingsActivity.GetManualLatSetting(prefs), 1e-4);

		// a row that carries an error
		Uri error = CityProvider.CONTENT_URI.buildUpon().appendQueryParameter("city", "error").appendQueryParameter("lat", "0")
			.appendQueryParameter("lon", "0").appendQueryParameter("error", "java.net.UnknownHostException").build();
		// A row that carries an error parameter makes the activity show an alert instead of
		// storing a city: "Error" as the title and the error text as the message.
		Robolectric.buildActivity(CitySearchActivity.class, new Intent(Intent.ACTION_VIEW, error)).setup();
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("java.net.UnknownHostException", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void satelliteSearchListsSuggestionsAndShowsThePickedOne() {
		SatelliteSearchActivity list = Robolectric.buildActivity(SatelliteSearchActivity.class,
			new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ISS (Z")).setup().get();
		ListView view = list.getListView();
		assertEquals(1, view.getAdapter().getCount());
		shadowOf(view).performItemClick(0);
		// A click on a listed satellite toasts its name followed by its description, which here
		// starts with its SSC number, and then finishes the activity.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ISS (ZARYA) SSC 25544"));
		assertTrue(list.isFinishing());

		Cursor sats = suggest("SatelliteProvider", "ISS (Z");
		assertTrue(sats.moveToFirst());
		SatelliteSearchActivity picked = Robolectric.buildActivity(SatelliteSearchActivity.class, new Intent(Intent.ACTION_VIEW, intentData(sats))).setup().get();
		// The toast is the satellite's name, a space and the suggestion row's description column.
		assertEquals("ISS (ZARYA) " + sats.getString(SatelliteProvider.SatelliteDescriptionColumn), ShadowToast.getTextOfLatestToast());
		assertTrue(picked.isFinishing());
	}

	@Test
	public void errorsAreReportedOncePerVersionAndCode() {
		// With no stored list, any code is reported.
		assertTrue(SettingsActivity.ShouldReportError(prefs, 7, "A"));
		SettingsActivity.ReportedError(prefs, 7, "A");
		SettingsActivity.ReportedError(prefs, 7, "B");
		SettingsActivity.ReportedError(prefs, 7, "A");
		// The list is "version|code|code|...", and a repeated code is not added again.
		assertEquals("7|A|B|", prefs.getString("errorsReported", ""));
		assertFalse(SettingsActivity.ShouldReportError(prefs, 7, "A"));
		assertTrue(SettingsActivity.ShouldReportError(prefs, 7, "C"));
		assertTrue(SettingsActivity.ShouldReportError(prefs, 8, "A"));
		// 77 must not match the stored "7|" prefix, so the version has to be compared as a whole
		// field.
		assertTrue(SettingsActivity.ShouldReportError(prefs, 77, "A"));
		SettingsActivity.ReportedError(prefs, 8, "B");
		// Recording under another version drops the old codes and starts over.
		assertEquals("a new version starts a new list", "8|B|", prefs.getString("errorsReported", ""));
		prefs.edit().putString("errorsReported", "|A|").commit();
		// An empty version field ("|A|") matches no version, so A is reported again, and recording
		// it writes a fresh "8|A|".
		assertTrue("no version", SettingsActivity.ShouldReportError(prefs, 8, "A"));
		SettingsActivity.ReportedError(prefs, 8, "A");
		assertEquals("8|A|", prefs.getString("errorsReported", ""));
	}
}
