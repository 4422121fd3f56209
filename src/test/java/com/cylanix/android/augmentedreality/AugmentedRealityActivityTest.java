/*
 * Robolectric tests that drive AugmentedRealityActivity from its category intent through to what
 * its SatellitesView draws. A test starts the activity with an intent from category(), which
 * launches its background load, waits for the spinner to give way to a toast or another alert, and
 * then finds the view as the last child of the content layout. lookAt turns the view toward a sky
 * position, and draw records the texts, bitmaps, lines and circles it paints, so the assertions
 * count what the user would see. The private nested task classes are built by reflection, so their
 * parsing can run against a loopback HTTP server. Tests that need no network use the offline demo
 * category, which fills the view without any request.
 */
package com.cylanix.android.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cylanix.android.augmentedreality.TestSupport.RecordingCanvas;
import com.cylanix.android.augmentedreality.ui.CameraSurfaceView;
import com.cylanix.android.augmentedreality.ui.SatellitesView;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityActivityTest {
	/**
	 * Observer position used by most tests; the next-pass test negates the latitude and adds 180
	 * to the longitude to reach the antipode, where the same satellite is below the horizon.
	 */
	private static final double LAT = 40.03875, LON = -75.59675;

	@Before
	public void setUp() {
		TestSupport.useRealClock();
	}

	/**
	 * Sets every extra the activity is given here: category, a fixed location name, latitude,
	 * longitude and altitude 0. The category string can also carry query parts, as in
	 * "search&sn=..." in the next-pass test.
	 */
	private static Intent category(String category, double lat, double lon) {
		return new Intent().putExtra("category", category).putExtra("locName", "Exton, PA, USA")
			.putExtra("lat", lat).putExtra("lon", lon).putExtra("alt", 0.0);
	}

	private static SatellitesView satellitesView(AugmentedRealityActivity activity) {
		// The content frame's first child is the activity's layout, and its last child is taken as
		// the satellites view, so the view must stay the last child added; with the camera
		// background, the camera view is child 0.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (SatellitesView) layout.getChildAt(layout.getChildCount() - 1);
	}

	/** Starts the AR view for a category and waits for its satellites to load. */
	private static AugmentedRealityActivity load(String category, double lat, double lon) {
		// setup() runs create, start and resume, which starts the load. The wait ends on either a
		// toast (loaded or aborted) or a latest alert that is not the ProgressDialog (an error or
		// no-satellites dialog).
		AugmentedRealityActivity activity = Robolectric.buildActivity(AugmentedRealityActivity.class, category(category, lat, lon)).setup().get();
		// the spinner is an AlertDialog too
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return activity;
	}

	/** Starts the AR view in the offline demo, which makes no satellite request. */
	private static AugmentedRealityActivity offlineDemo() {
		return Robolectric.buildActivity(AugmentedRealityActivity.class, category("offlinedemo", 0, 0)).setup().get();
	}

	/** Turns the view toward a sky position. */
	private static void lookAt(SatellitesView view, double az, double el) {
		// The view's azimuth is the sky azimuth less 180: lookAt(view, 180, 0) sets 0 and
		// lookAt(view, 90, 0) sets -90. Pitch takes the elevation as given, roll is zeroed, and
		// updatePositions is called only after all three are set.
		view.setAzimuthDegrees((float) az - 180);
		view.setPitch((float) el);
		view.setRoll(0);
		view.updatePositions();
	}

	private static RecordingCanvas draw(SatellitesView view) {
		// The canvas has the view's own size, so recorded coordinates compare directly with the
		// view's width and height.
		RecordingCanvas canvas = new RecordingCanvas(view.getWidth(), view.getHeight());
		view.draw(canvas);
		return canvas;
	}

	@Test
	public void categoryLoadsFromTheServiceAndDrawsEachSatellite() {
		AugmentedRealityActivity activity = load("gps-ops", LAT, LON);
		SatellitesView view = satellitesView(activity);
		ArrayList<Platform> sats = view.getSatellites();
		assertTrue(sats.size() > 0);
		// The toast text is the satellite count followed by " satellites loaded.", e.g. "31
		// satellites loaded.".
		assertEquals(sats.size() + " satellites loaded.", ShadowToast.getTextOfLatestToast());
		for (Platform sat : sats) {
			// The first AER point stands for the satellite's current position; turning there must
			// draw its name on a line without "[in", plus at least one bitmap and one line.
			AERPoint now = sat.getAERList().get(0);
			lookAt(view, now._AzimuthDeg, now._ElevationDeg);
			RecordingCanvas canvas = draw(view);
			// satellites close together share one label line
			assertTrue(canvas.texts.stream().anyMatch(t -> t.contains(sat.getDisplayName()) && !t.contains("[in")));
			assertTrue(canvas.bitmaps > 0);
			assertTrue(canvas.lines > 0);
		}
	}

	@Test
	public void noVisibleSatelliteGivesTheNextPassAndLookup() throws Exception {
		// The name comes from the real category so the search matches a known satellite. It is
		// URL-encoded for the search, and its parentheses are escaped below before it goes into
		// the regex.
		String name = satellitesView(load("gps-ops", LAT, LON)).getSatellites().get(0).getDisplayName();
		// load's wait ends on any toast, so the earlier "satellites loaded" toast must be cleared
		// or the second load would seem finished at once.
		ShadowToast.reset();
		// From the far side of the Earth the same satellite is below the horizon.
		AugmentedRealityActivity activity = load("search&sn=" + URLEncoder.encode(name, "utf-8"), -LAT, LON + 180);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No satellites found", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().matches(".*next overhead pass is in \\d+ (minutes|hours) for " + name.replace("(", "\\(").replace(")", "\\)")));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click: the lookup page is started and the activity
		// finishes.
		shadowOf(Looper.getMainLooper()).idle();
		Intent lookup = shadowOf(activity).getNextStartedActivity();
		assertTrue(lookup.getDataString().startsWith("http://service.example/MobileApps/Lookup.aspx?ssc="));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAbortsTheLoad() {
		// The load is held back until Cancel has been pressed, as a slow network would.
		List<Runnable> held = new ArrayList<>();
		// Each task handed to the executor is collected instead of run, so the spinner is still up
		// and no load has started when Cancel is pressed; running them afterwards lets the
		// cancelled load report "Aborted." and add no satellites.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AugmentedRealityActivity activity = Robolectric.buildActivity(AugmentedRealityActivity.class, category("gps-ops", LAT, LON)).setup().get();
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		spinner.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		held.forEach(Runnable::run);
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Aborted.", ShadowToast.getTextOfLatestToast());
		assertTrue(satellitesView(activity).getSatellites().isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void clockOffsetComesFromTheServiceAndShowsInClockInfo() throws Exception {
		AugmentedRealityApp app = (AugmentedRealityApp) RuntimeEnvironment.getApplication();
		// One hour in milliseconds, far from any real offset, so a change of value proves the
		// clock task wrote it.
		long stale = 3600000;
		app.setTimeOffset(stale);
		AugmentedRealityActivity activity = load("gps-ops", LAT, LON);
		// The clock task runs after the satellite load; the host's clock and the service's agree.
		TestSupport.idleUntil(() -> app.getTimeOffset() != stale);
		// Within 5000 ms either way, since the host and the service agree on the time.
		assertTrue(Math.abs(app.getTimeOffset()) < 5000);
		// Menu item 2 opens the clock info dialog.
		shadowOf(activity).clickMenuItem(2);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.contains(" - Android clock\n"));
		assertTrue(message.contains(" - Server clock\n"));
		// The offset is shown in seconds to three decimals: an offset of 1234 ms reads "Offset
		// 1.234 sec".
		assertTrue(message.contains(String.format("Offset %.3f sec", app.getTimeOffset() * 0.001)));

		// a page without the time, such as a WiFi login, leaves the offset as it was
		long offset = app.getTimeOffset();
		// Built by reflection and executed for real; get() blocks until the background step ends,
		// and idling the main looper then runs its completion step before the offset is compared.
		AsyncTask<String, String, String> clock = (AsyncTask<String, String, String>) task(activity, "ClockServiceTask");
		clock.execute("http://service.example/MobileApps/about.htm");
		clock.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(offset, app.getTimeOffset());
		// a server time on a whole second
		assertTrue((Long) field(scan(activity, "ClockServiceTask", "<ClockInfo><Now>2030-01-02T03:00:00Z</Now></ClockInfo>"), "_timeOffset") > 0);
	}

	@Test
	public void offlineDemoShowsThreeEchostarsWithoutTheService() {
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		assertEquals(3, view.getSatellites().size());
		// No dialog at all: the demo shows no spinner and no error.
		assertNull(ShadowDialog.getLatestDialog());
		// A direction where the demo's Echostar 110 is on screen, so its label is drawn.
		lookAt(view, 226.829, 31.773);
		RecordingCanvas canvas = draw(view);
		assertTrue(canvas.texts.contains("Offline demo mode"));
		assertTrue(canvas.texts.contains("Echostar 110"));
	}

	@Test
	public void sensorsSteerTheViewAndWarnOfAnUncalibratedCompass() {
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		// Sensors cannot be constructed directly, so the shadow factory makes one of each type for
		// the events.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Held upright in landscape, looking north-east, with the field pointing north and down.
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
			.setValues(new float[] { 9.81f, 0, 0 }).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
		// Both readings are needed before the orientation is known: the result is a non-zero
		// azimuth and a pitch within 5 degrees of level. This event's accuracy is LOW, and the
		// view then draws the Poor calibration warning.
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetic)
			.setValues(new float[] { -30, 0, -30 }).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).setTimestamp(2).build());
		float azimuth = view.getAzimuthDegrees();
		assertTrue(azimuth != 0);
		assertEquals(0, view.getPitch(), 5);
		assertTrue(draw(view).texts.contains("Compass calibration: Poor, press MENU."));
		// Menu item 3 opens the calibration help page on the service.
		shadowOf(activity).clickMenuItem(3);
		assertEquals("http://service.example/MobileApps/CalibrationInfo.aspx", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void starMapAndGridLoadAndTheMenuTogglesThem() throws Exception {
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		assertTrue(view.HasStars());
		lookAt(view, 180, 0);
		RecordingCanvas withStars = draw(view);
		// The star array is a field of the view's superclass, so it is read there by reflection;
		// the loaded map holds 2000 entries.
		Field starAzEls = view.getClass().getSuperclass().getDeclaredField("_starAzEls");
		starAzEls.setAccessible(true);
		assertEquals(2000, ((Object[]) starAzEls.get(view)).length);
		// The options menu is built and prepared by hand so item titles reflect the current state:
		// with stars showing, item 1 reads "Hide Star Map".
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Hide Star Map", menu.findItem(1).getTitle());
		// Item 1 turns off both the star map and the celestial grid, so the next drawing has fewer
		// circles and fewer lines.
		shadowOf(activity).clickMenuItem(1);
		assertFalse(view.getShowStarMap());
		assertFalse(view.getShowCelestialGrid());
		RecordingCanvas without = draw(view);
		assertTrue(withStars.circles > without.circles);
		assertTrue(withStars.lines > without.lines);
	}

	@Test
	public void touchingASatelliteOffersItsLookupPage() {
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		lookAt(view, 163.969, 42.429);
		// Screen point of the satellite once the view faces it; the touch lands 10 px to its right
		// and still picks that satellite.
		PointF at = view.GetScreenLoc(163.969, 42.429);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x + 10, at.y, 0));
		// An up 50 ms after a down at the same spot counts as a tap, which opens the more-info
		// list.
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x + 10, at.y, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Show more info...", shadowOf(dialog).getTitle());
		assertEquals("Echostar 65.1", shadowOf(dialog).getItems()[0]);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("http://lookup.example/MobileApps/Lookup.aspx?ssc=00000&name=Echostar+65.1",
			shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void manualSteeringDragsTheViewAndPinchZooms() {
		// Committed before the activity is built, so manual steering is on from the first frame.
		RuntimeEnvironment.getApplication().getSharedPreferences("AGI_AR_prefs", 0).edit().putBoolean("manualSteering", true).commit();
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A 100 px drag to the right turns the view's azimuth negative.
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		assertTrue(view.getAzimuthDegrees() < 0);
		// With manual steering on, a later setAzimuthDegrees does not take effect: asking for 90
		// leaves the azimuth negative.
		view.setAzimuthDegrees(90);
		assertTrue("sensors no longer steer", view.getAzimuthDegrees() < 0);
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] near = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The two fingers start 40 px apart and spread to 120 px apart, a zoom-in pinch.
		near[0].x = 100; near[1].x = 140;
		MotionEvent.PointerCoords[] far = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		far[0].x = 60; far[1].x = 180;
		// The second pointer's index, 1, is shifted into the action bits so the event reads as the
		// second finger going down.
		view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, near, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_MOVE, 2, ids, far, 0, 0, 1, 1, 0, 0, 0, 0));
		RecordingCanvas canvas = draw(view);
		assertTrue(canvas.texts.contains("Manual steering mode"));
		String fov = canvas.texts.stream().filter(s -> s.startsWith("Field of View: ")).findFirst().get();
		// The number runs from character 15, just past "Field of View: ", to the next space; it
		// must fall below 71, the field of view used by the projection test.
		assertTrue(Float.parseFloat(fov.substring(15, fov.indexOf(' ', 15))) < 71);
	}

	@Test
	public void backgroundSettingChoosesCameraSkyBlueOrBlack() {
		// Entry 0 is unused: with the camera background no colour is checked, only that the camera
		// view is child 0.
		int[] expected = { 0, RuntimeEnvironment.getApplication().getResources().getColor(R.color.sky_blue), Color.BLACK };
		String[] settings = { "camera", "blue", "black" };
		for (int i = 0; i < settings.length; i++) {
			RuntimeEnvironment.getApplication().getSharedPreferences("AGI_AR_prefs", 0).edit().putString("background", settings[i]).commit();
			AugmentedRealityActivity activity = offlineDemo();
			RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			// The camera view is added only for the "camera" setting; "blue" and "black" give the
			// layout a ColorDrawable background instead.
			assertEquals(i == 0, layout.getChildAt(0) instanceof CameraSurfaceView);
			if (i > 0) {
				assertEquals(expected[i], ((ColorDrawable) layout.getBackground()).getColor());
			}
		}
	}

	@Test
	public void refreshReloadsAndExitClosesTheMainMenuToo() {
		AugmentedRealityActivity activity = load("gps-ops", LAT, LON);
		ShadowToast.reset();
		// Menu item 4 reloads the category: the spinner shows again and a new count toast follows.
		shadowOf(activity).clickMenuItem(4);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" satellites loaded."));

		// Exit from an AR view that the main menu's offline page started
		ChooseSatsActivity menu = Robolectric.buildActivity(ChooseSatsActivity.class).setup().get();
		// The WebView must report its page finished before the link click is handled, as on a real
		// device.
		WebView web = menu.findViewById(R.id.mainWebView);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/?g=offlinedemo");
		Intent started = shadowOf(menu).getNextStartedActivity();
		AugmentedRealityActivity demo = Robolectric.buildActivity(AugmentedRealityActivity.class, started).setup().get();
		// Menu item 5 finishes the AR view with the USER_EXIT result code.
		shadowOf(demo).clickMenuItem(5);
		assertTrue(demo.isFinishing());
		assertEquals(ChooseSatsActivity.USER_EXIT, shadowOf(demo).getResultCode());
		// Handing that result back to the menu finishes the menu as well, so Exit closes both
		// screens.
		shadowOf(menu).receiveResult(started, shadowOf(demo).getResultCode(), null);
		assertTrue(menu.isFinishing());
	}

	/** Runs a task's scan over a response served from this machine. */
	private static Object scan(AugmentedRealityActivity activity, String name, String response) throws Exception {
		// Port 0 lets the system pick a free loopback port, with a backlog of 1; every path gets
		// the same body, sent with its exact byte length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
		server.createContext("/", ex -> {
			byte[] body = response.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			Object task = task(activity, name);
			Method run = task.getClass().getDeclaredMethod("doInBackground", String[].class);
			run.setAccessible(true);
			// doInBackground is invoked directly on this thread, so the parsed results stay in the
			// task's fields with no completion step on the main looper; it returns null for a good
			// response.
			assertNull(run.invoke(task, (Object) new String[] { "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" }));
			return task;
		} finally {
			// Stopped in finally so the port is released even when the call or an assertion fails.
			server.stop(0);
		}
	}

	private static Object task(AugmentedRealityActivity activity, String name) throws Exception {
		// Nested classes are named Outer$Inner, and each task's constructor takes the activity as
		// its only argument.
		Constructor<?> make = Class.forName(AugmentedRealityActivity.class.getName() + "$" + name).getDeclaredConstructor(AugmentedRealityActivity.class);
		make.setAccessible(true);
		return make.newInstance(activity);
	}

	private static Object field(Object task, String name) throws Exception {
		// getDeclaredField finds only fields declared on the task's own class, not inherited ones.
		Field f = task.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(task);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void parsingKeepsFieldsOfThePreviousPointAndSkipsBadNumbers() throws Exception {
		AugmentedRealityActivity activity = offlineDemo();
		// The second point has no Range or Lit and an unreadable azimuth "x". It keeps the first
		// point's azimuth 10.5, range 500 and Lit false, takes its own elevation 21 and time, and
		// both times lose their fraction: 03:04:05.1234567Z comes back as 03:04:05.000Z. The &amp;
		// entity is decoded to "&".
		Object task = scan(activity, "WebServiceTask", "<ArrayOfOverflightInfo><OverflightInfo><Name>A &amp; B</Name><SSC>123</SSC>"
			+ "<AERtime><Time>2030-01-02T03:04:05.1234567Z</Time><Azimuth>10.5</Azimuth><Elevation>20</Elevation><Range>500</Range><Lit>false</Lit></AERtime>"
			+ "<AERtime><Time>2030-01-02T03:04:35.1234567Z</Time><Azimuth>x</Azimuth><Elevation>21</Elevation></AERtime>"
			+ "</OverflightInfo></ArrayOfOverflightInfo>");
		ArrayList<Platform> sats = (ArrayList<Platform>) field(task, "_satellites");
		assertEquals(1, sats.size());
		assertEquals("A & B", sats.get(0).getDisplayName());
		assertEquals("123", sats.get(0).getSSCNumber());
		AERPoint first = sats.get(0).getAERList().get(0), second = sats.get(0).getAERList().get(1);
		assertEquals("2030-01-02T03:04:05.000Z", first._Time.format3339(false));
		assertFalse(first._Lit);
		assertEquals(10.5, second._AzimuthDeg, 0);
		assertEquals(21, second._ElevationDeg, 0);
		assertEquals(500, second._RangeKm, 0);
		assertFalse(second._Lit);
		assertEquals("2030-01-02T03:04:35.000Z", second._Time.format3339(false));
	}

	@Test
	public void parsingKeepsTheEarliestNextPassOfTheHiddenSatellites() throws Exception {
		AugmentedRealityActivity activity = offlineDemo();
		// None of these has an AER point, so none is kept as a satellite. NoPass has no next pass
		// and Bad an unreadable one; of the rest, Soonest at 03:00 wins over 04:00 and 05:00, even
		// though its time has no fractional part.
		Object task = scan(activity, "WebServiceTask", "<ArrayOfOverflightInfo>"
			+ "<OverflightInfo><Name>NoPass</Name><SSC>1</SSC></OverflightInfo>"
			+ "<OverflightInfo><Name>Later</Name><SSC>2</SSC><NextPass>2030-01-02T05:00:00.0000000Z</NextPass></OverflightInfo>"
			+ "<OverflightInfo><Name>Sooner</Name><SSC>3</SSC><NextPass>2030-01-02T04:00:00.0000000Z</NextPass></OverflightInfo>"
			+ "<OverflightInfo><Name>Bad</Name><SSC>4</SSC><NextPass>soon</NextPass></OverflightInfo>"
			+ "<OverflightInfo><Name>Soonest</Name><SSC>5</SSC><NextPass>2030-01-02T03:00:00Z</NextPass></OverflightInfo>"
			+ "</ArrayOfOverflightInfo>");
		assertTrue(((ArrayList<?>) field(task, "_satellites")).isEmpty());
		assertEquals("Soonest", ((Platform) field(task, "_nextPlatform")).getDisplayName());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unreachableOrWrongServiceShowsAnError() throws Exception {
		AugmentedRealityActivity activity = offlineDemo();
		int closedPort;
		// Binds a free loopback port and closes it at once, leaving a port with nothing listening
		// so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		AsyncTask<String, String, String> task = (AsyncTask<String, String, String>) task(activity, "WebServiceTask");
		task.execute("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/");
		// The error dialog appears only after the task ends, so the test waits for it rather than
		// idling once.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error contacting server", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Failed to connect to server."));
		assertTrue(satellitesView(activity).getSatellites().isEmpty());
	}

	@Test
	public void screenLocationProjectsAroundTheViewAxisAndClipsOutside() {
		AugmentedRealityActivity activity = offlineDemo();
		SatellitesView view = satellitesView(activity);
		lookAt(view, 90, 0);
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		// Pixels per radian for a 71-degree field spread over the longer side: a 480 px side gives
		// 480 / 71 × 57.3 ≈ 387 px per radian.
		float pxPerRadian = (float) (Math.max(view.getWidth(), view.getHeight()) / 71.0 * 180 / Math.PI);
		PointF center = view.GetScreenLoc(90, 0);
		assertEquals(cx, center.x, 0.01);
		assertEquals(cy, center.y, 0.01);
		PointF right = view.GetScreenLoc(100, 0);
		// The point is placed at tan(angle) times that scale: 10 degrees gives tan 10° ≈ 0.176,
		// about 68 px from the centre at 387 px per radian, and the same distance upward for 10
		// degrees of elevation.
		assertEquals(cx + Math.tan(Math.toRadians(10)) * pxPerRadian, right.x, 0.5);
		assertEquals(cy, right.y, 0.5);
		PointF up = view.GetScreenLoc(90, 10);
		assertEquals(cy - Math.tan(Math.toRadians(10)) * pxPerRadian, up.y, 0.5);
		// 60 degrees right of the axis falls past the screen edge and 270 is directly behind, so
		// both give null.
		assertNull("outside the bounds", view.GetScreenLoc(150, 0));
		assertNull("behind the viewer", view.GetScreenLoc(270, 0));
		// After the point behind the viewer, the y of the last screen angle range is at least 1e8.
		assertTrue(view.GetLastScreenAngleRange().y >= 100000000f);
		// Looking up 30 degrees brings the horizon point below the centre.
		lookAt(view, 90, 30);
		// Screen y grows downward, so a y greater than the centre means the horizon point now sits
		// below it.
		assertTrue(view.GetScreenLoc(90, 0).y > cy);
	}

	@Test
	public void orientationSmoothingAveragesAndWrapsTheAzimuth() throws Exception {
		AugmentedRealityActivity activity = offlineDemo();
		// smoothValues is private, so it is reached by reflection and called on the demo activity.
		Method smooth = AugmentedRealityActivity.class.getDeclaredMethod("smoothValues", float[].class);
		smooth.setAccessible(true);
		float pi = (float) Math.PI;
		// The first reading fills the buffer, so it comes back as it is.
		float[] seeded = (float[]) smooth.invoke(activity, (Object) new float[] { pi - 0.05f, 0.7f, 0.1f });
		assertEquals(pi - 0.05f, seeded[0], 1e-5);
		assertEquals(0.7f, seeded[1], 1e-6);
		// A reading across the +-pi seam moves the average by a seventieth, without a jump.
		float[] next = (float[]) smooth.invoke(activity, (Object) new float[] { -pi + 0.05f, 0.0f, 0.1f });
		// With 70 readings averaged, one new reading moves the mean by (new − oldest) / 70. Across
		// the seam the step from π − 0.05 to −π + 0.05 is taken as +0.1 rad, not about −6.18, so
		// the azimuth moves by 0.1 / 70 ≈ 0.0014.
		float moved = next[0] - (pi - 0.05f);
		assertEquals(0.1f / 70, moved, 1e-4);
		// The pitch has no wrap: one 0.0 replaces one 0.7, giving 0.7 × 69 / 70 = 0.69.
		assertEquals(0.7f * 69 / 70, next[1], 1e-5);
	}
}
