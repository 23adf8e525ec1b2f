package com.lanvenix.ilightr.opengl;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The flame: a simulated spine, smoothed by a Hermite curve, with a flickering outline drawn in
 * the flame texture in its own perspective. Flame space is in window pixels, y up, with the
 * window's centre at 0,0 on the plane FLAME_DEPTH in front of the eye, where the frustum of
 * LighterRenderer's near, far, top and bottom is 480 pixels high.
 */
public class GeomFlame2D implements IGeomFlame 
{
	private static final int NUM_SPINE_POINTS = 8;
	private static final int NUM_OUTLINE_SAMPLES = 12;
	
	private static final float WINDOW_WIDTH = 320.0f;
	private static final float WINDOW_HEIGHT = 480.0f;
	private static final float FLAME_DEPTH = (WINDOW_HEIGHT / 2) * LighterRenderer.near / LighterRenderer.bottom;
	
	// the wick, in window coordinates
	private static final float FLAME_BASE_WIN_X = 160.0f;
	private static final float FLAME_BASE_WIN_Y = 285.0f;
	
	private static final float FLAME_WIDTH = 40.0f;
	private static final float FLAME_HEIGHT = 120.0f;
	
	// pixels per second squared per unit of force
	private static final float FORCE_SCALE = 600.0f;
	private static final float BUOYANCY = 9.81f;
	private static final float TOUCH_PUSH = 30.0f;
	private static final float TOUCH_RADIUS = 100.0f;

	FlameSpineSimulator2D mSpineSimulator;
	HermiteCubicInterpolator2D mInterpolator;
	
	private int mFlameTexId;
	
	float mBuoyancyDirX = 0.0f;
	float mBuoyancyDirY = -1.0f;
	float mWindX;
	float mWindY;
	
	boolean mIsTouching;
	float mTouchX;
	float mTouchY;

	boolean mIsLit;
	float mSize;
	private float mTime;
	
	float[] mVertices = new float[NUM_OUTLINE_SAMPLES * 2 * 3];
	private float[] mTexCoords = new float[NUM_OUTLINE_SAMPLES * 2 * 2];
	private float[] mCurvePos = new float[2];
	private float[] mCurve = new float[NUM_OUTLINE_SAMPLES * 2];
	// direct copies for GL, made once: the vertices are copied in each render, the texture
	// coordinates never change
	private final FloatBuffer mVertexBuffer = Texture2D.directBuffer( mVertices );
	private final FloatBuffer mTexCoordBuffer;
	
	public GeomFlame2D()
	{
		mSpineSimulator = new FlameSpineSimulator2D();
		mInterpolator = new HermiteCubicInterpolator2D();
		mInterpolator.init( 4 );
		
		// s across the flame, t along it
		for( int i = 0; i < NUM_OUTLINE_SAMPLES; i++ )
		{
			float t = (float) i / ( NUM_OUTLINE_SAMPLES - 1 );
			mTexCoords[i*4] = 0.0f;
			mTexCoords[i*4+1] = t;
			mTexCoords[i*4+2] = 1.0f;
			mTexCoords[i*4+3] = t;
		}
		mTexCoordBuffer = Texture2D.directBuffer( mTexCoords );
	}
	
	public void setFlameTexId( int texId )
	{
		mFlameTexId = texId;
	}
	
	public void initFlameState( )
	{
		mSpineSimulator.init( NUM_SPINE_POINTS, FLAME_WIDTH, FLAME_HEIGHT, 0.0f, 1.0f );
		mIsTouching = false;
	}

	public void shutdownFlameState( )
	{
		mSpineSimulator.shutdown();
	}
	
	/**
	 * Buoyancy against the down direction, the wind, and a push away from a touching finger.
	 */
	public void setFlameForces()
	{
		float forceX = -mBuoyancyDirX * BUOYANCY + mWindX;
		float forceY = -mBuoyancyDirY * BUOYANCY + mWindY;
		
		if( mIsTouching )
		{
			int tip = ( NUM_SPINE_POINTS - 1 ) * 3;
			float dx = mSpineSimulator.mSpinePoints[tip] - mTouchX;
			float dy = mSpineSimulator.mSpinePoints[tip+1] - mTouchY;
			float dist = (float)Math.sqrt( dx * dx + dy * dy );
			if( dist > 0 && dist < TOUCH_RADIUS )
			{
				forceX += dx / dist * TOUCH_PUSH;
				forceY += dy / dist * TOUCH_PUSH;
			}
		}
		mSpineSimulator.setForce( forceX * FORCE_SCALE, forceY * FORCE_SCALE );
	}
	
