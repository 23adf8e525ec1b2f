/*
 * Creates a GL texture from a Bitmap and draws it as a textured quad, either centred on a point or
 * filling a rect. Both draw methods bind the texture, point GL at vertex and texture-coordinate
 * arrays, and draw a 4-vertex triangle strip. directBuffer is shared with Sparks2D for its GL
 * buffers.
 */
package com.lanvenix.ilightr.opengl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D 
{
//	The available pixel formats:	
	public enum Texture2DPixelFormat
	{
		Automatic,
		RGBA8888,
		RGB565,
		A8
	};

	/**
	 * GL texture id from glGenTextures; dealloc treats 0 as no texture.
	 */
	public int name;
	private int width;
	private int height;
	private Texture2DPixelFormat format;
	private float maxS;
	private float maxT;

	// private buffer to store coordinates and vertices
	private final float coordinates[] = { 0.0f, 0.0f, 0.0f, 0.0f,
                                        0.0f, 0.0f, 0.0f, 0.0f };
	private final FloatBuffer coordinatesBuffer = directBuffer( coordinates );
	private final float vertices[] = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	private final FloatBuffer verticesBuffer = directBuffer( vertices );
	
	/** initializes a OpenGL texture in the given image data */
	public Texture2D(GL10 gl, Bitmap data, Texture2DPixelFormat pixelFormat, int width, int height) 
	{
		int[] textureName = new int[1];
		gl.glGenTextures(1, textureName, 0);
		
		name = textureName[0];
	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		
		// Only level 0 is uploaded, so the default mipmapped minifying filter would leave the
		// texture incomplete; linear avoids that.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
		
		// Uploads into whichever texture is bound, which is why the bind comes first.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, data, 0);
		
		this.width = width;
		this.height = height;
		this.format = pixelFormat;
		
		// Width divided by itself is 1 for any nonzero size, so the coordinates cover the whole
		// texture.
		maxS = width / (float) width;
		maxT = height / (float) height;
	}
	
	/** frees the texture */
	public void dealloc(GL10 gl) {
		if (name != 0) {
			int[] textureName = new int[1];
			textureName[0] = name;
			gl.glDeleteTextures(1, textureName, 0);
		}
	}

	// drawing
	/** draws a texture at a given point */
	public void drawAtPoint(GL10 gl, PointF point) {
		
		// clear buffers
		((Buffer)coordinatesBuffer).clear();
		// t is maxT at the two lower-y vertices, so bitmap row 0 lands on the higher-y edge.
		coordinates[0] = 0.0f;
		coordinates[1] = maxT;
		coordinates[2] = maxS;
		coordinates[3] = maxT;
		coordinates[4] = 0.0f;
		coordinates[5] = 0.0f;
		coordinates[6] = maxS;
		coordinates[7] = 0.0f;
		
		// A 64x32 texture at (100, 50) spans x 68..132 and y 34..66.
		float width = this.width * this.maxS;
		float height = this.height * this.maxT;
		
		float sx = point.x;
		float sy = point.y;
		
		((Buffer)verticesBuffer).clear();
		vertices[0] = -width / 2.0f + sx;
		vertices[1] = -height / 2.0f + sy;
		vertices[2] = 0.0f;
		vertices[3] = width / 2.0f + sx;
		vertices[4] = -height / 2.0f + sy;
		vertices[5] = 0.0f;
		vertices[6] = -width / 2.0f + sx;
		vertices[7] = height / 2.0f + sy;
		vertices[8] = 0.0f;
		vertices[9] = width / 2.0f + sx;
		vertices[10] = height / 2.0f + sy;
		vertices[11] = 0.0f;
		((Buffer)verticesBuffer.put( vertices )).clear();
		((Buffer)coordinatesBuffer.put( coordinates )).clear();
		
		// Strip order: lower-left, lower-right, upper-left, upper-right. GL_TEXTURE_2D is left
		// enabled afterwards.
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, name);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, verticesBuffer);
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, coordinatesBuffer);
		
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
		
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
	}

	/** draws a texture inside a rect */
	public void drawInRect(GL10 gl, RectF rect) {
		// Same corner pairing as drawAtPoint, so t is maxT at y = rect.top.
		float coordinates[] = { 0.0f, maxT, maxS, maxT, 0.0f, 0.0f, maxS, 0.0f };
		
		float x = rect.left;
		float y = rect.top;
		float x2 = rect.width();
		float y2 = rect.height();
		
		float vertices[] = { x, y, 0.0f, x + x2, y, 0.0f, x, y + y2, 0.0f, x + x2, y + y2, 0.0f };
		
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, name);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
	    // Allocates new direct buffers on every call, unlike drawAtPoint, which reuses its fields.
	    FloatBuffer verticesBuffer = directBuffer( vertices );
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, verticesBuffer);
		
	    FloatBuffer coordinatesBuffer = directBuffer( coordinates );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, coordinatesBuffer);

		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
		
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
	}

	/** A native-order direct copy of values, the only kind of buffer the GL pointer calls take. */
	static FloatBuffer directBuffer( float[] values )
	{
		// Four bytes per float. put leaves the position at the end and clear() moves it back to 0,
		// so GL reads from the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect( values.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		((Buffer)buffer.put( values )).clear();
		return buffer;
	}
}
