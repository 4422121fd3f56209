/*
 * Holds one immutable azimuth and elevation pair; the converter fills in both values in degrees.
 */
package com.cylanix.android.augmentedreality.radec;

public class AzimuthElevation
{
	private double m_azimuth;
	private double m_elevation;
	
	public AzimuthElevation(double azimuth, double elevation)
	{
		m_azimuth = azimuth;
		m_elevation = elevation;
	}
	
	public double GetAzimuth()
	{
		return m_azimuth;
	}
	
	public double GetElevation()
	{
		return m_elevation;
	}
}
