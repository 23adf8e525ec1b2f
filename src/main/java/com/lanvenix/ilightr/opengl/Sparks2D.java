/*
 * Keeps a fixed pool of streak-shaped sparks in parallel per-spark arrays. emitSparksAt gives a
 * range of slots a random direction, speed and intensity, and places each one ahead of the emit
 * point. update fades every counted spark. render turns a range into two triangles per spark and
 * draws them with GL10 client arrays. mNumSparks, set by emitSparksAt and zeroed by clearSparks,
 * bounds both update and render.
 */
package com.lanvenix.ilightr.opengl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Sparks2D 
{
	public static final int MAX_NUM_SPARKS = 100;
	
	private final static Random rand = new Random(System.currentTimeMillis());
	
	float[] sparksPosX = new float[MAX_NUM_SPARKS];
	float[] sparksPosY = new float[MAX_NUM_SPARKS];
	float[] sparksDirX = new float[MAX_NUM_SPARKS];
	float[] sparksDirY = new float[MAX_NUM_SPARKS];
	float[] sparksSpeed = new float[MAX_NUM_SPARKS];
	float[] sparksWidth = new float[MAX_NUM_SPARKS];
	float[] sparksIntensity = new float[MAX_NUM_SPARKS];
	
	/**
	 * One past the highest emitted index, not the count of sparks in the last emit.
	 */
	int mNumSparks;

	/**
	 * Per spark: 12 vertex floats, 12 texture floats and 24 color floats, for 6 vertices.
	 */
	public float[] sparksVertexArray;
	public float[] sparksTexCoordArray;
	public float[] sparksColorArray;
	// direct copies of the three arrays for GL, refilled in each render
	private FloatBuffer sparksVertexBuffer;
	private FloatBuffer sparksTexCoordBuffer;
	private FloatBuffer sparksColorBuffer;
	
	public Sparks2D( ) 
	{
		init( );
	}

	/**
	 * Calling this again replaces all arrays and their direct buffers; 100 sparks give 1200 vertex
	 * floats.
	 */
	public void init( )
	{
		sparksVertexArray = new float[MAX_NUM_SPARKS*6*2]; // 100 sparks, each has 6 vertices with two floats
		sparksTexCoordArray = new float[MAX_NUM_SPARKS*6*2]; 
		sparksColorArray = new float[MAX_NUM_SPARKS*6*4];
		sparksVertexBuffer = Texture2D.directBuffer( sparksVertexArray );
		sparksTexCoordBuffer = Texture2D.directBuffer( sparksTexCoordArray );
		sparksColorBuffer = Texture2D.directBuffer( sparksColorArray );
	}

	public void emitSparksAt( float px, float py, int startIndex, int endIndex,
			                  float speed, float speedVariance,
			                  float minAngle, float maxAngle,
			                  float sparkWidth,
			                  float timeAdvance,
			                  float minSparkIntensity,
			                  float maxSparkIntensity )
	{
		// Set from endIndex alone, so emitting 10..19 gives 20, and slots 0..9 keep whatever they
		// held. An endIndex of 150 is clamped to 99, with a count of 100. A negative startIndex
		// makes the array access throw.
		mNumSparks = endIndex + 1;
		
		if( mNumSparks > MAX_NUM_SPARKS )
		{
			mNumSparks = MAX_NUM_SPARKS;
			endIndex = MAX_NUM_SPARKS - 1;
		}
	
		for( int pIndex=startIndex; pIndex <= endIndex; pIndex++ )  
		{ 
			float rndAngleWeight = rand.nextFloat( );
			// A weight of 1 gives minAngle and a weight near 0 gives maxAngle. Angles are in
			// radians because they go to Math.cos and Math.sin.
			float angle = rndAngleWeight * minAngle + 
			              ( 1.0f - rndAngleWeight ) * maxAngle;
			float rndSparkLength = rand.nextFloat( ) * 2.0f - 1.0f;
			// Speed falls within speed ± speedVariance.
			float sparkSpeed = speed + rndSparkLength * speedVariance;
			float rndSparkIntensityWeight = rand.nextFloat( );
			float sparkIntensity = rndSparkIntensityWeight * minSparkIntensity +
			                       ( 1.0f - rndSparkIntensityWeight ) * maxSparkIntensity;
			
			sparksWidth[pIndex] = sparkWidth;
			sparksSpeed[pIndex] = sparkSpeed;	
			sparksIntensity[pIndex] = sparkIntensity;
			
			sparksDirX[pIndex] = (float)Math.cos( angle );
			sparksDirY[pIndex] = (float)Math.sin( angle );
			
    		// Starts each spark timeAdvance time units along its direction; a timeAdvance of 0
    		// puts every spark on (px, py).
    		sparksPosX[pIndex] = sparksDirX[pIndex] * sparkSpeed * timeAdvance + px;
    		sparksPosY[pIndex] = sparksDirY[pIndex] * sparkSpeed * timeAdvance + py;
		}
	}

	public void clearSparks()
	{
		mNumSparks = 0;
	}
	
	public void update( )
	{
		for( int pIndex=0; pIndex < mNumSparks; pIndex++ )  
		{
			// Each call keeps 75 percent: after 4 calls 0.32 of the start is left, and after 8
			// calls about 0.1.
			sparksIntensity[pIndex] *= 0.75f;
		}
	}
	
	public void render( GL10 gl, int firstIndex, int lastIndex )
	{	
		// Clamps the range to the counted sparks. With mNumSparks at 0, lastIndex becomes -1, the
		// loop is skipped, and zero vertices are drawn.
		if( firstIndex < 0 ) firstIndex = 0;
		if( lastIndex >= mNumSparks ) lastIndex = mNumSparks - 1;
		
		// Output always starts at element 0, whatever firstIndex is, so the drawn vertices are
		// packed.
		int vertexIndex = 0;
		int colorIndex = 0;
	    float[][] points = new float[4][2];
	    float[][] texCoords = new float[4][2];
	    float[][] colors = new float[4][4];
	    
		// template values for single spark `sphere`, rotate these around spark dir
		texCoords[0][0] = 0.25f; texCoords[0][1] = 0.0f;
		texCoords[1][0] = 0.25f; texCoords[1][1] = 1.0f;
		texCoords[2][0] = 1.00f; texCoords[2][1] = 0.0f;
		texCoords[3][0] = 1.00f; texCoords[3][1] = 1.0f;
					
		float R = 1.0f;
		float G = 1.0f;
		float B = 1.0f;
		float A = 1.0f;
		
		colors[0][0] = R;    colors[0][1] = G;    colors[0][2] = B; colors[0][3] = A; 
		colors[1][0] = R;    colors[1][1] = G;    colors[1][2] = B; colors[1][3] = A; 
		// Head corners get 75 percent of the tail color and alpha.
		colors[2][0] = 0.75f * R;    colors[2][1] = 0.75f * G;    colors[2][2] = 0.75f * B; colors[2][3] = 0.75f * A; 
		colors[3][0] = 0.75f * R;    colors[3][1] = 0.75f * G;    colors[3][2] = 0.75f * B; colors[3][3] = 0.75f * A; 

		// iterate particles
		for( int pIndex=firstIndex; pIndex <= lastIndex; pIndex++ )  
		{ 
			float px,py; // position
			float e0x,e0y; // dir0
			float e1x,e1y; // dir1
			float w; // width of spark
			float speed;
			float intensity;
			
			// compute geometry points -------------------------------------------------------
			// compute particle normal frame
			e0x = sparksDirX[pIndex];
			e0y = sparksDirY[pIndex];
			
			// e1 is the direction rotated 90 degrees counterclockwise and gives the spark its
			// width.
			e1x = -e0y;
			e1y =  e0x;
		
			px = sparksPosX[pIndex];
			py = sparksPosY[pIndex]; 
			
			// Streak length is half the speed. Width w goes each side, so the thickness is 2w.
			// Color is scaled by 0.3 of the intensity.
			speed = sparksSpeed[pIndex] * 0.5f;
			w = sparksWidth[pIndex];
			intensity = sparksIntensity[pIndex] * 0.3f;
			
			// first tri
			points[0][0] = px - e1x * w;     // bottom left x
			points[0][1] = py - e1y * w;     // bottom left y

			points[1][0] = e1x * w + px;     // top left x
			points[1][1] = e1y * w + py;     // top left y
								
			points[2][0] = e0x * speed + px - e1x * w;     // bottom right x
			points[2][1] = e0y * speed + py - e1y * w;     // bottom right y
				
			points[3][0] = e0x * speed + px + e1x * w;     // top right x
			points[3][1] = e0y * speed + py + e1y * w;     // top right y

			// The triangles are corners 0-2-3 and 0-3-1, both counterclockwise when e1 is the
			// counterclockwise perpendicular.
			sparksVertexArray[vertexIndex] = points[0][0];
			sparksVertexArray[vertexIndex+1] = points[0][1];
			
			sparksVertexArray[vertexIndex+2] = points[2][0];
			sparksVertexArray[vertexIndex+3] = points[2][1];
			
			sparksVertexArray[vertexIndex+4] = points[3][0];
			sparksVertexArray[vertexIndex+5] = points[3][1];
			
			// second tri
			sparksVertexArray[vertexIndex+6] = points[0][0];
			sparksVertexArray[vertexIndex+7] = points[0][1];
			
			sparksVertexArray[vertexIndex+8] = points[3][0];
			sparksVertexArray[vertexIndex+9] = points[3][1];
			
			sparksVertexArray[vertexIndex+10] = points[1][0];
			sparksVertexArray[vertexIndex+11] = points[1][1];
			
			// texture coordinates
			// first tri	
			sparksTexCoordArray[vertexIndex] = texCoords[0][0];
			sparksTexCoordArray[vertexIndex+1] = texCoords[0][1];
			
			sparksTexCoordArray[vertexIndex+2] = texCoords[2][0];
			sparksTexCoordArray[vertexIndex+3] = texCoords[2][1];
			
			sparksTexCoordArray[vertexIndex+4] = texCoords[3][0];
			sparksTexCoordArray[vertexIndex+5] = texCoords[3][1];
			
			// second tri
			sparksTexCoordArray[vertexIndex+6] = texCoords[0][0]; 
			sparksTexCoordArray[vertexIndex+7] = texCoords[0][1];
			
			sparksTexCoordArray[vertexIndex+8] = texCoords[3][0];
			sparksTexCoordArray[vertexIndex+9] = texCoords[3][1];
			
			sparksTexCoordArray[vertexIndex+10] = texCoords[1][0];
			sparksTexCoordArray[vertexIndex+11] = texCoords[1][1]; 
			
			// colors
			// first tri
			sparksColorArray[colorIndex] = colors[0][0] * intensity;
			sparksColorArray[colorIndex+1] = colors[0][1] * intensity;
			sparksColorArray[colorIndex+2] = colors[0][2] * intensity;
			sparksColorArray[colorIndex+3] = colors[0][3];
			
			sparksColorArray[colorIndex+4] = colors[2][0]* intensity;
			sparksColorArray[colorIndex+5] = colors[2][1]* intensity;
			sparksColorArray[colorIndex+6] = colors[2][2]* intensity;
			sparksColorArray[colorIndex+7] = colors[2][3];
			
			sparksColorArray[colorIndex+8] = colors[3][0]* intensity;
			sparksColorArray[colorIndex+9] = colors[3][1]* intensity;
			sparksColorArray[colorIndex+10] = colors[3][2]* intensity;
			sparksColorArray[colorIndex+11] = colors[3][3];
			
			// second tri
			sparksColorArray[colorIndex+12] = colors[0][0]* intensity;
			sparksColorArray[colorIndex+13] = colors[0][1]* intensity;
			sparksColorArray[colorIndex+14] = colors[0][2]* intensity;
			sparksColorArray[colorIndex+15] = colors[0][3];
			
			sparksColorArray[colorIndex+16] = colors[3][0]* intensity;
			sparksColorArray[colorIndex+17] = colors[3][1]* intensity;
			sparksColorArray[colorIndex+18] = colors[3][2]* intensity;
			sparksColorArray[colorIndex+19] = colors[3][3];
			
			sparksColorArray[colorIndex+20] = colors[1][0]* intensity;
			sparksColorArray[colorIndex+21] = colors[1][1]* intensity;
			sparksColorArray[colorIndex+22] = colors[1][2]* intensity;
			sparksColorArray[colorIndex+23] = colors[1][3];
			
			// Strides match the layout: 6 vertices times 2 floats, and 6 times 4 floats for color.
			vertexIndex += 12;
			colorIndex += 24;
		}

	    // Two floats per vertex, so 3 sparks give 36 floats and 18 vertices.
	    int numVertices = vertexIndex >> 1;
		
		// Enabled here and disabled after the draw. No texture is bound here, so whatever texture
		// state GL holds applies.
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
		
		((Buffer)sparksVertexBuffer.put( sparksVertexArray )).clear();
		((Buffer)sparksTexCoordBuffer.put( sparksTexCoordArray )).clear();
		((Buffer)sparksColorBuffer.put( sparksColorArray )).clear();
		// The whole arrays were copied and clear() reset each buffer to element 0. glDrawArrays
		// reads only numVertices, so stale data past them is ignored.
		gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, sparksVertexBuffer );	
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, sparksTexCoordBuffer );
		gl.glColorPointer( 4, GL10.GL_FLOAT, 0, sparksColorBuffer );
		
		gl.glDrawArrays( GL10.GL_TRIANGLES, 0, numVertices );
		
		gl.glDisableClientState( GL10.GL_COLOR_ARRAY );  
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
	}
}
