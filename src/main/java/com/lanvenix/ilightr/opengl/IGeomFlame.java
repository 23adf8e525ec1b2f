/*
 * Operations of a renderable flame: set up and tear down its state, apply forces and update it,
 * control it (ignite, reset, pause, proceed), draw it through GL10, and react to touch begin, move
 * and end.
 */
package com.lanvenix.ilightr.opengl;

import javax.microedition.khronos.opengles.GL10;

public interface IGeomFlame 
{
	public abstract void initFlameState( );

	public abstract void shutdownFlameState( );
	
	public abstract void setFlameForces();
	
	public abstract void updateFlame();
	
	public abstract void igniteFlame();
	
	public abstract void resetFlame();
	
	public abstract void proceedFlame();

	public abstract void pauseFlame();
	
	public abstract void renderFlame( GL10 gl );

	public abstract void handleTouchSensorOnBegin( float win_x, float win_y );
	
	public abstract void handleTouchSensorOnMove( float win_x, float win_y );
	
	public abstract void handleTouchSensorOnEnd();

}
