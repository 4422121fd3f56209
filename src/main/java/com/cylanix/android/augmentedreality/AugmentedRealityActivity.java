/*
 * Runs a full-screen landscape view that overlays satellite positions on the sky, aimed by the
 * phone's accelerometer and magnetometer. Sensor events go through onSensorChanged into
 * calculateOrientation. That method builds a rotation matrix, remaps it for the display rotation,
 * smooths it over a ring of recent samples and hands degrees to the SatellitesView. Satellite data
 * comes either from a built-in offline list or from a web request run by WebServiceTask.
 * ClockServiceTask measures the offset between the device clock and a server clock and stores it
 * on the application. Lifecycle flags decide when sensor listeners run and when a load starts.
 */
package com.cylanix.android.augmentedreality;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cylanix.android.augmentedreality.ui.CameraSurfaceView;
import com.cylanix.android.augmentedreality.ui.SatellitesView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is its own SensorEventListener, so registration and unregistration both pass this.
 */
public class AugmentedRealityActivity extends Activity implements SensorEventListener
{
	/**
	 * Keys of the launching intent's extras: location name, latitude, longitude and altitude as
	 * doubles, and the category to load; onCreate reads all five.
	 */
	public static final String	LOC_NAME_NAME = "locName";
	public static final String	LOC_LAT_NAME = "lat";
	public static final String	LOC_LON_NAME = "lon";
	public static final String	LOC_ALT_NAME = "alt";
	public static final String	SAT_CAT_NAME = "category";

	private static final int MENU_SHOWSTARMAP = 1;
	private static final int MENU_CLOCK_INFO = 2;
	private static final int MENU_CALIBRATE_INFO = 3;
	private static final int MENU_REFRESH = 4;
	private static final int MENU_EXIT = 5;

	private SatellitesView _SatellitesView;
	/**
	 * Category sent to the server; null means the offline list is in use, so neither Refresh nor
	 * onResume contacts the network.
	 */
	private String _LoadCategory = null;

	/**
	 * Latest raw readings from each sensor; orientation is recomputed from both whenever either
	 * changes.
	 */
	private float[]			_AccelerometerValues = {0,0,0};
	private float[]			_MagneticFieldValues = {0,0,0};

	/**
	 * Accuracy codes stay -1 until the first event; both go to the view, and CompassCalibration
	 * checks the magnetic one.
	 */
	private int				_AccelerometerAccuracy = -1;
	private int				_MagneticFieldAccuracy = -1;
	
	/**
	 * Cleared while a server load runs so the view stops updating; while _IsPaused is true,
	 * EnableListeners only records the flag.
	 */
	private boolean			_EnableListeners = true;
	private boolean			_IsPaused = true;
	private boolean			_IsStopped = true;
	/**
	 * Set in onCreate when a network category was given, so the first onResume starts the load.
	 */
	private boolean			_LoadOnStart = false;
	
	/**
	 * Ring buffer of 70 orientations, four floats per slot (azimuth sine, azimuth cosine, pitch,
	 * roll); _currentSample is the next slot to overwrite, or -1 until the buffer is seeded.
	 */
	private final int		_numSamples = 70;
	private int				_currentSample = -1;
	private float[]			_orientationSamples = null;

	private SensorManager	_SensorManager = null;
	private PowerManager.WakeLock	_WakeLock = null;
	private ProgressDialog	_ProgressDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Preferences are opened first because createLayout needs them for the background choice
		// and the view's settings.
		SharedPreferences settings = getSharedPreferences("AGI_AR_prefs", MODE_PRIVATE);
		createLayout(settings);

		_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Gives the view a zero orientation before any sensor event; updateOrientation does no
		// smoothing, so _orientationSamples need not exist yet.
		updateOrientation(new float[] {0, 0, 0});

		Bundle b = getIntent().getExtras();
		_SatellitesView.setLocationName(b.getString(LOC_NAME_NAME));
		_SatellitesView.setLocation(b.getDouble(LOC_LAT_NAME), b.getDouble(LOC_LON_NAME), b.getDouble(LOC_ALT_NAME));

		_LoadCategory = b.getString(SAT_CAT_NAME);
		// An absent category or "offlinedemo" shows the built-in list at once; any other category
		// is loaded from the server in onResume.
		if (_LoadCategory == null || _LoadCategory.compareTo("offlinedemo") == 0)
		{
			_LoadCategory = null;
			loadOfflineSatellites();
		}
		else
		{
			_LoadOnStart = true;
		}
		
