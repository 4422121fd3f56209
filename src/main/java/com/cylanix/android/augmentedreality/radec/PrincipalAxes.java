/*
 * Selects the axis that the Matrix rotation constructor turns about.
 */
package com.cylanix.android.augmentedreality.radec;

public enum PrincipalAxes
{
	XAxis, 
	YAxis, 
	ZAxis
}
