/*
 * Robolectric tests for ChooseSatsActivity, the main menu that shows a service page in a WebView
 * and turns its links into actions. Each test first sets preferences such as privacy consent,
 * location mode and a manual city, then launches the activity and plays the WebView's part by
 * hand: pageFinished calls the client's onPageFinished and click calls shouldOverrideUrlLoading,
 * each followed by idling the main looper. MenuPageShadow replaces the page title so the menu can
 * tell its own page from another one, such as a WiFi login. Results are read from started intents,
 * dialogs, toasts and stored preferences.
 */
package com.cylanix.android.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * MenuPageShadow applies to every test in the class; the error-report test adds NoWebViewDatabase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChooseSatsActivityTest.MenuPageShadow.class)
public class ChooseSatsActivityTest {
	/** The host's WebView: its page title is that of the page its URL serves, read from the service. */
	@Implements(WebView.class)
	public static class MenuPageShadow extends ShadowWebView {
		/** A page that the network serves in place of the menu, such as a WiFi login; null for none. */
		static String servedTitle;

		@Implementation
		@Override
		protected String getTitle() {
			// A set servedTitle wins, standing for a page the network put in place of the menu.
			if (servedTitle != null) {
				return servedTitle;
			}
			// Otherwise the last loaded URL is fetched and the first <title> text is returned; the
			// lazy group stops at the first closing tag. Any failure, a refused connection or a
			// bad URL, gives null.
			try (InputStream in = new URL(getLastLoadedUrl()).openStream()) {
				Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return m.find() ? m.group(1) : null;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/** The host without a WebView database. */
	@Implements(WebViewDatabase.class)
	public static class NoWebViewDatabase {
		@Implementation
		protected static WebViewDatabase getInstance(Context context) {
			// Returning null makes the activity find no WebView database.
			return null;
		}
	}

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.useRealClock();
		// servedTitle is static, so it is reset before each test to keep one test's page from
		// leaking into the next.
		MenuPageShadow.servedTitle = null;
		// The same preference file the app uses, so values put here are what the activity reads on
		// launch.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AGI_AR_prefs", 0);
	}

	private void agreePrivacy() {
		prefs.edit().putBoolean("privacyAgree", true).commit();
	}

	private void manualCity() {
		prefs.edit().putString("loc", "manual").putString("manualCity", "London/City, United Kingdom, Europe")
			.putFloat("manualLat", 51.5f).putFloat("manualLon", -0.5f).commit();
	}

	private static ChooseSatsActivity launch(Intent intent) {
		// A null intent lets Robolectric supply its default launch intent.
		return Robolectric.buildActivity(ChooseSatsActivity.class, intent).setup().get();
	}

	private static WebView web(ChooseSatsActivity activity) {
		return activity.findViewById(R.id.mainWebView);
	}

	/** The host tells the menu that its page finished loading. */
	private static void pageFinished(ChooseSatsActivity activity) {
		WebView web = web(activity);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Idling runs whatever the client posted, such as dismissing the spinner, before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(ChooseSatsActivity activity, String link) {
		WebView web = web(activity);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void mainMenuLoadsTheServicesMenuPageBehindASpinner() {
		agreePrivacy();
		ChooseSatsActivity activity = launch(null);
		String url = shadowOf(web(activity)).getLastLoadedUrl();
		// The menu URL carries v=1.0, i=1 and w and h as whole numbers.
		assertTrue(url.matches("http://satellite-data\\.example/MobileApps/MainMenu\\.aspx\\?v=1\\.0&i=1&w=\\d+&h=\\d+"));
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		pageFinished(activity);
		assertFalse(spinner.isShowing());
		// Nothing was loaded with loadDataWithBaseURL, so the offline menu was not shown.
		assertNull("no offline menu", shadowOf(web(activity)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void privacyNoteOnFirstLaunchIsStoredOnOk() {
		ChooseSatsActivity activity = launch(null);
		assertEquals("Privacy notice", latestAlertTitle());
		// OK stores privacyAgree as true; the later launch then skips the notice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("privacyAgree", false));
		// Cleared so the latest dialog below belongs to the second launch, which shows the spinner
		// first.
		ShadowDialog.reset();
		ChooseSatsActivity next = launch(null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		pageFinished(next);
		// The menu's privacy link shows the same notice again.
		click(next, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=privacy");
		assertEquals("Privacy notice", latestAlertTitle());
	}

	@Test
	public void anotherPageOrACancelledSpinnerShowsTheOfflineMenu() {
		agreePrivacy();
		// A title that differs from the menu page's, so the loaded page is taken as foreign and
		// the offline menu is shown instead.
		MenuPageShadow.servedTitle = "Guest WiFi login";
		ChooseSatsActivity activity = launch(null);
		pageFinished(activity);
		String page = shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("href=\"?g=offlinedemo\""));
		click(activity, "file:///android_asset/?g=offlinedemo");
		Intent ar = shadowOf(activity).getNextStartedActivity();
		assertEquals(AugmentedRealityActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals("offlinedemo", ar.getStringExtra("category"));
		click(activity, "file:///android_asset/?a=prefs");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		String menuUrl = shadowOf(web(activity)).getLastLoadedUrl();
		// Reload from the offline menu loads the service menu URL again behind a new spinner.
		click(activity, "file:///android_asset/?a=reload");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(menuUrl, shadowOf(web(activity)).getLastLoadedUrl());

		ChooseSatsActivity waiting = launch(null);
		// Cancelling the spinner before the page finishes also falls back to the offline menu,
		// which offers a reload link.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web(waiting)).getLastLoadDataWithBaseURL().data.contains("?a=reload"));
	}

	@Test
	public void categoryLinkStartsTheArViewWithTheLocationOrAsksForOne() {
		agreePrivacy();
		manualCity();
		ChooseSatsActivity activity = launch(null);
		pageFinished(activity);
		// The #top fragment does not reach the category, which is still "gps-ops".
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?g=gps-ops#top");
		Intent ar = shadowOf(activity).getNextStartedActivity();
		assertEquals(AugmentedRealityActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals("gps-ops", ar.getStringExtra("category"));
		assertEquals("London/City, United Kingdom, Europe", ar.getStringExtra("locName"));
		assertEquals(51.5, ar.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(-0.5, ar.getDoubleExtra("lon", 0), 1e-6);
		// The default here is 1, so 0 shows the altitude extra was set.
		assertEquals(0, ar.getDoubleExtra("alt", 1), 0);

		// With GPS mode and no fix, the category link cannot start the AR view: an Unknown
		// location alert shows and permissions are requested.
		prefs.edit().putString("loc", "gps").commit();
		ChooseSatsActivity nowhere = launch(null);
		pageFinished(nowhere);
		click(nowhere, "http://satellite-data.example/MobileApps/MainMenu.aspx?g=gps-ops");
		assertEquals("Unknown location", latestAlertTitle());
		assertEquals("only the permission request", "android.content.pm.action.REQUEST_PERMISSIONS",
			shadowOf(nowhere).getNextStartedActivity().getAction());
	}

	@Test
	public void locationFromGpsOrTheManualCityReachesThePage() throws Exception {
		agreePrivacy();
		prefs.edit().putString("loc", "gps").commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		org.robolectric.android.controller.ActivityController<ChooseSatsActivity> controller =
			Robolectric.buildActivity(ChooseSatsActivity.class).setup();
		// The page script reaches the activity through an object registered as "SatAR"; its
		// methods need @JavascriptInterface to be callable from the page.
		Object page = shadowOf(web(controller.get())).getJavascriptInterface("SatAR");
		assertTrue(page.getClass().getMethod("GetLocationName").isAnnotationPresent(JavascriptInterface.class));
		assertTrue(page.getClass().getMethod("GetLocationNameID").isAnnotationPresent(JavascriptInterface.class));
		// No location name yet: no fix has arrived.
		assertNull(page.getClass().getMethod("GetLocationName").invoke(page));

		// the launcher asks for the permissions; the user grants them in the dialog, which pauses
		// it, and the GPS has its fix when the menu resumes
		String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CAMERA), Arrays.asList(asked));
		// Pausing and resuming around the grant and the new fix makes the menu read the last known
		// location on resume.
		controller.pause();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-75.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		controller.resume();
		assertEquals("Automatic (GPS)", page.getClass().getMethod("GetLocationName").invoke(page));
		pageFinished(controller.get());
		click(controller.get(), "http://satellite-data.example/MobileApps/MainMenu.aspx?g=gps-ops");
		Intent ar = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(40.0, ar.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(-75.5, ar.getDoubleExtra("lon", 0), 1e-6);
		// Kept to show that switching to the manual city changes the ID, so the page can tell the
		// location changed.
		Object id = page.getClass().getMethod("GetLocationNameID").invoke(page);

		controller.pause();
		manualCity();
		controller.resume();
		assertEquals("London/City, United Kingdom, Europe", page.getClass().getMethod("GetLocationName").invoke(page));
		assertNotEquals(id, page.getClass().getMethod("GetLocationNameID").invoke(page));
	}

	@Test
	public void aCoarseUpdateDoesNotReplaceAFineOne() {
		agreePrivacy();
		prefs.edit().putString("loc", "gps").commit();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// a phone whose fused provider gives the fine fixes and its network provider the coarse ones
		Criteria fineOnly = new Criteria();
		fineOnly.setAccuracy(Criteria.ACCURACY_FINE);
		fineOnly.setPowerRequirement(Criteria.POWER_LOW);
		// The fused provider is given fine accuracy while the network provider keeps its own
		// coarse properties; GPS is off.
		shadowOf(lm).setProviderProperties(LocationManager.FUSED_PROVIDER, new ShadowLocationManager.ProviderProperties(fineOnly));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ChooseSatsActivity activity = launch(new Intent());
		Location fine = new Location(LocationManager.FUSED_PROVIDER);
		fine.setLatitude(40.0);
		shadowOf(lm).simulateLocation(fine);
		Location coarse = new Location(LocationManager.NETWORK_PROVIDER);
		coarse.setLatitude(41.0);
		// The coarse fix at latitude 41 arrives after the fine one at 40, yet the AR view gets 40.
		shadowOf(lm).simulateLocation(coarse);
		shadowOf(Looper.getMainLooper()).idle();
		pageFinished(activity);
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?g=gps-ops");
		Intent ar = shadowOf(activity).getNextStartedActivity();
		assertEquals("Automatic (GPS)", ar.getStringExtra("locName"));
		assertEquals(40.0, ar.getDoubleExtra("lat", 0), 1e-6);
	}

	@Test
	public void searchQuerySuggestionAndNameLink() throws Exception {
		agreePrivacy();
		manualCity();
		ChooseSatsActivity menu = launch(null);
		pageFinished(menu);
		click(menu, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=search");

		// The query is form-encoded into the menu URL: "ISS (Z" becomes "ISS+%28Z".
		ChooseSatsActivity searched = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ISS (Z"));
		assertTrue(shadowOf(web(searched)).getLastLoadedUrl().endsWith("&q=ISS+%28Z"));
		assertEquals("Searching categories...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		// the search box's suggestions, as the search dialog asks for them
		Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
			Uri.parse("content://com.cylanix.android.augmentedreality.SatelliteProvider/search_suggest_query/ISS"),
			null, " ? ", new String[] { "ISS (Z" }, null);
		// The provider answers the suggestion query with ISS (ZARYA) as its first row.
		assertTrue(suggestions.moveToFirst());
		assertEquals("ISS (ZARYA)", suggestions.getString(SatelliteProvider.SatelliteNameColumn));
		// Each suggestion carries a data URI; viewing it loads the menu with "sug" set to the
		// encoded name.
		Uri data = Uri.parse(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		ChooseSatsActivity suggested = launch(new Intent(Intent.ACTION_VIEW, data));
		assertTrue(shadowOf(web(suggested)).getLastLoadedUrl().endsWith("&sug=ISS+%28ZARYA%29"));

		pageFinished(suggested);
		click(suggested, "http://satellite-data.example/MobileApps/MainMenu.aspx?sn=ISS+(ZARYA)");
		// The sn value "ISS+(ZARYA)" reaches the category re-encoded, as
		// "search&sn=ISS+%28ZARYA%29".
		assertEquals("search&sn=ISS+%28ZARYA%29", shadowOf(suggested).getNextStartedActivity().getStringExtra("category"));
	}

	@Test
	public void bigMenuAndBackToTheSmallOne() {
		agreePrivacy();
		ChooseSatsActivity activity = launch(null);
		String small = shadowOf(web(activity)).getLastLoadedUrl();
		pageFinished(activity);
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=big");
		// The big menu is the small menu's URL with "&more=y" appended.
		assertEquals(small + "&more=y", shadowOf(web(activity)).getLastLoadedUrl());
		pageFinished(activity);
		// Back is consumed (returns true) and loads the small menu again instead of leaving.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(small, shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void menuOptionsAndLinks() {
		agreePrivacy();
		ChooseSatsActivity activity = launch(null);
		// A link to another host before the page has finished shows "Menu redirected".
		click(activity, "http://portal.example/login");
		assertEquals("Menu redirected", latestAlertTitle());
		pageFinished(activity);

		shadowOf(activity).clickMenuItem(1);
		// Menu item 1 reloads the WebView; the page's reload link does the same, bringing the
		// count to 2.
		assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=reload");
		assertEquals(2, shadowOf(web(activity)).getReloadInvocations());
		shadowOf(activity).clickMenuItem(2);
		// Menu item 2 and the about link both open the about page with the version as a query
		// parameter.
		assertEquals("http://satellite-data.example/MobileApps/about.htm?version=1.0", shadowOf(activity).getNextStartedActivity().getDataString());
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=about");
		assertEquals("http://satellite-data.example/MobileApps/about.htm?version=1.0", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(3);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, "http://satellite-data.example/MobileApps/MainMenu.aspx?a=dance");
		// A link action the menu does not know gives an "Unknown link" alert.
		assertEquals("Unknown link", latestAlertTitle());
	}

	@Test
	@Config(shadows = NoWebViewDatabase.class)
	public void missingWebViewDatabaseIsReportedOncePerVersion() {
		ChooseSatsActivity activity = launch(null);
		assertEquals("Satellite AR: Error", latestAlertTitle());
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Thank you, the error report was received.", ShadowToast.getTextOfLatestToast());
		// The report is recorded as version, key and a trailing "|", so ShouldReportError for
		// version 1 and this key now says no.
		assertEquals("1|WebViewDBNull|", prefs.getString("errorsReported", ""));
		assertFalse(SettingsActivity.ShouldReportError(prefs, 1, "WebViewDBNull"));
		ShadowToast.reset();
		launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		// The second launch of the same version sends no report, so no toast appears.
		assertNull("no second report", ShadowToast.getLatestToast());
		activity.finish();
	}
}
