/*
 * Contract for a curve that is sized by init, refitted from 3D spine points, and sampled at t into
 * outPos.
 */
package com.lanvenix.ilightr.opengl;

public interface ICubicInterpolator 
{
	public void init( int numControlPoints );
	
	public void updateControlPointsFromSpine3D( float[] spinePoints3D, int numSpinePoints,
			                                    float spineDirX, float spineDirY );

	public void evaluate( float t, float[] outPos ); // 0.0 < t < 1.0
}
