/*
 * A 3×3 matrix of doubles used for rotations. The axis constructor builds one rotation, and the
 * Multiply overloads compose matrices, scale them or apply them to a Cartesian. No method changes
 * a matrix after it is built; every operation returns a new one.
 */
package com.cylanix.android.augmentedreality.radec;

public class Matrix
{
	/**
	 * Shared instances handed out by Zero and Identity; returning them without copying works
	 * because nothing changes a Matrix once it is built.
	 */
	private static Matrix m_zero = new Matrix(0, 0, 0, 0, 0, 0, 0, 0, 0);
	private static Matrix m_identity = new Matrix(1, 0, 0, 0, 1, 0, 0, 0, 1);
	
	private double m_m11;
	private double m_m12;
	private double m_m13;
	
	private double m_m21;
	private double m_m22;
	private double m_m23;
	
	private double m_m31;
	private double m_m32;
	private double m_m33;
	
	public Matrix()
	{
		this(0, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	
	public Matrix(
			double m11, double m12, double m13, 
			double m21, double m22, double m23,
			double m31, double m32, double m33)
	{
		m_m11 = m11;
		m_m12 = m12;
		m_m13 = m13;
		
		m_m21 = m21;
		m_m22 = m22;
		m_m23 = m23;
		
		m_m31 = m31;
		m_m32 = m32;
		m_m33 = m33;
	}
	
	/**
	 * Rotates by angle in radians, with sin above the diagonal for Z and X and below it for Y, so
	 * a vector's coordinates turn the opposite way. About Z by π/2, (1,0,0) maps to (0,-1,0). Any
	 * axis other than X or Y, null included, takes the Z branch.
	 */
	public Matrix(PrincipalAxes axis, double angle)
	{
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		
		if (axis == PrincipalAxes.XAxis)
		{
			m_m11 = 1;
			m_m12 = 0;
			m_m13 = 0;
			
			m_m21 = 0;
			m_m22 = cos;
			m_m23 = sin;
			
			m_m31 = 0;
			m_m32 = -sin;
			m_m33 = cos;
		}
		else if (axis == PrincipalAxes.YAxis)
		{
			m_m11 = cos;
			m_m12 = 0;
			m_m13 = -sin;
			
			m_m21 = 0;
			m_m22 = 1;
			m_m23 = 0;
			
			m_m31 = sin;
			m_m32 = 0;
			m_m33 = cos;
		}
		else
		{
			m_m11 = cos;
			m_m12 = sin;
			m_m13 = 0;
			
			m_m21 = -sin;
			m_m22 = cos;
			m_m23 = 0;
			
			m_m31 = 0;
			m_m32 = 0;
			m_m33 = 1;
		}
	}
	
	public Matrix Multiply(Matrix mat)
	{
		// Row-by-column product this × mat; when the result is applied to a vector, mat acts first
		// and then this.
		return new Matrix(m_m11 * mat.m_m11 + m_m12 * mat.m_m21 + m_m13 * mat.m_m31,
				          m_m11 * mat.m_m12 + m_m12 * mat.m_m22 + m_m13 * mat.m_m32,
				          m_m11 * mat.m_m13 + m_m12 * mat.m_m23 + m_m13 * mat.m_m33,
				          
				          m_m21 * mat.m_m11 + m_m22 * mat.m_m21 + m_m23 * mat.m_m31,
				          m_m21 * mat.m_m12 + m_m22 * mat.m_m22 + m_m23 * mat.m_m32,
				          m_m21 * mat.m_m13 + m_m22 * mat.m_m23 + m_m23 * mat.m_m33,
				          
				          m_m31 * mat.m_m11 + m_m32 * mat.m_m21 + m_m33 * mat.m_m31,
				          m_m31 * mat.m_m12 + m_m32 * mat.m_m22 + m_m33 * mat.m_m32,
				          m_m31 * mat.m_m13 + m_m32 * mat.m_m23 + m_m33 * mat.m_m33);
	}
	
	public Matrix Multiply(double scalar)
	{
		return new Matrix(m_m11 * scalar, m_m12 * scalar, m_m13 * scalar,
				          m_m21 * scalar, m_m22 * scalar, m_m23 * scalar,
				          m_m31 * scalar, m_m32 * scalar, m_m33 * scalar);
	}
	
	public Cartesian Multiply(Cartesian cart)
	{
		// Treats cart as a column vector and returns this × cart.
		return new Cartesian(m_m11 * cart.GetX() + m_m12 * cart.GetY() + m_m13 * cart.GetZ(),
				             m_m21 * cart.GetX() + m_m22 * cart.GetY() + m_m23 * cart.GetZ(),
				             m_m31 * cart.GetX() + m_m32 * cart.GetY() + m_m33 * cart.GetZ());
	}
	
	public static Matrix Zero()
	{
		return m_zero;
	}
	
	public static Matrix Identity()
	{
		return m_identity;
	}
	
	public double GetM11()
	{
		return m_m11;
	}
	
	public double GetM12()
	{
		return m_m12;
	}
	
	public double GetM13()
	{
		return m_m13;
	}
	
	public double GetM21()
	{
		return m_m21;
	}
	
	public double GetM22()
	{
		return m_m22;
	}
	
	public double GetM23()
	{
		return m_m23;
	}
	
	public double GetM31()
	{
		return m_m31;
	}
	
	public double GetM32()
	{
		return m_m32;
	}
	
	public double GetM33()
	{
		return m_m33;
	}
}
