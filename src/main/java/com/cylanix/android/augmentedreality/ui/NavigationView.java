/*
 * Draws an augmented-reality sky overlay on an Android view: an artificial horizon with compass
 * labels, a celestial right-ascension/declination grid and a star map, all projected from the
 * device's azimuth, pitch and roll. The host sets location and orientation through the setters and
 * calls LoadStars once. GetScreenLoc reads projection values that only updatePositions sets, so
 * updatePositions must run after orientation or size changes. onDraw calls drawOverlays, which
 * refreshes grid and star azimuth/elevation through UpdateStars at most every 30 seconds and
 * projects each point through GetScreenLoc. Touch handling pans and pinch-zooms by changing _FOV,
 * _pixelsPerDegree, azimuth and pitch, and subclasses receive taps through onTouch.
 */
package com.cylanix.android.augmentedreality.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cylanix.android.augmentedreality.R;
import com.cylanix.android.augmentedreality.radec.AzimuthElevation;
import com.cylanix.android.augmentedreality.radec.Cartesian;
import com.cylanix.android.augmentedreality.radec.RightAscensionAndDeclinationToAzimuthElevation;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class NavigationView extends View {

	// store current touch movement for determining drag/tap
	private float _TextY = 0.0f;
	/**
	 * Last known position of pointer id 0; the *2 pair holds pointer id 1, and single-finger moves
	 * measure their delta from this pair.
	 */
	private float _touchX = 0.0f;
	private float _touchX2 = 0.0f;
	/**
	 * Midpoint of the two fingers, carried from event to event so each move pans by the midpoint's
	 * change.
	 */
	private float _midX = 0.0f;
	private float _touchY = 0.0f;
	private float _touchY2 = 0.0f;
	private float _midY = 0.0f;
	/**
	 * Sum of |dx|+|dy| in pixels since ACTION_DOWN; a second finger forces it to the maximum so a
	 * pinch never ends as a tap.
	 */
	private float _dragDistance = 0.0f;
	/**
	 * Finger span in pixels during a pinch; while positive, drawOverlayText also shows the field
	 * of view, and ACTION_UP resets it to 0.
	 */
	private float _touchSpace = 0.0f;
	/**
	 * Offset from screen centre in pixels (Y up) of the most recent GetScreenLoc call, stored even
	 * when that call returned null.
	 */
	private float _lastScreenLocX = 0.0f;
	private float _lastScreenLocY = 0.0f;
	private boolean _lastIsBehindScreen = true;

	// a touch that moved less than this many pixels in total (compare
	// _dragDistance) counts as a tap

	private final float _maxDragDistance = 40;
	/**
	 * Placeholders until onSizeChanged supplies the real size.
	 */
	protected int _viewWidth = 10;
	protected int _viewHeight = 10;
	protected DisplayMetrics _metrics = new DisplayMetrics();
	/**
	 * Field of view in degrees across the longer screen side; for example 1920 px / 71 gives about
	 * 27.04 pixels per degree.
	 */
	protected float _FOV = 71.0f;

	// need a view height and width to compute pixels per degree
	protected float _pixelsPerDegree = 1.0f;

	// Star catalog and celestial grid
	protected AzimuthElevation[] _gridAzEls = null;
	/**
	 * Parallel to _starMags and _starCarts, index for index, 2000 entries each once loaded.
	 */
	protected AzimuthElevation[] _starAzEls = null;
	protected float[] _starMags = null;
	protected Cartesian[] _starCarts = null;
	/**
	 * 332 grid points in radians, in the exact order drawOverlays walks them.
	 */
	protected double[] _gridRA = null;
	protected double[] _gridDec = null;
	/**
	 * Starts at 0 so the first draw with grid or stars shown computes positions at once.
	 */
	protected long _lastStarUpdate = 0; // unix msec timestamp
	/**
	 * Milliseconds added to the system clock by GetJulianDate.
	 */
	protected long _timeOffset = 0;

	// offline demo mode
	protected boolean _offlineDemo = false;

	// Location data
	private double _locationLat = 0.0;
	private double _locationLon = 0.0;
	private double _locationAlt = 0.0;
	private String _locationName = null;

	// Orientation
	private float _AzimuthDegrees = 0.0f;
	/**
	 * Degrees, used as the tilt in the projection; manual steering clamps it to ±90.
	 */
	private float _Pitch = 0.0f; // vertical
	private float _Roll = 0.0f;

	// Sensor Accuracy
	protected int _AccelerometerAccuracy = -1;
	/**
	 * Both stay -1 until setAccuracy is called.
	 */
	protected int _MagneticFieldAccuracy = -1;

	// Sensor display rotation
	protected int _displayRotation = Surface.ROTATION_90;

	// Options
	private boolean _ShowArtificialHorizon = true;
	private boolean _ShowStarMap = true;
	private boolean _ShowCelestialGrid = true;
	private boolean _ShowLocation = false;
	private boolean _AllowManualSteering = false;

	// Overlay font
	private Paint _TextPaint = null;

	// Overlay Stuff
	protected final Context _context;
	protected final float _density;
	private final Paint _CompassTextPaint;
	/**
	 * Width of "yY" in pixels, used as the downward offset that places labels below their points.
	 */
	private final int _CompassTextSize;
	private final Paint _CompassMarkerPaint;
	private final Paint _GridTextPaint;
	private final Paint _GridMarkerPaint;
	private final Paint _StarPaint;

	// True while the view ignores device orientation updates and is
	// steered by touch instead
	protected boolean _manualOrientation = false;

	// Private for calculating GetScreenLoc();
	private android.graphics.Point _center = new android.graphics.Point();
	/**
	 * Sine and cosine of the pitch, cached by updatePositions for every GetScreenLoc call.
	 */
	private double _sinTilt = 0.0;
	private double _cosTilt = 0.0;
	/**
	 * Stored azimuth plus 180°, subtracted from each sky azimuth to make it relative to the view
	 * direction.
	 */
	private double _azimuthDegree = 0.0;
	/**
	 * Half-size in pixels of the square clipping frame around the centre.
	 */
	private float _maxBound = 0.0f;
	private float _pxPerRadian = 1.0f;

	public NavigationView(Context context) {
		super(context);
		_context = context;
		WindowManager winMgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// Metrics give the density that scales text sizes, stroke widths and star radii.
		winMgr.getDefaultDisplay().getMetrics(_metrics);
		_density = _metrics.density;

		// Get display rotation via reflection on getRotation()
		try {
			// getRotation is looked up reflectively and its boxed result parsed through its string
			// form; any failure leaves ROTATION_90.
			Method method = Display.class.getMethod("getRotation");
			String rotation = method
					.invoke(winMgr.getDefaultDisplay())
					.toString();
			_displayRotation = Integer.parseInt(rotation);
		} catch (Exception ex) {
			// fall back on default
			_displayRotation = Surface.ROTATION_90;
		}

		Resources r = this.getResources();
		_CompassTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_CompassTextPaint.setColor(r.getColor(R.color.text_color));
		_CompassTextPaint.setFakeBoldText(true);
		_CompassTextPaint.setSubpixelText(true);
		_CompassTextPaint.setTextAlign(Align.LEFT);
		_CompassTextPaint.setTextSize(12 * _density);
		_CompassTextSize = (int) _CompassTextPaint.measureText("yY");

		_CompassMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_CompassMarkerPaint.setColor(r.getColor(R.color.marker_color));
		// 200 of 255, so grid lines are slightly translucent.
		_CompassMarkerPaint.setAlpha(200);
		_CompassMarkerPaint.setStrokeWidth(2 * _density);
		_CompassMarkerPaint.setStyle(Style.STROKE);
		_CompassMarkerPaint.setShadowLayer(2, 1, 1,
				r.getColor(R.color.shadow_color));

		// Artificial horizon
		_GridTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_GridTextPaint.setColor(r.getColor(R.color.horizon_line));
		_GridTextPaint.setFakeBoldText(true);
		_GridTextPaint.setSubpixelText(true);
		_GridTextPaint.setTextAlign(Align.LEFT);
		_GridTextPaint.setTextSize(12 * _density);

		_GridMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_GridMarkerPaint.setColor(r.getColor(R.color.horizon_line));
		_GridMarkerPaint.setStrokeWidth(2 * _density);
		_GridMarkerPaint.setStyle(Style.STROKE);
		_GridMarkerPaint.setShadowLayer(2, 1, 1,
				r.getColor(R.color.shadow_color));

		// Stars
		_StarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_StarPaint.setColor(r.getColor(R.color.marker_color));
		_StarPaint.setStyle(Style.FILL);

		// Text
		_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_TextPaint.setColor(Color.WHITE);
		_TextPaint.setTextSize(16 * _density);

	}

	public double getLatitude() {
		return _locationLat;
	}

	public double getLongitude() {
		return _locationLon;
	}

	public double getAltitude() {
		return _locationAlt;
	}

	public void setLocation(double latDegrees, double lonDegrees, double alt) {
		_locationLat = latDegrees;
		_locationLon = lonDegrees;
		_locationAlt = alt;
	}

	public void setLocationName(String name) {
		_locationName = name;
	}

	public float getAzimuthDegrees() {
		return _AzimuthDegrees;
	}

	public void setAzimuthDegrees(float value) {
		// Ignored while touch steering is active so sensor updates do not fight the user's drag;
		// _manualOrientation is only re-evaluated on the next ACTION_DOWN.
		if (!_manualOrientation) {
			_AzimuthDegrees = value;
		}
	}

	public float getPitch() {
		return _Pitch;
	}

	public void setPitch(float value) {
		if (!_manualOrientation) {
			_Pitch = value;
		}
	}

	public float getRoll() {
		return _Roll;
	}

	public void setRoll(float value) {
		if (!_manualOrientation) {
			_Roll = value;
		}
	}

	public void setAccuracy(int accelAccuracy, int magneticAccuracy) {
		_AccelerometerAccuracy = accelAccuracy;
		_MagneticFieldAccuracy = magneticAccuracy;
	}

	public int GetDisplayRotation() {
		return _displayRotation;
	}

	public boolean getShowArtificialHorizon() {
		return _ShowArtificialHorizon;
	}

	public void setShowArtificialHorizon(boolean value) {
		_ShowArtificialHorizon = value;
	}

	public boolean getShowStarMap() {
		return _ShowStarMap;
	}

	public void setShowStarMap(boolean value) {
		_ShowStarMap = value;
	}

	public boolean getShowCelestialGrid() {
		return _ShowCelestialGrid;
	}

	public void setShowCelestialGrid(boolean value) {
		_ShowCelestialGrid = value;
	}

	public boolean getShowLocation() {
		return _ShowLocation;
	}

	public void setShowLocation(boolean value) {
		_ShowLocation = value;
	}

	public boolean getAllowManualSteering() {
		return _AllowManualSteering;
	}

	public void setAllowManualSteering(boolean value) {
		_AllowManualSteering = value;
	}

	protected Paint getTextPaint() {
		return _TextPaint;
	}

	// compute julian date from system clock
	public double GetJulianDate() {
		// Builds the Julian date in UTC from the system clock plus _timeOffset.
		Time now = new Time();

		// set timestamp to now
		now.setToNow();
		now.switchTimezone("UTC");

		// factor in offset
		if (_timeOffset != 0) {
			now.set(now.toMillis(false) + _timeOffset);
		}

		long now_millis = now.toMillis(false);
		// getJulianDay gives the whole day number for the UTC date; Julian days start at noon, so
		// subtracting 0.5 gives that date's midnight.
		double jd = Time.getJulianDay(now_millis, 0) - 0.5; // get start of
															// current date, at
															// 0 hours

		// now add the fractional day from hour/min/sec (86400 seconds in a day)
		return jd + ((now.hour * 60 + now.minute) * 60 + now.second) / 86400.0;
	}

	// true if star catalog and grid are loaded
	public boolean HasStars() {
		// Both are needed; a failed catalog load leaves the grid set but _starCarts null, so this
		// returns false.
		return (_gridRA != null) && (_starCarts != null);
	}

	public void LoadStars() {
		// piggyback loading of stars on load of grid which is light in RAM
		_gridRA = new double[332];
		_gridDec = new double[332];
		int iDec = -60;
		int iRA = 0;
		int idx = 0;
		while (iDec <= 60) {
			while (iRA < 360) {
				_gridRA[idx] = Math.toRadians(iRA);
				_gridDec[idx] = Math.toRadians(iDec);

				// for some reason strange values in catalog at 270deg, adjust
				// to
				// avoid this discontinuity artificially
				if (iRA == 270) {
					_gridRA[idx] = Math.toRadians(270.001);
				}

				iRA += 10;
				idx++;
			}

			iDec += 30;
			iRA = 0;
		}

		// Meridians follow the rings in the same array, continuing the running index.
		iRA = 0;
		while (iRA < 360) {
			iDec = -90;
			while (iDec <= 90) {
				_gridRA[idx] = Math.toRadians(iRA);
				_gridDec[idx] = Math.toRadians(iDec);

				// for some reason strange values in catalog at 270deg, adjust
				// to
				// avoid this discontinuity artificially
				if (iRA == 270) {
					_gridRA[idx] = Math.toRadians(270.001);
				}

				iDec += 10;
				idx++;
			}

			iRA += 45;
		}

		try {
			_starAzEls = null;
			// Reads 2000 records of four big-endian floats (x, y, z, magnitude); a short resource
			// throws an EOFException into the catch below.
			InputStream is = getResources().openRawResource(R.raw.stars);
			DataInputStream dis = new DataInputStream(is);
			int ii;
			_starCarts = new Cartesian[2000];
			_starMags = new float[2000];
			for (ii = 0; ii < 2000; ii++) {
				float x = dis.readFloat();
				float y = dis.readFloat();
				float z = dis.readFloat();
				_starCarts[ii] = new Cartesian(x, y, z);
				_starMags[ii] = dis.readFloat();
			}

			dis.close();
			is.close();

			// check that 2000 stars were read
			if (ii != 2000) {
				throw new Exception("Incorrect count.");
			}

		} catch (Exception e) {
			// Clears only the star arrays, keeping the grid, and shows the error text or "unknown
			// error" as a toast.
			_starCarts = null;
			_starMags = null;
			_starAzEls = null;
			String msg = e.getMessage();
			if (msg == null) {
				msg = "unknown error";
			}
			Toast.makeText(_context, "Error loading stars: " + msg,
					Toast.LENGTH_LONG).show();
		}
	}

	private void UpdateStars() {
		// Converts grid RA/Dec and star unit vectors to azimuth/elevation for the current Julian
		// date and location in radians; output arrays keep input order.
		if ((_gridRA != null) && (_starCarts != null)) {
			double jd = GetJulianDate();
			double lon = Math.toRadians(_locationLon);
			double lat = Math.toRadians(_locationLat);
			_gridAzEls = RightAscensionAndDeclinationToAzimuthElevation
					.RADecArrayToAzElArray(jd, lon, lat, _gridRA, _gridDec);
			_starAzEls = RightAscensionAndDeclinationToAzimuthElevation
					.UnitCartArrayToAzElArray(jd, lon, lat, _starCarts);
		} else {
			_gridAzEls = null;
			_starAzEls = null;
		}
	}

	// updates values used in GetScreenLoc
	public void updatePositions() {
		// Centre of the view; for 1080x1920 it is (540, 960) and _maxBound becomes 960*1.2 = 1152.
		_center = new android.graphics.Point(getWidth() / 2, getHeight() / 2);
		// try to include the corners, a bit....
		_maxBound = Math.max(_center.x, _center.y) * 1.2f;
		// Degrees-to-radians scale, e.g. 27.04 px/deg gives about 1549 px per radian.
		_pxPerRadian = _pixelsPerDegree * 180.0f / (float) Math.PI;

		_azimuthDegree = getAzimuthDegrees() + 180f;

		double tiltRadians = Math.toRadians(getPitch());
		_sinTilt = Math.sin(tiltRadians);
		_cosTilt = Math.cos(tiltRadians);
	}

	// converts sky coordinate in degrees to screen location on device in pixels
	// returns null point if not within clipping frame
	public PointF GetScreenLoc(double az_Deg, double el_Deg) {
		// Sky point turned into a unit vector with X right, Y up and Z along the view direction,
		// then rotated about X by the pitch.
		double Az = Math.toRadians(az_Deg - _azimuthDegree);
		double El = Math.toRadians(el_Deg);

		// unit vector, Y and Z get swapped/flipped to be
		// more natural to the math
		double CosEl = Math.cos(El);
		double mX = Math.sin(Az) * CosEl; // augmented reality X
		double mY = Math.sin(El); // augmented reality Y
		double mZ = Math.cos(Az) * CosEl; // augmented reality Z

		//work out tilt transform
		double rY = _cosTilt * mY - _sinTilt * mZ;
		double rZ = _sinTilt * mY + _cosTilt * mZ;

		// In front of the screen: gnomonic (tangent) projection, so a point 10° right of centre at
		// zero pitch lands tan(10°)*1549 ≈ 273 px right.
		if (rZ > 0.0001) {

			float sX = (float) (mX / rZ) * _pxPerRadian;
			float sY = (float) (rY / rZ) * _pxPerRadian;
			_lastScreenLocX = sX;
			_lastScreenLocY = sY;
			_lastIsBehindScreen = false;

			if (Math.max(Math.abs(sX), Math.abs(sY)) < _maxBound) {
				// Screen Y grows downward, hence subtracting sY.
				return new PointF(_center.x + sX, _center.y - sY);
			}
		} else if (rZ < -0.00001) {
			float sX = -(float) (mX / rZ) * _pxPerRadian;
			float sY = -(float) (rY / rZ) * _pxPerRadian;
			_lastScreenLocX = sX;
			_lastScreenLocY = sY;
			_lastIsBehindScreen = true;
		} else {
			_lastScreenLocX = 0;
			_lastScreenLocY = 100000;
			_lastIsBehindScreen = true;
		}

		return null;
	}

	// this returns the angular and distance position relative to screen center
	public PointF GetLastScreenAngleRange() {

		// angle (compute so we can change angle system required)
		return new PointF((float) Math.toDegrees(Math.atan2(_lastScreenLocY,
				_lastScreenLocX)), _lastScreenLocY * _lastScreenLocY
				+ _lastScreenLocX * _lastScreenLocX
				+ (_lastIsBehindScreen ? 100000000f : 0f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// ptrIndex below only matters for ACTION_POINTER_UP, where it names the lifted pointer.
		int maskedAction = e.getAction() & MotionEvent.ACTION_MASK;
		int pointerCount = e.getPointerCount();
		int ptrIndex = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		if (maskedAction == MotionEvent.ACTION_DOWN) {
			// Touch steering starts only when allowed, and stays on until the next ACTION_DOWN.
			_manualOrientation = _AllowManualSteering;
			_touchX = e.getX();
			_touchY = e.getY();
			_dragDistance = 0;

		} else if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
			// first part of two-finger gesture
			_dragDistance = _maxDragDistance; // set to be maximum drag
												// distance, to prevent it being
												// ready as a "touch"
			// need to *update* existing pointer movements. Finger 0 does not
			// necessarily drive the motion event
			for (int i = 0; i < pointerCount; i++) {
				// Pointers are matched by id, not index, because their indices can shift between
				// events.
				int id = e.getPointerId(i);
				if (id == 0) {
					_touchX = e.getX(i);
					_touchY = e.getY(i);

				} else if (id == 1) {
					_touchX2 = e.getX(i);
					_touchY2 = e.getY(i);
				}
			}

			// work out mid point for panning
			_midX = (_touchX + _touchX2) * 0.5f;
			_midY = (_touchY + _touchY2) * 0.5f;
			// work out initial span distance
			float dx = Math.abs(_touchX - _touchX2);
			// Starting span and midpoint that the pinch and pan deltas are measured from.
			float dy = Math.abs(_touchY - _touchY2);
			_touchSpace = (float) Math.sqrt(dx * dx + dy * dy);
			return true;

		} else if (maskedAction == MotionEvent.ACTION_MOVE && pointerCount > 1) {
			// two (or more) point motion for zoom/pan

			// need to *update* existing pointer movements. Finger 0 does not
			// necessarily drive the motion event
			// Assume just two pointers, those with ids 0 and 1

			boolean pointer1Down = false;
			boolean pointer2Down = false;
			for (int i = 0; i < pointerCount; i++) {
				int id = e.getPointerId(i);
				if (id == 0) {
					_touchX = e.getX(i);
					_touchY = e.getY(i);
					pointer1Down = true;

				} else if (id == 1) {
					_touchX2 = e.getX(i);
					_touchY2 = e.getY(i);
					pointer2Down = true;
				}
			}

			// Only when both ids 0 and 1 are present; with other ids the stored positions stay
			// unchanged.
			if (pointer1Down && pointer2Down) {
				// work out mid point
				float nextMidX = (_touchX + _touchX2) * 0.5f;
				float nextMidY = (_touchY + _touchY2) * 0.5f;

				// work out next span distance
				float dx = Math.abs(_touchX - _touchX2);
				float dy = Math.abs(_touchY - _touchY2);
				float nextTouchSpace = (float) Math.sqrt(dx * dx + dy * dy);

				// adjust zoom
				_FOV = _FOV - (nextTouchSpace - _touchSpace) * 2.0f
						/ _pixelsPerDegree;
				// FOV shrinks by twice the span change in degrees, e.g. spreading 50 px at 27.04
				// px/deg narrows it by about 3.7°, then it is clamped to [2,150] in manual mode or
				// [20,150] otherwise before the scale is recomputed.
				_FOV = Math.min(Math.max(_FOV, _manualOrientation ? 2 : 20),
						150); // restrict to reasonable range.

				// update scale
				_pixelsPerDegree = Math.max(_viewWidth, _viewHeight) / _FOV;
				if (_manualOrientation) {
					// only scroll if in manual mode
					float midDx = nextMidX - _midX;
					float midDy = nextMidY - _midY;
					// Dragging right turns the view left: 100 px at 27.04 px/deg lowers azimuth by
					// 1.4*100/27.04 ≈ 5.18°, then it is wrapped into [-180, 180).
					_AzimuthDegrees = (float) (_AzimuthDegrees - 1.4
							* midDx / _pixelsPerDegree);
					while (_AzimuthDegrees >= 180) {
						_AzimuthDegrees -= 360;
					}
					while (_AzimuthDegrees < -180) {
						_AzimuthDegrees += 360;
					}

					// adjust pitch
					_Pitch = _Pitch + midDy / _pixelsPerDegree;
					// Moving down raises pitch by one degree per pixels-per-degree of movement,
					// held within ±90; roll is zeroed so the manual view stays level.
					_Pitch = Math.max(Math.min(_Pitch, 90), -90); // limit

					// reset roll
					_Roll = 0;
				}

				// Carrying the new values forward makes each move apply only its own increment.
				_midX = nextMidX;
				_midY = nextMidY;
				_touchSpace = nextTouchSpace;
			}

			return true;

		} else if (maskedAction == MotionEvent.ACTION_MOVE) {

			// regular single point drag
			float x = e.getX();
			float y = e.getY();

			// Delta from the previous event, not from the down position.
			float dx = x - _touchX;
			float dy = y - _touchY;

			if (_manualOrientation) {
				// only scroll if in manual mode
				_AzimuthDegrees = (float) (_AzimuthDegrees - 1.4
						* dx / _pixelsPerDegree);
				while (_AzimuthDegrees >= 180) {
					_AzimuthDegrees -= 360;
				}
				while (_AzimuthDegrees < -180) {
					_AzimuthDegrees += 360;
				}

				// adjust pitch
				_Pitch = _Pitch + dy / _pixelsPerDegree;
				_Pitch = Math.max(Math.min(_Pitch, 90), -90); // limit

				// reset roll
				_Roll = 0;
			}
			// Counted in both steering modes so tap detection does not depend on manual mode.
			_dragDistance += Math.abs(dx) + Math.abs(dy);
			_touchX = x;
			_touchY = y;

		} else if ((maskedAction == MotionEvent.ACTION_POINTER_UP) && (pointerCount == 2)) {

			// release from gesture. continue with remaining pointer
			if (ptrIndex == 1) {
				// The remaining finger becomes the single-drag reference, so the next move does
				// not jump by the distance between fingers.
				_touchX = e.getX(0);
				_touchY = e.getY(0);
			} else {
				_touchX = e.getX(1);
				_touchY = e.getY(1);
			}

		} else if (maskedAction == MotionEvent.ACTION_UP) {

			float x = e.getX();
			float y = e.getY();

			float dx = x - _touchX;
			float dy = y - _touchY;

			_touchSpace = 0;
			// Adds the final movement; a total under 40 px counts as a tap.
			_dragDistance += Math.abs(dx) + Math.abs(dy);
			if (_dragDistance < _maxDragDistance) {
				onTouch(x, y);
			}
		}
		return true;
	}

	/**
	 * Hook for subclasses, called with the tap position in view pixels; empty here.
	 */
	protected void onTouch(float x, float y) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The scale follows the longer side, matching the pinch-zoom formula.
		_pixelsPerDegree = Math.max(w, h) / _FOV;
		_viewWidth = w;
		_viewHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Skips the canvas work entirely when all three overlays are off.
		if (_ShowArtificialHorizon || _ShowStarMap || _ShowCelestialGrid) {
			drawOverlays(canvas);
		}
	}

	/**
	 * Stacks text lines down the screen through the shared _TextY, which each helper advances by
	 * one text height; the left margin equals the text height.
	 */
	protected void drawOverlayText(Canvas canvas) {
		float textHeight = getTextPaint().getTextSize();

		// Draw plain old text instructions
		float txt_x = textHeight;
		_TextY = textHeight;
		if (_offlineDemo) {
			canvas.drawText("Offline demo mode", txt_x, _TextY,
					_TextPaint);
			_TextY = _TextY + textHeight;
		}

		if (_ShowLocation || _manualOrientation) {
			if (!_offlineDemo) {
				drawLocationText(canvas, textHeight);
			}
			drawAzimuthText(canvas, textHeight);
		}

		if (_touchSpace > 0) {
			canvas.drawText(
					String.format("Field of View: %.2f deg", _FOV),
					txt_x, _TextY, _TextPaint);
			_TextY += textHeight;
		}
	}

	private void drawLocationText(Canvas canvas, float textHeight) {

		float txt_x = textHeight;
		if (_locationName != null) {
			canvas.drawText(String.format("Location: %s", _locationName),
					txt_x, _TextY, _TextPaint);
			_TextY = _TextY + textHeight;
		}
		canvas.drawText(String.format("Latitude: %.2f", _locationLat), txt_x,
				_TextY, _TextPaint);
		_TextY = _TextY + textHeight;

		canvas.drawText(String.format("Longitude: %.2f", _locationLon),
				txt_x, _TextY, _TextPaint);
		_TextY = _TextY + textHeight;
	}

	private void drawAzimuthText(Canvas canvas, float textHeight) {

		float txt_x = textHeight;
		// Same +180° offset that the projection applies, so the shown azimuth matches the view
		// centre.
		float azimuth = getAzimuthDegrees() + 180f;

		canvas.drawText(String.format("Azimuth: %.2f", azimuth), txt_x, _TextY,
				_TextPaint);
		_TextY = _TextY + textHeight;

		canvas.drawText(String.format("Elevation: %.2f", getPitch()),
				txt_x, _TextY, _TextPaint);
		_TextY = _TextY + textHeight;
	}

	private void drawOverlays(Canvas canvas) {

		Point center = new Point(getWidth() / 2, getHeight() / 2);
		// Saved so the roll rotation is undone by the restore at the end.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		PointF lastPt, thisPt;

		// fudge maxBound to allow for slop
		float oldMaxBound = _maxBound;
		// Lines may reach 40% farther than the normal frame (e.g. 1152 to about 1613 px) so they
		// run past the edges; stars use the normal frame.
		_maxBound = _maxBound * 1.4f;

		// first rotate for device roll
		canvas.rotate(getRoll(), center.x, center.y);

		// Check if should update stars/grid
		if (_ShowCelestialGrid || _ShowStarMap) {
			long now = System.currentTimeMillis();
			// The absolute difference also triggers a refresh if the clock moves backwards.
			if (Math.abs(now - _lastStarUpdate) > 30000) { // 30 second update
															// to
															// stars/grid/etc
				_lastStarUpdate = now;
				UpdateStars();
			}
		}

		// draw the celestial grid
		if (_ShowCelestialGrid && (_gridAzEls != null)) {
			// jj walks _gridAzEls with the same nested loops LoadStars used, so any change to one
			// loop order must be made in both.
			int iDec = -60;
			int iRA = 0;
			int jj = 0;
			PointF firstPt = null;
			while (iDec <= 60) {
				lastPt = null;
				while (iRA < 360) {
					thisPt = GetScreenLoc(_gridAzEls[jj].GetAzimuth(),
							_gridAzEls[jj].GetElevation());
					if ((thisPt != null) && (lastPt != null)) {
						canvas.drawLine(thisPt.x, thisPt.y, lastPt.x, lastPt.y, _CompassMarkerPaint);
					}
					// Stores the RA 0 point so the ring can be closed back to it after RA 350.
					if (iRA == 0) {
						firstPt = thisPt;
					}
					// Declination labels at RA 20, 80, 140, 200, 260 and 320.
					if ((thisPt != null) && ((iRA % 60) == 20)) {

						String s = Integer.valueOf(iDec).toString();
						float rw = _CompassTextPaint.measureText(s);
						PointF thisTextPt = new PointF(thisPt.x - rw / 2,
								thisPt.y + 1 + _CompassTextSize);

						canvas.drawText(s, thisTextPt.x, thisTextPt.y,
								_CompassTextPaint);
					}

					lastPt = thisPt;
					iRA += 10;
					jj++;
				}
				if ((firstPt != null) && (lastPt != null)) {
					// add the last segment
					canvas.drawLine(firstPt.x, firstPt.y, lastPt.x, lastPt.y,
							_CompassMarkerPaint);
				}

				iDec += 30;
				iRA = 0;
			}
			iRA = 0;
			while (iRA < 360) {
				lastPt = null;
				iDec = -90;
				while (iDec <= 90) {
					thisPt = GetScreenLoc(_gridAzEls[jj].GetAzimuth(),
							_gridAzEls[jj].GetElevation());
					if ((thisPt != null) && (lastPt != null)) {
						canvas.drawLine(thisPt.x, thisPt.y, lastPt.x, lastPt.y,
								_CompassMarkerPaint);
					}

					// RA labels at declinations ±20 and ±80.
					if ((thisPt != null) && ((Math.abs(iDec) % 60) == 20)) {
						String s = Integer.valueOf(iRA).toString();
						float rw = _CompassTextPaint.measureText(s);
						PointF thisTextPt = new PointF(thisPt.x - rw / 2,
								thisPt.y + 1 + _CompassTextSize);
						canvas.drawText(s, thisTextPt.x, thisTextPt.y,
								_CompassTextPaint);
					}

					lastPt = thisPt;
					iDec += 10;
					jj++;
				}

				iRA += 45;
			}
		}

		// draw artificial horizon
		if (_ShowArtificialHorizon) {
			int idx_m = 0;
			lastPt = null;
			// Runs through 360 inclusive so the last segment joins back to north.
			while (idx_m <= 360) {
				thisPt = GetScreenLoc(idx_m, 0.0);

				if ((thisPt != null) && (lastPt != null)) {
					canvas.drawLine(thisPt.x, thisPt.y, lastPt.x, lastPt.y, _GridMarkerPaint);
				}

				// compass direction text: N, NE, E, ... rather than 0, 45, 90, ...
				if ((thisPt != null) && (idx_m < 360) && ((idx_m % 45) == 0)) {
					// Every 45° maps to an even index of the 16 names: 0 gives N, 45 gives NE, 90
					// gives E.
					String headString = CompassDirection.values()[(idx_m / 45) * 2].toString();
					float headStringWidth = _CompassTextPaint.measureText(headString);
					PointF headStringCenter = new PointF(thisPt.x - headStringWidth / 2, thisPt.y + 1 + _CompassTextSize);
					canvas.drawText(headString, headStringCenter.x, headStringCenter.y, _GridTextPaint);
				}
				lastPt = thisPt;
				idx_m += 15;
			}
		}

		// Restore max bound
		_maxBound = oldMaxBound;

		// star map
		if (_ShowStarMap && (_starAzEls != null)) {
			int idxStar = 0;
			for (AzimuthElevation azEl : _starAzEls) {
				thisPt = GetScreenLoc(azEl.GetAzimuth(), azEl.GetElevation());
				if (thisPt != null) {
					// Brighter stars have lower magnitudes, so radius = 4 - 0.5*mag, clamped to
					// 1..10 and scaled by density; magnitude 2 gives 3, magnitude -1.46 gives
					// about 4.73.
					float starSize = _starMags[idxStar] * -0.5f + 4;
					starSize = Math.min(Math.max(starSize, 1), 10);
					canvas.drawCircle(thisPt.x, thisPt.y, 1 * _density * starSize, _StarPaint);
				}

				idxStar++;
			}
		}

		canvas.restore();
	}

	/**
	 * Sixteen points 22.5° apart; only the even ones label the horizon.
	 */
	private enum CompassDirection {
		N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW
	}
}
