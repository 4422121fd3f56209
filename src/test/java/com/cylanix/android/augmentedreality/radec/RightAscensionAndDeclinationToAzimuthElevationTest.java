/*
 * Checks the RA/Dec to azimuth/elevation conversion against one known star, giving it once as
 * angle arrays and once as a unit vector. Inputs are in radians and results are compared in
 * degrees.
 */
package com.cylanix.android.augmentedreality.radec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RightAscensionAndDeclinationToAzimuthElevationTest {
	// Sirius (J2000 RA 101.2872, Dec -16.7161) seen from 40 N, 75.6 W at JD 2451545.6277 (2000-01-02
	// 03:03 UT), where its hour angle is -34.2 degrees: low in the south-east.
	private static final double JD = 2451545.6277, LON = Math.toRadians(-75.6), LAT = Math.toRadians(40.0);
	private static final double RA = Math.toRadians(101.2872), DEC = Math.toRadians(-16.7161);

	@Test
	public void knownStarFromRightAscensionAndDeclination() {
		AzimuthElevation azEl = RightAscensionAndDeclinationToAzimuthElevation.RADecArrayToAzElArray(
			JD, LON, LAT, new double[] { RA }, new double[] { DEC })[0];
		assertEquals(147.72, azEl.GetAzimuth(), 0.05);
		assertEquals(26.84, azEl.GetElevation(), 0.05);
	}

	@Test
	public void knownStarFromItsUnitVectorAndThePoleStarAboveNorth() {
		// The unit vector is (cos Dec cos RA, cos Dec sin RA, sin Dec).
		Cartesian sirius = new Cartesian(Math.cos(DEC) * Math.cos(RA), Math.cos(DEC) * Math.sin(RA), Math.sin(DEC));
		double polarisRa = Math.toRadians(37.9546), polarisDec = Math.toRadians(89.2641);
		Cartesian polaris = new Cartesian(Math.cos(polarisDec) * Math.cos(polarisRa), Math.cos(polarisDec) * Math.sin(polarisRa), Math.sin(polarisDec));
		AzimuthElevation[] azEls = RightAscensionAndDeclinationToAzimuthElevation.UnitCartArrayToAzElArray(
			JD, LON, LAT, new Cartesian[] { sirius, polaris });
		assertEquals(147.72, azEls[0].GetAzimuth(), 0.05);
		assertEquals(26.84, azEls[0].GetElevation(), 0.05);
		// Polaris should lie due north. Testing the sine of the azimuth accepts both 0 and 360
		// degrees.
		assertEquals(0, Math.sin(Math.toRadians(azEls[1].GetAzimuth())), 0.02);
		// Polaris sits 0.7359 degrees from the pole (90 - 89.2641), so its elevation is the
		// latitude 40 within 0.8.
		assertEquals(40.0, azEls[1].GetElevation(), 0.8);
	}
}
