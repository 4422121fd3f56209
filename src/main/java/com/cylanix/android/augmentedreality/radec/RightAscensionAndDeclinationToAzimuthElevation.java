/*
 * Converts right ascension and declination, or unit vectors, into azimuth and elevation in degrees
 * for an observer at a given longitude and latitude. Each point becomes a unit Cartesian, is
 * rotated by the Julian-date celestial-to-terrestrial matrix, and is then compared with the
 * observer's unit position and local north vector, which are computed once per call.
 */
package com.cylanix.android.augmentedreality.radec;

public class RightAscensionAndDeclinationToAzimuthElevation
{
	/**
	 * Angles are in radians. y holds the sine of the second angle and is returned as the third
	 * component. x comes from cos² = 1/(1+tan²), and its sign is flipped for angles between π/2
	 * and 3π/2. For rightAsc = π, declin = 0 and radius 1, the result is (-1, 0, 0).
	 */
	private static Cartesian SphericalToCartesian(double rightAsc, double declin, double radius)
	{
		if (rightAsc < 0)
			rightAsc += (2 * Math.PI);
		double y = radius * Math.sin(declin);
		double tanRightAsc = Math.tan(rightAsc);
		double x = (radius * radius - y * y) / (1.0 + tanRightAsc * tanRightAsc);
		x = Math.sqrt(x);
		if (rightAsc > Math.PI / 2.0 && rightAsc < 3.0 * Math.PI / 2.0)
		{
			x *= -1.0;
		}
		double z = x * tanRightAsc;
		return new Cartesian(x, z, y);
	}
	
	public static AzimuthElevation[] RADecArrayToAzElArray(
			double JD, double lon, double lat, double[] rAsc, double[] decl)
	{
		Cartesian[] starCarts = new Cartesian[rAsc.length];
		// rAsc and decl are read in pairs, so decl needs at least rAsc.length entries.
		for (int i=0; i<rAsc.length; i++)
		{
			starCarts[i] = SphericalToCartesian(rAsc[i], decl[i], 1.0);
		}
		return UnitCartArrayToAzElArray(JD, lon, lat, starCarts);
	}
	
	public static AzimuthElevation[] UnitCartArrayToAzElArray(
			double JD, double lon, double lat, Cartesian[] carts)
	{
		// The observer uses the same conversion, with lon and lat in radians, and is not rotated;
		// only the points get the date rotation.
		Cartesian observer = SphericalToCartesian(lon, lat, 1.0);
		Cartesian north = GetNorth(observer);
		Matrix CtoT = CelestialToTerrestrialTransformation.GetTransformationMatrix(JD);
		AzimuthElevation[] azEls = new AzimuthElevation[carts.length];
		for (int i=0; i<carts.length; i++)
		{
	  		Cartesian observed = CtoT.Multiply(carts[i]);
	  		azEls[i] = AzElFromCartesians(observer, north, observed);
		}
		return azEls;
	}
	
    private static AzimuthElevation AzElFromCartesians(Cartesian obs, Cartesian north, Cartesian point)
    {
    	// Both vectors are unit length, so their dot product is the sine of the elevation. vec is
    	// the part of the point perpendicular to the observer; when it is shorter than 0.01, the
    	// point is nearly overhead or underfoot and the azimuth is set to 0.
    	double sinGES = obs.Dot(point);
    	double el = (180.0 / Math.PI) * Math.asin(sinGES);
        Cartesian vec = point.Subtract(obs.Multiply(sinGES));
        double az;
        if (vec.Magnitude() <= 0.01)
        {
          	az = 0;
        }
        else
        {
        	vec = vec.Normalize();
          	// Use dot product to calculate the angle between the northVec and the point-observer vec
          	double cosGN = north.Dot(vec);
            // if (vec x north) . observer >= 0 the point lies to the east, otherwise to the west
          	Cartesian cross = vec.Cross(north);
          	boolean isPositive = cross.Dot(obs) >= 0.0;
          	az = Math.acos(cosGN);
          	double twoPI = 2.0 * Math.PI;
          	if (!isPositive)
          	{
          		// acos only yields 0 to π, so the cross-product sign test maps the other half to
          		// 2π minus that angle before the result is converted to degrees.
          		az = twoPI - az;
          	}
          	az = (180.0 / Math.PI) * az;
        }
        return new AzimuthElevation(az, el);
    }
	
	
    private static Cartesian GetNorth(Cartesian coord)
    {
    	// east is the observer turned 90° in the XY plane, and observer × east points north. For
    	// (1,0,0) this gives east (0,1,0) and north (0,0,1). At a pole east is zero, so the Z axis
    	// is used instead.
    	Cartesian east = new Cartesian(-coord.GetY(), coord.GetX(), 0);
        Cartesian cross = coord.Cross(east);
        if (cross.Magnitude() != 0)
        {
        	return cross.Normalize();
        }
        else // at the poles
        {
        	return new Cartesian(0.0, 0.0, 1.0);
        }
    } 
	
}