		// 70 slots × 4 floats = 280 entries; this exists before the first sensor event, which can
		// only arrive after onResume registers listeners.
		_orientationSamples = new float[_numSamples * 4];
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		_IsPaused = false;
		_IsStopped = false;

		// Listeners stay off here if a load disabled them; WebServiceTask turns them back on when
		// it ends.
		if (_EnableListeners)
		{
			startOrientationListeners();
		}

		// A new wake lock is taken on each resume and released in onPause, keeping the screen
		// bright while the view is shown.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		_WakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
			| PowerManager.ON_AFTER_RELEASE, "AR Wake lock");
		_WakeLock.acquire();

		// Loads on the first resume, or later when the view reports its satellite data no longer
		// valid; offline mode never loads here.
		if (_LoadCategory != null && (_LoadOnStart || !_SatellitesView.satsStillValid()))
		{
			_LoadOnStart = false;
			RefreshSatellites(_LoadCategory);
		}
		
		if (!_SatellitesView.HasStars())
		{
			_SatellitesView.LoadStars();
		}
	}

	@Override
	protected void onPause()
	{
		// Pairs with the acquire in onResume; listeners stop so the sensors do not run while the
		// activity is in the background.
		_IsPaused = true;
		_WakeLock.release();
		stopOrientationListeners();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_IsPaused = true;
		// Marks the activity stopped, which WebServiceTask checks before showing its no-results
		// dialog.
		_IsStopped = true;
		stopOrientationListeners();
		super.onStop();
	}

	public boolean IsStopped()
	{
		return _IsStopped;
	}

	public void EnableListeners(boolean on)
	{
		// Only a change of state acts; while paused the flag is just stored and onResume applies
		// it.
		if (on != _EnableListeners)
		{
			_EnableListeners = on;
			if (!_IsPaused)
			{
				if (on)
				{
					startOrientationListeners();
				}
				else
				{
					stopOrientationListeners();
				}
			}
		}
	}

	private void createLayout(SharedPreferences settings)
	{
		// Window features and flags are set before setContentView, as requestWindowFeature
		// requires.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		_SatellitesView = new SatellitesView(this, settings);
		// The view starts with the offset the application already holds, so an earlier clock
		// measurement applies at once.
		_SatellitesView.setTimeOffset(((AugmentedRealityApp)getApplication()).getTimeOffset());
		
		String bgSetting = SettingsActivity.GetBackgroundSetting(settings);
		RelativeLayout l = new RelativeLayout(this);
		// "blue" paints a sky colour, "camera" puts a camera preview under the overlay, and any
		// other value gives black.
		if (bgSetting.compareTo("blue") == 0)
		{
			l.setBackgroundColor(getResources().getColor(R.color.sky_blue));
		}
		else if (bgSetting.compareTo("camera") == 0)
		{				
			l.setBackgroundColor(Color.BLACK);		
			l.addView(new CameraSurfaceView(this));				
		}				
		else
		{			
			l.setBackgroundColor(Color.BLACK);		
		}
				

		// Added last so the satellite overlay draws above the camera preview.
		l.addView(_SatellitesView);
		setContentView(l);
	}

	private void startOrientationListeners()
	{
		// Fastest delay, because every event from either sensor triggers a recalculation and
		// redraw.
		_SensorManager.registerListener(this, _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		_SensorManager.registerListener(this, _SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void stopOrientationListeners()
	{
		_SensorManager.unregisterListener(this);
	}

	private void updateOrientation(float[] values)
	{
		// Angles and accuracy are always stored, but positions are recomputed and the view redrawn
		// only while listeners are enabled.
		if (_SatellitesView != null)
		{
			_SatellitesView.setAzimuthDegrees(values[0]);
			_SatellitesView.setPitch(values[1]);
			_SatellitesView.setRoll(values[2]);
			_SatellitesView.setAccuracy(_AccelerometerAccuracy, _MagneticFieldAccuracy);
			if (_EnableListeners)
			{
				_SatellitesView.updatePositions();
				_SatellitesView.invalidate();
			}
		}
	}

	private float[] calculateOrientation()
	{
		float[] R = new float[9];
		float[] outR = new float[9];
		float[] values = new float[3];
			// Combines gravity and the geomagnetic vector into a 3×3 rotation matrix; the
			// inclination matrix is not needed, hence null.
			SensorManager.getRotationMatrix(R, null,
				_AccelerometerValues, _MagneticFieldValues);
			// ROTATION_90 remaps the axes to (Z, X), ROTATION_0 to (-X, Z), and any other rotation
			// keeps the matrix as it is.
			if (_SatellitesView.GetDisplayRotation() == Surface.ROTATION_90)
				SensorManager.remapCoordinateSystem(R,
					SensorManager.AXIS_Z, SensorManager.AXIS_X, outR);
			else if (_SatellitesView.GetDisplayRotation() == Surface.ROTATION_0)
				SensorManager.remapCoordinateSystem(R,
					SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Z, outR);
			else
				outR = R;
			SensorManager.getOrientation(outR, values);

			// Smoothing is done in radians; azimuth comes back in 0 to 2π, so yaw ends up in 0 to
			// 360 degrees.
			values = smoothValues(values);

			values[0] = (float)Math.toDegrees(values[0]);	// yaw
			values[1] = (float)Math.toDegrees(values[1]);	// pitch
			values[2] = (float)Math.toDegrees(values[2]);	// roll
		return values;
	}
	
	// Averages the last _numSamples orientations; azimuth is averaged as a sin/cos pair to handle wrap-around
	private float[] smoothValues(float[] values)
	{
		// Normal path: overwrite the current slot with the new sample, then average all 70 slots.
		if (_currentSample >= 0)
		{
			int curOff = _currentSample * 4;

			// Shifting by π before sin/cos and adding it back after atan2 maps the result into
			// 0..2π. Example: 170° and -170° shift to -10° and 10°, whose sines cancel and whose
			// cosines are positive, so atan2 gives 0 and the result is 180° rather than the
			// arithmetic mean of 0°.
			values[0] -= Math.PI;
			_orientationSamples[curOff + 0] = (float)Math.sin(values[0]);
			_orientationSamples[curOff + 1] = (float)Math.cos(values[0]);
			_orientationSamples[curOff + 2] = values[1];
			_orientationSamples[curOff + 3] = values[2];
			
			float[] sum = new float[4];
			sum[0] = 0;
			sum[1] = 0;
			sum[2] = 0;
			sum[3] = 0;
			for (int off = (_numSamples * 4) - 4; off >= 0; off -= 4)
			{
				sum[0] += _orientationSamples[off + 0];
				sum[1] += _orientationSamples[off + 1];
				sum[2] += _orientationSamples[off + 2];
				sum[3] += _orientationSamples[off + 3];
			}
			// atan2 uses only the ratio of the sums, so the sine and cosine sums need no division
			// by the sample count.
			values[0] = (float)(Math.atan2(sum[0], sum[1]) + Math.PI);
			values[1] = sum[2] / _numSamples;
			values[2] = sum[3] / _numSamples;
			
			// Advances the ring position, wrapping 69 back to 0.
			_currentSample = (_currentSample + 1) % _numSamples;
		}
		else if (Math.abs(values[0]) + Math.abs(values[1]) + Math.abs(values[2]) > 0.00000001)
		{
			// The first reading that is not all zero fills every slot, so the average starts at
			// that orientation instead of drifting up from zero; this call returns the reading
			// unsmoothed.
			_currentSample = 0;
			float sin0 = (float)Math.sin(values[0] - Math.PI);
			float cos0 = (float)Math.cos(values[0] - Math.PI);
			for (int off = (_numSamples * 4) - 4; off >= 0; off -= 4)
			{
				_orientationSamples[off + 0] = sin0;
				_orientationSamples[off + 1] = cos0;
				_orientationSamples[off + 2] = values[1];
				_orientationSamples[off + 3] = values[2];
			}
		}
		
		return values;
	}

	public void onGpsStatusChanged(int event)
	{
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// don't need to do anything with this right now
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Only the matching sensor's values are replaced; the array is cloned because the
		// framework may reuse the event's array.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
				_AccelerometerValues = event.values.clone();
			_AccelerometerAccuracy = event.accuracy;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
		{
				_MagneticFieldValues = event.values.clone();
			_MagneticFieldAccuracy = event.accuracy;
		}

		updateOrientation(calculateOrientation());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The star map item gets an empty title here; onPrepareOptionsMenu sets it before each
		// display.
		menu.add(1, MENU_SHOWSTARMAP, Menu.NONE,"").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(1, MENU_CLOCK_INFO, Menu.NONE,"Clock info").setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(1, MENU_CALIBRATE_INFO, Menu.NONE,"Calibration info").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(1, MENU_REFRESH, Menu.NONE,"Refresh").setIcon(R.drawable.ic_menu_refresh);
		menu.add(1, MENU_EXIT, Menu.NONE,"Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case MENU_SHOWSTARMAP:
				// The celestial grid follows the star map, so both show or hide together.
				_SatellitesView.setShowStarMap(!_SatellitesView.getShowStarMap());
				_SatellitesView.setShowCelestialGrid(_SatellitesView.getShowStarMap());
				break;
			case MENU_REFRESH:
				// Refresh repeats the server load for a network category, or rebuilds the offline
				// list at the current time.
				if (_LoadCategory != null)
				{
					RefreshSatellites(_LoadCategory);
				}
				else
				{
					loadOfflineSatellites();
				}
				break;
			case MENU_CALIBRATE_INFO:
				CompassCalibration();
				break;
			case MENU_CLOCK_INFO:
				ShowClockInfo();
				break;
			case MENU_EXIT:
				// USER_EXIT tells the calling activity that the user chose Exit.
				setResult(ChooseSatsActivity.USER_EXIT);
				finish();
				break;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MenuItem starMapItem = menu.findItem(MENU_SHOWSTARMAP);
		starMapItem.setTitle( _SatellitesView.getShowStarMap() ? "Hide Star Map" : "Show Star Map" );

		return true;
	}

	private void CompassCalibration()
	{
		// Only high magnetic accuracy asks first; any lower value, including -1 before the first
		// event, opens the help page directly.
		if (_MagneticFieldAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
		{
			new AlertDialog.Builder(this)
				.setTitle("Compass calibration")
				.setMessage("Your compass is already calibrated.")
				.setPositiveButton("Show help anyway...", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						CompassCalibrationInfo();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
		}
		else
		{
			CompassCalibrationInfo();
		}
	}

	private void CompassCalibrationInfo()
	{
		Uri uri = Uri.parse("http://service.example/MobileApps/CalibrationInfo.aspx");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void ShowClockInfo()
	{
		// Both times come from the device clock; the server clock shown is device time plus the
		// stored offset, not a fresh server reading.
		long timeOffset = ((AugmentedRealityApp)getApplication()).getTimeOffset();
		Time osTime = new Time();
		Time serverTime = new Time();
		osTime.setToNow();
		osTime.switchTimezone("UTC");
		serverTime.setToNow();
		serverTime.switchTimezone("UTC");
		if (timeOffset != 0)
		{
			serverTime.set(serverTime.toMillis(false) + timeOffset);
		}

		// The offset is in milliseconds and shown in seconds, so 1234 becomes "1.234"; ".000Z" is
		// trimmed to "Z" in both timestamps.
		new AlertDialog.Builder(this)
			.setTitle("Clock info")
			.setMessage("This screen is informational only.  The time offset shown is already accounted for by this app.\n\n"
				+ osTime.format3339(false).replace(".000Z", "Z") + " - Android clock\n"
				+ serverTime.format3339(false).replace(".000Z", "Z") + " - Server clock\n"
				+ "\nOffset " + String.format("%.3f", timeOffset * 0.001) + " sec")
			.setPositiveButton("OK", null)
			.show();
	}

	private void loadOfflineSatellites()
	{
		ArrayList<Platform> sats = new ArrayList<Platform>();

		// The offline list uses the corrected current time plus ten minutes; normalize(true)
		// carries minute overflow, so 12:55 becomes 13:05.
		long timeOffset = ((AugmentedRealityApp)getApplication()).getTimeOffset();
		Time osTime = new Time();
		osTime.setToNow();
		osTime.switchTimezone("UTC");
		if (timeOffset != 0)
		{
			osTime.set(osTime.toMillis(false) + timeOffset);
		}
		osTime.minute += 10;
		osTime.normalize(true);

		Platform p = new Platform();
		p.setDisplayName("Echostar 65.1");
		// Each offline satellite gets one AERPoint built from three fixed numbers and that time.
		p.addAER(new AERPoint(163.969, 42.429, 37592.729457, osTime));
		sats.add(p);

		p = new Platform();
		p.setDisplayName("Echostar 110");
		p.addAER(new AERPoint(226.829, 31.773, 38452.093746, osTime));
		sats.add(p);

		p = new Platform();
		p.setDisplayName("Echostar 119");
		p.addAER(new AERPoint(235.815, 25.965, 38977.031109, osTime));
		sats.add(p);

		_SatellitesView.setSatellites(sats, true);
	}

	private class ClockServiceTask extends AsyncTask<String, String, String>
	{
		/**
		 * Server time minus device time in milliseconds, written in the background and read in
		 * onPostExecute on the UI thread.
		 */
		protected long _timeOffset = 0;

		@Override
		protected String doInBackground(String... url)
		{
			// Starts as "unknown", so after a failed request the tag search below finds nothing.
			String httpResult = "unknown";
			String error = null;
			long timeOfCall = 0;
			long nistTime = 0;

			try
			{
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpClient client = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url[0]);

				// The device time is read just before the request and again after it, to bracket
				// the moment the server produced its time.
				timeOfCall = System.currentTimeMillis();
				httpResult = client.execute(httpget, responseHandler);
			}
			catch (Exception e)
			{
				error = e.toString();
			}
			long timeOfResult = System.currentTimeMillis();

			// Takes the text between the first <Now> and the following </Now>; 5 is the length of
			// "<Now>".
			int tag0 = httpResult.indexOf("<Now>");
			if (tag0 >= 0)
			{
				int tag0End = httpResult.indexOf("</Now>", tag0 + 5);
				if (tag0End > tag0)
				{
					String t = httpResult.substring(tag0 + 5, tag0End);
					try
					{
						Time nistTimeObj = new Time();
						nistTimeObj.setToNow();
						nistTimeObj.switchTimezone("UTC");
						nistTimeObj.parse3339(t.substring(0, 20) + "Z");
						nistTime = nistTimeObj.toMillis(false);
						// The first 20 characters are parsed as whole seconds. Characters 20-22,
						// padded with zeros, are read as milliseconds; a bare trailing "Z" becomes
						// "000", giving 0 ms.
						nistTime += Long.parseLong((t.replace("Z", "000") + "000").substring(20, 23));
					}
					catch (Exception e)
					{
						error = e.toString();
					}
				}
			}

			// A response without the time, such as a WiFi login page, gives no offset.
			if (error == null && nistTime == 0)
			{
				error = "No time in the clock response";
			}

			// assume server is halfway between the call and the result
			// ignore if more than ten seconds round trip time
			if (error == null && (timeOfResult - timeOfCall) < 10000)
			{
				// Averaging both offsets compares the server time with the midpoint of the call.
				// Example: call at 1000, result at 1400, server 5200 gives 4200 and 3800, and the
				// shift halves their sum to 4000, which is 5200 minus the midpoint 1200.
				long offsetBefore = nistTime - timeOfCall;
				long offsetAfter = nistTime - timeOfResult;
				_timeOffset = (offsetBefore + offsetAfter) >> 1;
			}
			return error;
		}

		@Override
		protected void onPostExecute(String error)
		{
			super.onPostExecute(error);
			// Only a successful reading updates the application's offset, which later loads and
			// dialogs use, and the view's.
			if (error == null)
			{
				((AugmentedRealityApp)getApplication()).setTimeOffset(_timeOffset);
				_SatellitesView.setTimeOffset(_timeOffset);
			}
		}
	}

	private class WebServiceTask extends AsyncTask<String, String, String>
	{
		/**
		 * Platforms with at least one AER point are collected for display; _nextPlatform keeps the
		 * one without points whose next pass is earliest.
		 */
		protected ArrayList<Platform> _satellites = new ArrayList<Platform>();
		protected Platform _nextPlatform = null;

		@Override
		protected String doInBackground(String... url)
		{
			String httpResult;
			String error = null;
			Platform p;
			int startpos, endpos;
			int numSatsLoaded = 0;

			// these get overwritten for each pass, shouldn't matter
			String oTime = "";
			double oAzDeg = 0;
			double oElDeg = 0;
			double oRangeKm = 0;
			boolean oLit = true;

			try
			{
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				HttpClient client = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url[0]);
				// Any failure returns at once with a message for the dialog, leaving _satellites
				// empty.
				httpResult = client.execute(httpget, responseHandler);
			}
			catch (Exception e)
			{
				error = "Failed to connect to server.  Check if your device is connected to the Internet.\n\n" + e.toString();
				return error;
			}

			// The response must contain this element name; otherwise it is treated as a login or
			// error page.
			if (httpResult.indexOf("<ArrayOfOverflightInfo") >= 0)
			{
				p = new Platform();

				// simple tag scanner over the response text
				startpos = 0;
				// Each pass starts at a '<': text up to the next '>' is the tag, and text up to
				// the following '<' is its value. The last tag has no following '<' and is
				// skipped, and tags with attributes match none of the names below.
				while (startpos >= 0)
				{
					endpos = httpResult.indexOf('>', startpos + 1);
					if (endpos > startpos)
					{
						int tagEnd = httpResult.indexOf('<', endpos + 1);
						if (tagEnd >= endpos)
						{
							String tag = httpResult.substring(startpos + 1, endpos);
							String value = httpResult.substring(endpos + 1, tagEnd);

							if (tag.compareTo("OverflightInfo") == 0)
							{
								p = new Platform();
							}
							else if (tag.compareTo("/OverflightInfo") == 0)
							{
								// A platform without AER points competes for _nextPlatform,
								// replacing it when the current choice lacks a next pass or this
								// pass is earlier.
								if (p.getAERList().isEmpty())
								{
									if (_nextPlatform == null || _nextPlatform.getNextPass() == null
											|| (p.getNextPass() != null && p.getNextPass().before(_nextPlatform.getNextPass())))
									{
										_nextPlatform = p;
									}
								}
								else
								{
									_satellites.add(p);
								}
							}
							else if (tag.compareTo("Name") == 0)
							{
								p.setDisplayName(value.replaceAll("&amp;", "&"));

								// show progress every N found
								--numSatsLoaded;
								if (numSatsLoaded < 0)
								{
									numSatsLoaded = 2;
									publishProgress(new String[] { value });
								}
							}
							else if (tag.compareTo("SSC") == 0)
							{
								p.setSSCNumber(value);
							}
							else if (tag.compareTo("/AERtime") == 0)
							{
								// A closing AERtime adds a point from the most recent Time,
								// Azimuth, Elevation, Range and Lit values, which can carry over
								// from an earlier point.
								p.addAER(new AERPoint(oTime, oAzDeg, oElDeg, oRangeKm, oLit));
							}
							else if (tag.compareTo("NextPass") == 0)
							{
								p.setNextPass(value);
							}
							else if (tag.compareTo("Time") == 0)
							{
								oTime = value;
							}
							else if (tag.compareTo("Azimuth") == 0)
							{
								// A value that fails to parse leaves both the previous number and
								// the platform field unchanged.
								try
								{
									oAzDeg = Double.valueOf(value);
									p.setAzimuthDeg(oAzDeg);
								}
								catch (Exception e) {}
							}
							else if (tag.compareTo("Elevation") == 0)
							{
								try
								{
									oElDeg = Double.valueOf(value);
									p.setElevationDeg(oElDeg);
								}
								catch (Exception e) {}
							}
							else if (tag.compareTo("Range") == 0)
							{
								try
								{
									oRangeKm = Double.valueOf(value);
									p.setRangeKm(oRangeKm);
								}
								catch (Exception e) {}
							}
							else if (tag.compareTo("Lit") == 0)
							{
								// Only the exact text "true" counts as lit.
								oLit = (value.compareTo("true") == 0);
							}
						}
					}
					startpos = httpResult.indexOf('<', startpos + 1);
				}
			}
			else
			{
				error = "Invalid response from server.  This could mean you need to log in as a WiFi guest, or there has been a network error.";
			}
			return error;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			_ProgressDialog.setMessage("Loading " + values[0] + "...");
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled task skips onPostExecute, so listeners are re-enabled here instead.
			Toast.makeText(getApplicationContext(), 
						"Aborted.", Toast.LENGTH_SHORT).show();	
			EnableListeners(true);
		}

		@Override
		protected void onPostExecute(String error)
		{
			super.onPostExecute(error);
			// The view receives the list even when it is empty or the request failed.
			_SatellitesView.setSatellites(_satellites, false);

			try
			{
				_ProgressDialog.dismiss();
			}
			catch (Exception ex){}

			if (_satellites.size() > 0)
			{
				Toast.makeText(getApplicationContext(),
					String.valueOf(_satellites.size()) + " satellites loaded.", Toast.LENGTH_LONG).show();
			}
			else if (!IsStopped())
			{
				// With nothing loaded, the dialog shows the error or the next-pass hint, and only
				// while the activity is not stopped.
				String nextPassMsg = "No sats in this category are currently visible.  Please try a different category.";
				if (_nextPlatform != null && _nextPlatform.getNextPass() != null)
				{
					long timeOffset = ((AugmentedRealityApp)getApplication()).getTimeOffset();
					Time astroTime = _nextPlatform.getNextPass();
					Time osTime = new Time();
					osTime.setToNow();
					osTime.switchTimezone("UTC");
					if (timeOffset != 0)
					{
						osTime.set(osTime.toMillis(false) + timeOffset);
					}
					// Minutes from the corrected device time to the pass; under 120 shows minutes,
					// otherwise whole hours by integer division, so 150 becomes "2 hours".
					long diffInMin = (astroTime.toMillis(true) - osTime.toMillis(true)) / 60000;
					String diff;
					if (diffInMin < 120)
					{
						diff = Long.toString(diffInMin) + " minutes";
					}
					else
					{
						diff = Long.toString(diffInMin / 60) + " hours";
					}
					nextPassMsg = "No sats in this category are currently visible.  The next overhead pass is in " + diff + " for " + _nextPlatform.getDisplayName();
				}
				else
				{
					// Without a pass time the platform is dropped, so the dialog offers no Lookup
					// button.
					_nextPlatform = null;
				}

					// Cancel closes the activity; title and message depend on whether an error
					// occurred.
					AlertDialog.Builder alert = new AlertDialog.Builder(AugmentedRealityActivity.this)
					.setTitle((error == null) ? "No satellites found" : "Error contacting server")
					.setMessage((error != null) ? error : nextPassMsg)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							finish();
						}
					});
				if (_nextPlatform != null)
				{
					// Lookup opens a web page for the platform's SSC number and name, both
					// URL-encoded, then closes the activity even if the page could not be opened.
					alert.setPositiveButton("Lookup...", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							try
							{
								Uri uri = Uri.parse("http://service.example/MobileApps/Lookup.aspx?"
									+ "ssc=" + URLEncoder.encode(_nextPlatform.getSSCNumber(), "utf-8")
									+ "&name=" + URLEncoder.encode(_nextPlatform.getDisplayName(), "utf-8"));
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
							catch (Exception ex){}
                        	finish();
						}
					});
				}
				alert.show();
			}

			// Sensors resume after every completed load, whatever the outcome.
			EnableListeners(true);
		}
	}

	public void RefreshSatellites(CharSequence category)
	{
		// Sensors stop while loading so the view is not updated behind the progress dialog; the
		// task re-enables them when it ends or is cancelled.
		EnableListeners(false);

		WebServiceTask webTask = new WebServiceTask();

		// Latitude, longitude and altitude come from the view, which onCreate set from the intent
		// extras; the category is appended exactly as given.
		String url = "http://service.example/MobileApps/Satellites.asmx/GetSatOverflightList?"
			+ "Latitude=" + _SatellitesView.getLatitude()
			+ "&Longitude=" + _SatellitesView.getLongitude()
			+ "&Altitude=" + _SatellitesView.getAltitude()
			+ "&SatGroup=" + category;

		_ProgressDialog = new ProgressDialog(this);
		_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (category.toString().startsWith("search&"))
		{
			try
			{
				_ProgressDialog.setMessage("Searching for " + URLDecoder.decode(category.toString().substring(10), "utf-8") + "...");
			}
			catch (Exception e)
			{
				_ProgressDialog.setMessage("Searching...");
			}
		}
		else
		{
			_ProgressDialog.setMessage("Loading " + category + "...");
		}
		_ProgressDialog.setCancelable(true);
		_ProgressDialog.setIndeterminate(true);
		_ProgressDialog.setButton(ProgressDialog.BUTTON2, "Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// cancel() will call onCancelled() on the UI thread
				webTask.cancel(true);
			}
		});
		_ProgressDialog.show();

		webTask.execute(new String[] { url });

		// A clock request starts with every load, so each refresh also measures the time offset
		// again.
		ClockServiceTask clockTask = new ClockServiceTask();
		url = "http://service.example/MobileApps/Satellites.asmx/Clock?";
		clockTask.execute(new String[] { url });
	}
}
