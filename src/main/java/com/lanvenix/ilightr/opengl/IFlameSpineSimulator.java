/*
 * Lifecycle operations for a spine simulation set up with a point count, a flame size and a
 * direction.
 */
package com.lanvenix.ilightr.opengl;

public interface IFlameSpineSimulator 
{
	public void init( int numSpinePoints, float flameSizeX, float flameSizeY, 
			float flameDirX, float flameDirY );
	
	public void shutdown();
	
	public void proceed();
	
	public void pause();
	
	public void update();
	
	public void reset();
}
