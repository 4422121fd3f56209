/*
 * Holds one satellite's state: a display name, a catalog-number string, a position given as
 * latitude, longitude and altitude, look angles from the observer (azimuth, elevation, range), an
 * optional next pass time and a growing list of AERPoint samples. Most members are plain getters
 * and setters with no checks. setNextPass is the only one with logic: it turns a timestamp string
 * into a Time and stores null when parsing fails. getAERList hands out the internal list itself,
 * so callers that add to it change this object.
 */
package com.cylanix.android.augmentedreality;

import android.text.format.Time;

import java.util.ArrayList;

public class Platform {
	// Class to hold the information about a satellite and its 
	// next acquisition time.

    private final ArrayList<AERPoint> _AERList = new ArrayList<AERPoint>();
	private String _DisplayName = "";
    private String _SSCNumber = "00000";
    private double _LatitudeDegrees = 0;
	private double _LongitudeDegrees = 0;
    private double _AltitudeKm = 0;
    private double _AzimuthDeg = 0;
    private double _ElevationDeg = 0;
    private double _RangeKm = 0;
    /**
     * Null means either that no pass was set or that the last string given could not be parsed.
     */
    private Time _nextPass = null;
    
    public String getDisplayName() {
      return this._DisplayName; 
    }
    public void setDisplayName(String value) {
      this._DisplayName = value;
    }
    public String getSSCNumber() {
       return this._SSCNumber;
    }
    public void setSSCNumber(String value) {
       this._SSCNumber = value;
    }
    public double getLatitudeDegrees() {
       return this._LatitudeDegrees;
    }
    public void setLatitudeDegrees(double value) {
       this._LatitudeDegrees = value;
    }
    public double getLongitudeDegrees() {
       return this._LongitudeDegrees;
    }
    public void setLongitudeDegrees(double value) {
       this._LongitudeDegrees = value;
    }
    public double getAltitudeKm() {
       return this._AltitudeKm;
    }
    public void setAltitudeKm(double value) {
       this._AltitudeKm = value;
    }
    public double getAzimuthDeg() {
       return this._AzimuthDeg;
    }
    public void setAzimuthDeg(double value) {
       this._AzimuthDeg = value;
    }
    public double getElevationDeg() {
       return this._ElevationDeg;
    }
    public void setElevationDeg(double value) {
       this._ElevationDeg = value;
    }
    public double getRangeKm() {
       return this._RangeKm;
    }
    public void setRangeKm(double value) {
       this._RangeKm = value;
    }
    public Time getNextPass() {
      return this._nextPass;
    }
    public void setNextPass(String time) {
		// A fresh Time is made first, so a failed parse below always leaves null rather than an
		// older pass.
		this._nextPass = new Time();
    	try {
	    	// Keep at most the first 23 characters of the ISO 8601 time, dropping any
	    	// extra fraction digits of the seconds, and mark it as UTC with "Z".
	    	String timestring = time.substring(0,Math.min(time.length(),23)) + "Z";
	    	// A null input throws in substring and is caught like a bad format. Example: a
	    	// 26-character string keeps its first 23 characters and becomes 24 with the "Z"; a
	    	// 19-character one is kept whole and becomes 20.
	    	this._nextPass.parse3339(timestring);
    	} catch (Exception e) {
    		// Couldn't parse string as a time...just clear the pass time.
    		this._nextPass = null;
    	}
    }
    public void addAER(AERPoint aerPoint) {
        this._AERList.add(aerPoint);
    }

    /**
     * Returns the same list that addAER appends to, not a copy.
     */
    public ArrayList<AERPoint> getAERList() {
    	return this._AERList;
    }
}
