/*
 * Three-component vector whose operations always return new instances and never change their
 * operands. The converter uses it for unit directions, for dot products that give angles, and for
 * cross products that give local north and east.
 */
package com.cylanix.android.augmentedreality.radec;

public class Cartesian
{
	private double m_x;
	private double m_y;
	private double m_z;
	
	public Cartesian()
	{
		this(0, 0, 0);
	}
	
	public Cartesian(double x, double y, double z)
	{
		m_x = x;
		m_y = y;
		m_z = z;
	}
	
	public Cartesian Normalize()
	{
		// A zero vector has a norm of 0, so every component becomes NaN from 0/0.
		double norm = Math.sqrt(m_x * m_x + m_y * m_y + m_z * m_z);
		return new Cartesian(m_x / norm, m_y / norm, m_z / norm);
	}
	
	public Cartesian Multiply(double scalar)
	{
		return new Cartesian(m_x * scalar, m_y * scalar, m_z * scalar);
	}
	
	public Cartesian Add(Cartesian cart)
	{
		return new Cartesian(m_x + cart.m_x, m_y + cart.m_y, m_z + cart.m_z);
	}
	
	public Cartesian Subtract(Cartesian cart)
	{
		return new Cartesian(m_x - cart.m_x, m_y - cart.m_y, m_z - cart.m_z);
	}
	
	public double Dot(Cartesian cart)
	{
		return m_x * cart.m_x + m_y * cart.m_y + m_z * cart.m_z;
	}
	
	public Cartesian Cross(Cartesian cart)
	{
		// Right-handed cross product this × cart; for example, (1,0,0) × (0,1,0) = (0,0,1).
		return new Cartesian(m_y * cart.m_z - m_z * cart.m_y, 
				             m_z * cart.m_x - m_x * cart.m_z, 
				             m_x * cart.m_y - m_y * cart.m_x);
	}
	
	public double Magnitude()
	{
		return Math.sqrt((m_x * m_x) + (m_y * m_y) + (m_z * m_z));
	}
	
	public double GetX()
	{
		return m_x;
	}
	
	public double GetY()
	{
		return m_y;
	}
	
	public double GetZ()
	{
		return m_z;
	}
}
