/*
 * Draws satellite tracks over the camera view and lets the user pick a satellite to look it up.
 * Each Platform's AER points are projected with the inherited GetScreenLoc; the first point after
 * "now" (UTC plus _timeOffset) sets where the icon and label go. Past segments are gray and future
 * ones yellow when lit or blue in umbra. When no satellite is on screen, a circle with an arrow
 * points toward an off-screen one. onTouch undoes the roll rotation that onDraw applies, so both
 * match touches against the same projected points. setSatellites replaces the list that
 * satsStillValid, onTouch and onDraw all read.
 */
package com.cylanix.android.augmentedreality.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.text.format.Time;
import android.widget.Toast;

import com.cylanix.android.augmentedreality.AERPoint;
import com.cylanix.android.augmentedreality.AugmentedRealityActivity;
import com.cylanix.android.augmentedreality.Platform;
import com.cylanix.android.augmentedreality.R;
import com.cylanix.android.augmentedreality.SettingsActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class SatellitesView extends NavigationView
{
	private Bitmap _SatelliteImage = null;
	private float _SatelliteImgX = 0; // Icon X display offset
	private float _SatelliteImgY = 0; // Icon Y display offset
	private float _SatelliteTextX = 16; // Label X display offset
	private float _SatelliteTextY = 16; // Label Y display offset
	private Bitmap _OffscreenArrow = null;
	private float  _OffscreenArrowX = 0;
	private float  _OffscreenArrowY = 0;
	/**
	 * Above this count only each satellite's next point is found, which avoids drawing every
	 * segment of every track.
	 */
	private final int _MaxSatPaths = 50; // When more satellites than this, don't draw paths
	private long _lastFrameTime = 0;
	private boolean _showFPS = true;
	private boolean _showCalibrateWarn = true;
	/**
	 * The test is a square of this half-width around the icon, not a circle.
	 */
	private final int _TouchRadius = 50; // Finger touch radius must be within this pixel count to select a satellite
	
	private final Paint _LitLabelPaint;
	private final Paint _LitPathPaint;
	private final Paint _UmbraLabelPaint;
	private final Paint _UmbraPathPaint;
	private final Paint _PastPathPaint;
	private final Paint _OffscreenPathPaint;
  
	ArrayList<Platform> _Satellites;
	
	private final AugmentedRealityActivity _context;
	
	public SatellitesView(AugmentedRealityActivity context, SharedPreferences settings)
	{
		super(context);
		
		_Satellites = new ArrayList<Platform>();
		_context = context;
		
		// Pixels per density-independent unit; the text sizes and stroke widths below are scaled
		// by it.
		float density = _metrics.density;
		
		_showFPS = SettingsActivity.GetShowFPSSetting(settings);
		_showCalibrateWarn = SettingsActivity.GetCalibrateWarnSetting(settings);
		setShowStarMap(SettingsActivity.GetStarMapSetting(settings));
		setShowCelestialGrid(getShowStarMap());
		setAllowManualSteering(SettingsActivity.GetManualSteeringSetting(settings));
		
		// Prepare the satellite icon
		Matrix m = new Matrix();
	  // Icon is enlarged 1.7 times before the offsets below are computed from its scaled size.
	  m.postScale((float) 1.7, (float) 1.7);
	  Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.satellite);
		if (bmp == null)
			new AlertDialog.Builder(context).setTitle("Resource Error").setMessage("Failed to load Satellite icon resource.").setNegativeButton("Oops", null).show();
	  _SatelliteImage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	  
	  // Negative half sizes center the icon on the projected point. Example: a 40x40 icon gives
	  // offsets of -20, -20.
	  _SatelliteImgX = -1 * _SatelliteImage.getWidth() / 2.0f;
	  _SatelliteImgY = -1 * _SatelliteImage.getHeight() / 2.0f;
	  
	  // Puts the label 3 px right of the icon's right edge, e.g. 3 + 40 - 20 = 23 for a 40 px
	  // icon.
	  _SatelliteTextX = 3 + _SatelliteImage.getWidth() + _SatelliteImgX;
	  // Works out to half the text size below the point, placing the baseline so the text sits
	  // about centered on the icon.
	  _SatelliteTextY = ((_SatelliteImage.getHeight() + getTextPaint().getTextSize()) / 2) + _SatelliteImgY;
	  
	  // Prepare the off screen arrow icon
	  bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.glenns_arrow);
	  if (bmp == null)
	  	new AlertDialog.Builder(context).setTitle("Resource Error").setMessage("Failed to load Arrow icon resource.").setNegativeButton("Oops", null).show();
	  _OffscreenArrow = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
	  
	  // The arrow is centered vertically and shifted left by 40% of its width, so it straddles the
	  // circle edge where onDraw places it.
	  _OffscreenArrowX = -0.4f * _OffscreenArrow.getWidth();
	  _OffscreenArrowY = -0.5f * _OffscreenArrow.getHeight();
  
	  // Build the satellite label (and other satellite related text) display paint
	  _LitLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _LitLabelPaint.setColor(Color.YELLOW);
	  _LitLabelPaint.setTextSize(16.0f * density);
	 
	  // The satellite path display paint
	  _LitPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _LitPathPaint.setStrokeWidth(2.0f * density);
	  _LitPathPaint.setColor(Color.YELLOW);
	  
	  // Build the satellite umbra label display paint
	  _UmbraLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _UmbraLabelPaint.setColor(Color.BLUE);
	  _UmbraLabelPaint.setTextSize(16.0f * density);
	 
	  // The satellite umbra path display paint
	  _UmbraPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _UmbraPathPaint.setStrokeWidth(2.0f * density);
	  _UmbraPathPaint.setColor(Color.BLUE);
	  
	  // The satellite past path display paint
	  _PastPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _PastPathPaint.setStrokeWidth(2.0f * density);
	  _PastPathPaint.setColor(Color.GRAY);
	  
	  // The off screen satellite path display paint
	  _OffscreenPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  _OffscreenPathPaint.setStrokeWidth(2.0f * density);
	  _OffscreenPathPaint.setColor(Color.YELLOW);
	  _OffscreenPathPaint.setStyle(Paint.Style.STROKE);
	}
  
  public ArrayList<Platform> getSatellites()
  {
  	return _Satellites;
  }
  
  /**
   * This is the function to set the satellites to view.
   * Setting the satellites turns off manual orientation.
   * @param Satellites an array of satellites with AER points
   * @param Demo If true indicates that this is a demo set.
   */
  public void setSatellites(ArrayList<Platform> Satellites, boolean Demo)
  {
  	_Satellites.clear();
  	// The view keeps the caller's list itself, so later changes to that list show at the next
  	// draw.
  	_Satellites = Satellites;
  	_manualOrientation = false;
  	_offlineDemo = Demo;
  }
  
  /*
   * Returns true if any satellite has an AER point at or after the current 'now'.
   */
  public boolean satsStillValid()
  {
  	boolean isValid = false;
  	
  	Time now = new Time();
  	now.setToNow();
  	now.switchTimezone("UTC");
  	
  	// The same UTC-plus-offset "now" is built in onTouch and onDraw, so all three agree on which
  	// points are past.
  	if (_timeOffset != 0)
  	{
  		// toMillis(false) lets Time recompute daylight saving instead of trusting its isDst field.
  		now.set(now.toMillis(false) + _timeOffset);
  	}
  	
  	Iterator<Platform> satI = getSatellites().iterator();
  	Platform sat;
  	
  	while (!isValid && satI.hasNext())
  	{
  		sat = satI.next();
  		
  		Iterator<AERPoint> aerI = sat.getAERList().iterator();
  		AERPoint aer;
  		
  		while (!isValid && aerI.hasNext())
  		{
  			aer = aerI.next();
  			
  			// A point exactly at "now" is not before it, so it counts as still valid.
  			if (aer._Time.before(now))
  			{
  				continue;
  			}
  			
  			isValid = true;
  			break;
  		}
  	}
  	
  	return isValid;
  }
  
  /**
   * The time offset in milliseconds to apply to the time the satellites will actually be drawn `as of`.
   * This number will be added to the current time to come up with the time as of when satellites will be drawn.
   * @param offset The time offset in milliseconds
   */
  public void setTimeOffset(long offset)
  {
  	_timeOffset = offset;
  }
  
	@Override
	protected void onTouch(float x, float y)
	{
		// See if an satellite was touched...
		double roll = Math.toRadians(-getRoll());
		Point c = new Point(getWidth() / 2, getHeight() / 2);
	  
  	x -= c.x;
  	y -= c.y;
  	
  	float nx = x * (float) Math.cos(roll) - y * (float) Math.sin(roll);
  	float ny = x * (float) Math.sin(roll) + y * (float) Math.cos(roll);
  	
  	nx += c.x;
  	ny += c.y;
		
  	Time now = new Time();
  	now.setToNow();
  	now.switchTimezone("UTC");
  	
  	if (_timeOffset != 0)
  	{
  		now.set(now.toMillis(false) + _timeOffset);
  	}
  	
		final ArrayList<Platform> touchedSats = new ArrayList<Platform>();
		
		Iterator<Platform> satI = this.getSatellites().iterator();
		Platform sat;
		
		PointF satPoint;
		
		while (satI.hasNext())
		{
			satPoint = null;
			sat = satI.next();
			Iterator<AERPoint> aerI = sat.getAERList().iterator();
			AERPoint aer;
			
			while (aerI.hasNext())
			{
				aer = aerI.next();
				
				// Only the first point at or after "now" is tested, the same point onDraw puts the
				// icon at; satellites with no such point, or whose point projects off screen,
				// cannot be picked.
				if (aer._Time.before(now))
				{
					continue;
				}
				
				satPoint = this.GetScreenLoc(aer._AzimuthDeg, aer._ElevationDeg);
				break;
			}
			
			if (satPoint != null)
			{
				// Every satellite within range is collected, so overlapping icons give a choice
				// list.
				if (Math.abs(nx - satPoint.x) < _TouchRadius && Math.abs(ny - satPoint.y) < _TouchRadius)
					touchedSats.add(sat);
			}
		}
		
		if (touchedSats.size() > 0)
		{
      // Item indexes match touchedSats order, which the click handler uses to find the chosen
      // satellite.
      CharSequence[] items = new CharSequence[touchedSats.size()];
      
      int i = 0;
      Iterator<Platform> iI = touchedSats.iterator();
      
      while (iI.hasNext())
      {
      	items[i] = iI.next().getDisplayName();
      	i++;
      }
      
      AlertDialog.Builder builder = new AlertDialog.Builder(_context);
      builder.setTitle("Show more info...");
      builder.setItems(items, new DialogInterface.OnClickListener()
      {
      	public void onClick(DialogInterface dialog, int item)
      	{
      		final Platform pSat = touchedSats.get(item);
      		
      		try
      		{
      			// Both the SSC number and display name are URL-encoded as UTF-8; any failure,
      			// including no app to open the link, shows as a toast.
      			_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://lookup.example/MobileApps/Lookup.aspx?ssc=" + URLEncoder.encode(pSat.getSSCNumber(), "utf-8") + "&name=" + URLEncoder.encode(pSat.getDisplayName(), "utf-8"))));
      		}
      		catch (Exception ex)
					{
						Toast.makeText(_context, "Error: " + ex.toString(), Toast.LENGTH_LONG).show();
					}
      	}
      });
      AlertDialog alert = builder.create();
      alert.show();
		}
	}
  
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Keep track of time of each frame
		long now = System.currentTimeMillis();
		// The first frame's gap is measured from zero, so it exceeds 60000 ms and no FPS figure is
		// shown for it.
		long ms_since_last_frame = now - _lastFrameTime;
		_lastFrameTime = now;
		
		super.onDraw(canvas);
		
		Time now_time = new Time();
		now_time.setToNow();
		now_time.switchTimezone("UTC");
  	
  	if (_timeOffset != 0)
  		now_time.set(now_time.toMillis(false) + _timeOffset);
  	
  	Time soon_time = new Time(now_time);
  	// soon_time is now plus 50 s; normalize(true) carries overflowed seconds into minutes, hours
  	// and so on.
  	soon_time.second += 50;
  	soon_time.normalize(true);
  	
		float roll = getRoll();
		Point c = new Point(getWidth() / 2, getHeight() / 2);
  	boolean showPaths = getSatellites().size() < _MaxSatPaths ? true : false;
  	
  	ArrayList<PointF> drawn_points = new ArrayList<PointF>();
  	ArrayList<String> drawn_labels = new ArrayList<String>();
  	
  	PointF offs = null; // For the off screen satellite indicator
  	PointF offsT = null;
  	PointF tsp = null;
  	
  	boolean noneOnScreen = true; // True while no satellite has been drawn on screen
  	
  	Iterator<Platform> satI;
  	Iterator<AERPoint> aerI;
  	Platform sat;
  	AERPoint aer;
  	AERPoint lastAER;
  	boolean hitFirstFutureElement;
  	AERPoint tp = null;
  	PointF last;
  	PointF thisPoint;
  	
  	String label;
  	float xLabelOffs = 0;
  	
  	// Everything until the matching restore is drawn in the roll-rotated frame.
  	canvas.save(Canvas.MATRIX_SAVE_FLAG);
  	canvas.rotate(roll, c.x, c.y);
  	
  	// Draw satellite flight paths and labels
  	satI = getSatellites().iterator();
  	
  	while (satI.hasNext())
  	{
  		tp = null;
  		tsp = null;
  		sat = satI.next();
  			
  		if (showPaths)
  		{
  			aerI = sat.getAERList().iterator();
  			lastAER = null;
  			last = null;
  			hitFirstFutureElement = false;
  			
  			while (aerI.hasNext())
  			{
  				aer = aerI.next();
  				thisPoint = this.GetScreenLoc(aer._AzimuthDeg, aer._ElevationDeg);
  				
  				// A segment needs both ends on screen; a null projection breaks the track into
  				// pieces.
  				if (lastAER != null && last != null && thisPoint != null)
  				{
  					canvas.drawLine(
  							last.x, last.y,
  							thisPoint.x, thisPoint.y,
  							lastAER._Time.after(now_time) ? ((aer._Lit ? _LitPathPaint : _UmbraPathPaint)) : _PastPathPaint);
  				}
  				
  				if (!hitFirstFutureElement && aer._Time.after(now_time))
  				{
  					hitFirstFutureElement = true;
  					tp = aer;
  					tsp = thisPoint;
  					
  					// The off-screen hint is only gathered while nothing is on screen; the entry
  					// with the smallest y is kept.
  					if (noneOnScreen && tsp == null)
  					{
  						offsT = GetLastScreenAngleRange();
  						
  						if (offs == null || offs.y > offsT.y)
  							offs = offsT;
  					}
  				}
  				
  				lastAER = aer;
  				last = thisPoint;
  			}
  		}
  		else
  		{
  			aerI = sat.getAERList().iterator();
  			
  			while (aerI.hasNext())
  			{
  				aer = aerI.next();
  				
  				// This branch keeps a point exactly at "now", while the path branch needs a time
  				// strictly after it.
  				if (aer._Time.before(now_time))
  					continue;
  				
  				tp = aer;
  				tsp = GetScreenLoc(aer._AzimuthDeg, aer._ElevationDeg);
  				
  				if (noneOnScreen && tsp == null)
  				{
  					offsT = GetLastScreenAngleRange();
  					if (offs == null || offs.y > offsT.y)
  						offs = offsT;
  				}
  				
  				break;
  			}
  		}
  		
  		if (tsp != null)
  		{
  			noneOnScreen = false;
  			
  			label = sat.getDisplayName();
  			
  			// Example: a next point 3 minutes ahead is 130 s past soon_time, so no icon is drawn
  			// and the label reads 131 s, shown as "2 minutes" since it is 120 s or more.
  			final boolean drawAsStatic = (_offlineDemo || tp._Time.before(soon_time));
  			
  			if (drawAsStatic)
  			{
  				canvas.drawBitmap(_SatelliteImage, tsp.x + _SatelliteImgX, tsp.y + _SatelliteImgY, null);
  			}
  			else
  			{
  				long seconds_until = ((tp._Time.toMillis(false) - soon_time.toMillis(false)) / 1000) + 1;
  				
  				label += " [in " + ((seconds_until < 120) ?
  						(Long.toString(seconds_until) + " seconds") :
  						(Long.toString(seconds_until / 60) + " minutes")) + "]";
  			}
  			
  			int drawn_loc_index = -1;
  			int drawn_loc_search_index = -1;
  			
  			for (Iterator<PointF> i = drawn_points.iterator(); i.hasNext();)
  			{
  				drawn_loc_search_index++;
  				
  				PointF p = i.next();
  				
  				// Labels anchored within 16 px of an earlier one are joined onto it rather than
  				// drawn on top of it.
  				if (Math.abs(tsp.x - p.x) < 16 && Math.abs(tsp.y - p.y) < 16)
  				{
  					drawn_loc_index = drawn_loc_search_index;
  					break;
  				}
  			}
  			
  			xLabelOffs = 0;
  			
  			if (drawn_loc_index >= 0)
  			{
  				// Append this label after the one already drawn at nearly the same location
  				String oldLabel = drawn_labels.get(drawn_loc_index);
  				// Snaps to the first anchor and shifts right by the width of the whole label built
  				// so far. Example: after "A" 30 px wide, the next label is drawn 30 px right as ",
  				// B", and the stored label becomes "A, B".
  				tsp = drawn_points.get(drawn_loc_index);
  				xLabelOffs = _LitLabelPaint.measureText(oldLabel);
  				label = ", " + label;
  				
  				drawn_labels.set(drawn_loc_index, oldLabel + label);
  			}
  			else
  			{
  				drawn_points.add(tsp);
  				drawn_labels.add(label);
  			}
  			
  			// Keep the label upright regardless of the roll
  			canvas.save(Canvas.MATRIX_SAVE_FLAG);
  			// Counter-rotates about the label anchor so the text stays level while positions
  			// follow the roll.
  			canvas.rotate(-roll, tsp.x, tsp.y);
  			
  			if (xLabelOffs > 0.000001)
  				canvas.translate(xLabelOffs, 0);
  			
  			canvas.drawText(label, tsp.x + _SatelliteTextX, tsp.y + _SatelliteTextY, tp._Lit ? _LitLabelPaint : _UmbraLabelPaint);
  			canvas.restore();
  		}
  	}
  	
  	if (noneOnScreen && offs != null)
  	{
  		float radius = (float) (0.75d * (Math.min(c.x,c.y)));
  		
  		// offs.x is used as degrees; the arrow is drawn at the circle's right edge, so this
  		// rotation turns it toward the target. Example: an 800x480 view gives a center of 400,240
  		// and a radius of 180.
  		canvas.rotate(-offs.x, c.x, c.y);
  		canvas.drawCircle(c.x, c.y, radius, _OffscreenPathPaint);
  		
  		canvas.drawBitmap(_OffscreenArrow,
  				c.x + _OffscreenArrowX + radius,
  				c.y + _OffscreenArrowY,
  				null);
  	}
  	
  	// Undoes both the roll and the indicator rotation, so the overlay text below is drawn upright.
  	canvas.restore();
  	
  	drawn_points.clear();
  	drawn_labels.clear();
  	
  	// Draw overlay text
  	String msg = null;
  	
  	if (_manualOrientation)
  	{
  		msg = "Manual steering mode";
  	}
  	else if (_showCalibrateWarn && _MagneticFieldAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH && _MagneticFieldAccuracy >= 0)
  	{
  		msg = "Unreliable";
  		
  		switch (_MagneticFieldAccuracy)
  		{
  			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
  				msg = "Medium";
  				break;
  				
  			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
  				msg = "Poor";
  				break;
  		}
  		
  		msg = "Compass calibration: " + msg + ", press MENU.";
  	}
  	
    if (_showFPS && ms_since_last_frame > 0 && ms_since_last_frame < 60000)
    {
    	// Example: a 40 ms gap gives "25.0 fps (40 ms)".
    	String fpsMsg = String.format("%.1f fps (%d ms)", 1000.0d / ms_since_last_frame, ms_since_last_frame);
    	
    	if (msg == null)
    		msg = fpsMsg;
    	else
    	  msg += "   " + fpsMsg;
    }
    
    if (msg != null)
    {
    	// Drawn 20 px above the bottom edge, in the lit label paint.
    	canvas.drawText(msg, 5, getHeight() - 20, _LitLabelPaint);
    }
		
		this.drawOverlayText(canvas);
	}
}
