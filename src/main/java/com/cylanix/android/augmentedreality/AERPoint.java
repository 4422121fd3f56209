/*
 * Holds one fixed sample of a look angle: azimuth and elevation in degrees, range in km, a lit
 * flag and a time.
 */
package com.cylanix.android.augmentedreality;

import android.text.format.Time;

public class AERPoint {	
	public final Time _Time;
	public final double _AzimuthDeg;
	public final double _ElevationDeg;
	public final double _RangeKm;
	public final boolean _Lit;
	
	public AERPoint(String time, double az, double el, double range, boolean lit)
	{
		Time t = new Time();
		try
		{
			// Cut the timestamp to millisecond precision and mark it as UTC
			if(time.length() > 23)
			{
				time = time.substring(0, 23) + "Z";
			}
			// Parse errors are swallowed by the catch, so construction never fails and the point
			// keeps whatever t holds.
			t.parse3339(time);
		}
		catch(Exception ex){}
		_Time = t;
		_AzimuthDeg = az;
		_ElevationDeg = el;
		_RangeKm = range;
		_Lit = lit;
	}
	public AERPoint(double az, double el, double range, Time time)
	{
		_Time = time;
		_AzimuthDeg = az;
		_ElevationDeg = el;
		_RangeKm = range;
		// Points built from an existing Time are always marked lit.
		_Lit = true;
	}
}