	public void updateFlame()
	{
		if( mIsLit && mSize < 1.0f )
		{
			mSize = Math.min( 1.0f, mSize + 0.1f );
		}
		mTime += 0.05f;
		
		setFlameForces();
		mSpineSimulator.update();
		mInterpolator.updateControlPointsFromSpine3D( mSpineSimulator.mSpinePoints, NUM_SPINE_POINTS,
				mSpineSimulator.mDirX, mSpineSimulator.mDirY );
		
		for( int i = 0; i < NUM_OUTLINE_SAMPLES; i++ )
		{
			mInterpolator.evaluate( (float) i / ( NUM_OUTLINE_SAMPLES - 1 ), mCurvePos );
			mCurve[i*2] = mCurvePos[0];
			mCurve[i*2+1] = mCurvePos[1];
		}
		
		// outline: pairs of points left and right of the curve, widest a quarter up, 0 at the tip
		for( int i = 0; i < NUM_OUTLINE_SAMPLES; i++ )
		{
			float t = (float) i / ( NUM_OUTLINE_SAMPLES - 1 );
			float x = mCurve[i*2];
			float y = mCurve[i*2+1];
			
			// the tangent runs from the sample before to the one after
			int prev = Math.max( i - 1, 0 );
			int next = Math.min( i + 1, NUM_OUTLINE_SAMPLES - 1 );
			float tx = mCurve[next*2] - mCurve[prev*2];
			float ty = mCurve[next*2+1] - mCurve[prev*2+1];
			float len = (float)Math.sqrt( tx * tx + ty * ty );
			float nx = -ty / len;
			float ny = tx / len;
			
			float flicker = 1.0f + 0.3f * (float) Perlin.PerlinNoise1D( mTime * 3.0f + t * 2.0f, 2.0, 2.0, 3 );
			float halfWidth = 0.5f * FLAME_WIDTH * (float)Math.sin( Math.PI * Math.sqrt( t ) ) * flicker;
			
			int v = i * 6;
			mVertices[v] = ( x - nx * halfWidth ) * mSize;
			mVertices[v+1] = ( y - ny * halfWidth ) * mSize;
			mVertices[v+2] = 0.0f;
			mVertices[v+3] = ( x + nx * halfWidth ) * mSize;
			mVertices[v+4] = ( y + ny * halfWidth ) * mSize;
			mVertices[v+5] = 0.0f;
		}
	}
	
	public void activateFlame()
	{
		if( !mIsLit )
		{
			igniteFlame();
		}
	}
	
	/**
	 * Lights the flame, which then grows to full size over ten updates.
	 */
	public void igniteFlame()
	{
		mIsLit = true;
		mSize = 0.1f;
		mSpineSimulator.proceed();
	}
	
	public void resetFlame()
	{
		mIsLit = false;
		mSize = 0.0f;
		mIsTouching = false;
		mSpineSimulator.reset();
	}
	
	public void proceedFlame()
	{
		mSpineSimulator.proceed();
	}

	public void pauseFlame()
	{
		mSpineSimulator.pause();
	}
	
	public void renderFlame( GL10 gl )
	{
		if( !mIsLit ) return;
		
		float aspect = WINDOW_WIDTH / WINDOW_HEIGHT;
		gl.glMatrixMode( GL10.GL_PROJECTION );
		gl.glLoadIdentity();
		// top is negative, so this is an upright frustum
		gl.glFrustumf( LighterRenderer.top * aspect, LighterRenderer.bottom * aspect,
				LighterRenderer.top, LighterRenderer.bottom, LighterRenderer.near, LighterRenderer.far );
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef( FLAME_BASE_WIN_X - WINDOW_WIDTH / 2, WINDOW_HEIGHT / 2 - FLAME_BASE_WIN_Y, -FLAME_DEPTH );
		
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, mFlameTexId );
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
		
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		((Buffer)mVertexBuffer.put( mVertices )).clear();
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertexBuffer );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoordBuffer );
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, NUM_OUTLINE_SAMPLES * 2 );
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
		
		gl.glPopMatrix();
	}

	/**
	 * Window coordinates, y down, to flame space relative to the wick.
	 */
	private void setTouch( float win_x, float win_y )
	{
		mTouchX = win_x - FLAME_BASE_WIN_X;
		mTouchY = FLAME_BASE_WIN_Y - win_y;
	}
	
	public void handleTouchSensorOnBegin( float win_x, float win_y )
	{
		setTouch( win_x, win_y );
		mIsTouching = true;
	}
	
	public void handleTouchSensorOnMove( float win_x, float win_y )
	{
		setTouch( win_x, win_y );
		mIsTouching = true;
	}
	
	public void handleTouchSensorOnEnd()
	{
		mIsTouching = false;
	}

	public void setBuoyancyDir( float x, float y, float z )
	{
		mBuoyancyDirX = x;
		mBuoyancyDirY = y;
	}
	
	public void setWindForce( float x, float y, float z )
	{
		mWindX = x;
		mWindY = y;
	}
}
