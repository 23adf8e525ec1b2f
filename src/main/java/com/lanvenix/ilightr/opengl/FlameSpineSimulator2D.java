package com.lanvenix.ilightr.opengl;

/**
 * The flame's spine: a chain of points in the x,y plane, stored x,y,z (z stays 0), with point 0
 * fixed at the wick. Each update moves the free points under the force, more towards the tip,
 * then puts every point back at its segment length from the one before, so the chain bends into
 * the force's direction and keeps its length. A point's velocity is the move it made.
 */
public class FlameSpineSimulator2D implements IFlameSpineSimulator 
{
	private static final float TIME_STEP = 1.0f / 30.0f;
	private static final float DAMPING = 0.75f;

	float[] mSpinePoints;
	float[] mVelocities;
	private float[] mPrevious;
	int mNumSpinePoints;
	float mSegmentLength;
	float mDirX;
	float mDirY;
	float mForceX;
	float mForceY;
	boolean mIsPaused;

	public void init( int numSpinePoints, float flameSizeX, float flameSizeY, 
			float flameDirX, float flameDirY )
	{
		mNumSpinePoints = numSpinePoints;
		mSpinePoints = new float[numSpinePoints * 3];
		mVelocities = new float[numSpinePoints * 2];
		mPrevious = new float[numSpinePoints * 2];
		mSegmentLength = flameSizeY / (numSpinePoints - 1);
		
		float len = (float)Math.sqrt( flameDirX * flameDirX + flameDirY * flameDirY );
		mDirX = flameDirX / len;
		mDirY = flameDirY / len;
		mIsPaused = false;
		reset();
	}
	
	public void shutdown()
	{
		mSpinePoints = null;
		mVelocities = null;
		mPrevious = null;
		mNumSpinePoints = 0;
	}
	
	public void proceed()
	{
		mIsPaused = false;
	}
	
	public void pause()
	{
		mIsPaused = true;
	}
	
	public void setForce( float forceX, float forceY )
	{
		mForceX = forceX;
		mForceY = forceY;
	}
	
	public void update()
	{
		if( mIsPaused || mSpinePoints == null ) return;
		
		for( int i = 1; i < mNumSpinePoints; i++ )
		{
			float weight = (float) i / ( mNumSpinePoints - 1 );
			mPrevious[i*2] = mSpinePoints[i*3];
			mPrevious[i*2+1] = mSpinePoints[i*3+1];
			mVelocities[i*2] += mForceX * weight * TIME_STEP;
			mVelocities[i*2+1] += mForceY * weight * TIME_STEP;
			mSpinePoints[i*3] += mVelocities[i*2] * TIME_STEP;
			mSpinePoints[i*3+1] += mVelocities[i*2+1] * TIME_STEP;
		}
		
		// keep each segment at its length
		for( int i = 1; i < mNumSpinePoints; i++ )
		{
			float dx = mSpinePoints[i*3] - mSpinePoints[(i-1)*3];
			float dy = mSpinePoints[i*3+1] - mSpinePoints[(i-1)*3+1];
			float len = (float)Math.sqrt( dx * dx + dy * dy );
			if( len == 0 ) { dx = mDirX; dy = mDirY; len = 1; }
			mSpinePoints[i*3] = mSpinePoints[(i-1)*3] + dx / len * mSegmentLength;
			mSpinePoints[i*3+1] = mSpinePoints[(i-1)*3+1] + dy / len * mSegmentLength;
			mVelocities[i*2] = ( mSpinePoints[i*3] - mPrevious[i*2] ) / TIME_STEP * DAMPING;
			mVelocities[i*2+1] = ( mSpinePoints[i*3+1] - mPrevious[i*2+1] ) / TIME_STEP * DAMPING;
		}
	}
	
	/**
	 * Straight along the flame direction, at rest.
	 */
	public void reset()
	{
		for( int i = 0; i < mNumSpinePoints; i++ )
		{
			mSpinePoints[i*3] = mDirX * mSegmentLength * i;
			mSpinePoints[i*3+1] = mDirY * mSegmentLength * i;
			mSpinePoints[i*3+2] = 0.0f;
			mVelocities[i*2] = 0.0f;
			mVelocities[i*2+1] = 0.0f;
		}
	}
}
