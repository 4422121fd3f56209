/*
 * Builds the rotation about Z that takes celestial directions into Earth-fixed ones for a given
 * Julian date.
 */
package com.cylanix.android.augmentedreality.radec;

public class CelestialToTerrestrialTransformation
{
	public static Matrix GetTransformationMatrix(
			double julianDate) 
	{		
		// rotate about the Z axis by the Earth's stellar angle
		return new Matrix(PrincipalAxes.ZAxis, GetStellarAngle(julianDate));
	}
	
	private static double GetStellarAngle(double julianDate)
	{
		// The angle is in radians, grows linearly with days from the fixed epoch and is never
		// reduced. T = 0 gives about 4.895 rad, and the cos and sin in Matrix absorb whole turns.
		double T = julianDate - 2451545.0;
		return 2.0 * Math.PI * (0.7790572732640 + 1.00273781191135448 * T);
	}
}
