/*
 * Fits a 2D cubic Hermite curve to the x and y of a run of 3D points, and samples it. Call init
 * first, then updateControlPointsFromSpine3D, then evaluate as often as needed. The update writes
 * eight floats: endpoints at 0-1 and 6-7, and tangents at 2-3 and 4-5. The update therefore needs
 * init to have been given at least 4.
 */
package com.lanvenix.ilightr.opengl;

public final class HermiteCubicInterpolator2D implements ICubicInterpolator 
{
	int mNumControlPoints;
	float[] mControlPoints;
	
	public void init( int numControlPoints )
	{
		mNumControlPoints = numControlPoints;
		mControlPoints = new float[mNumControlPoints*2];
	}
	
	public void updateControlPointsFromSpine3D( float[] spinePoints3D, int numSpinePoints,
			                                    float spineDirX, float spineDirY )
	{
		// Middle point, rounded down: 5 points give index 2, and 6 points also give 2. Points are
		// 3 floats apart, and z is ignored.
		int midSpinePointIndex = ( numSpinePoints - 1 ) >> 1;
		
		// set endpoints
		mControlPoints[0] = spinePoints3D[0];
		mControlPoints[1] = spinePoints3D[1];
		mControlPoints[6] = spinePoints3D[( numSpinePoints-1 ) * 3];
		mControlPoints[7] = spinePoints3D[( numSpinePoints-1 ) * 3 + 1];
		
		// compute length of max distance between spine points
		float maxDistVecX = mControlPoints[6] - mControlPoints[0];
		float maxDistVecY = mControlPoints[7] - mControlPoints[1];
		float maxSplineDist = (float)Math.sqrt( maxDistVecX * maxDistVecX + maxDistVecY * maxDistVecY );
		
		// Both tangents get this length, which is pi times the end-to-end distance over 6. A
		// distance of 6 gives about 3.14.
		float controlPointDist = (float)Math.PI * maxSplineDist / 6.0f;
		
		// set second point
		float dir1X = spinePoints3D[midSpinePointIndex*3] - spinePoints3D[0];
		float dir1Y = spinePoints3D[midSpinePointIndex*3+1] - spinePoints3D[1];
		float lenDir1 = (float)Math.sqrt( dir1X * dir1X + dir1Y * dir1Y );
		
		// If the middle point equals the first, lenDir1 is 0 and both components become NaN. The
		// same holds for lenDir2 below.
		dir1X /= lenDir1;
		dir1Y /= lenDir1;
		
		mControlPoints[2] = dir1X * controlPointDist;
		mControlPoints[3] = dir1Y * controlPointDist;
		
		// set third point
		float dir2X = spinePoints3D[(numSpinePoints-1)*3] - spinePoints3D[midSpinePointIndex*3];
		float dir2Y = spinePoints3D[(numSpinePoints-1)*3+1] - spinePoints3D[midSpinePointIndex*3+1];		
		float lenDir2 = (float)Math.sqrt( dir2X * dir2X + dir2Y * dir2Y );
		
		dir2X /= lenDir2;
		dir2Y /= lenDir2;
		
		mControlPoints[4] = dir2X * controlPointDist;
		mControlPoints[5] = dir2Y * controlPointDist;
	}

	/**
	 * Converts the cubic Bernstein weights into the Hermite basis: H03 = (1-t)^2(1+2t), H13 =
	 * t(1-t)^2, H23 = t^2(t-1), H33 = t^2(3-2t). At t=0.5 the weights are 0.5, 0.125, -0.125 and
	 * 0.5, so the result is the midpoint of the ends plus 0.125 times the difference of the
	 * tangents.
	 */
	public void evaluate( float t, float[] outPos ) // 0.0 < t < 1.0
	{
		float B03 = ( 1.0f - t );
		       B03 *= B03 * B03;
		
		float B13 = ( 1.0f - t );
		       B13	*= B13;
		       B13	*= 3 * t;
		
		float B23  = 3 * t * t; 
		       B23 *= ( 1.0f - t );
		       		
		float B33 = t * t * t;
		
		float H03 = B03 + B13;
		float H13 = B13 / 3.0f;
		float H23 = B23 / -3.0f;
		float H33 = B23 + B33;	
		
		outPos[0] = mControlPoints[0]*H03 + mControlPoints[2]*H13 + mControlPoints[4]*H23 + mControlPoints[6]*H33; 
		outPos[1] = mControlPoints[1]*H03 + mControlPoints[3]*H13 + mControlPoints[5]*H23 + mControlPoints[7]*H33;
	}
}
