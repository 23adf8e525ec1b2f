/*
 * Turns one float input into a packed RGB colour by way of a density value, its square and blend
 * factors. It prints each channel, and testData runs it over a short series of inputs.
 */
package com.lanvenix.ilightr.test;

import junit.framework.TestCase;

public class VolumeDataSingleOpTest extends TestCase {

	private static final int imgNX = 64;
	private static final int imgNY = 64;
	private static final int VOLUME_RES_FACTOR = 2; 
	private static final int imgNX_3 = 3*imgNX;	
	private static final float yLimit = 246.4F; 
	private static final float invYLimit = 0.0040584416F;	
	private static final float inv_13 = 0.07692308F;
	private static final float inv_SmokeT_Minus_AirT = 0.00033557048F;
	
	
	public void testData() throws Exception {
		op(1000.0F);
		op(1000.0001F);	
		op(1000.0002F);
		op(1000.0003F);
		op(1000.0004F);
		op(1000.0005F);		
		op(1000.0006F);
		op(10553.76F);
	}
	
	public int op(float inPlusOut) {
		
		float densityNumerator = inPlusOut;
		float airT = 20.0F;
		// For op(1000.0F) this gives a density of about 0.0191, so v is about 0.000365 and ysi
		// about 0.0022.
		float density  = ((densityNumerator*inv_13) - airT) * inv_SmokeT_Minus_AirT;
				
		float v = density*density;
		float ysi = v*6.0F;
		// Clamp to [0, 1]
		ysi = ysi < 0.0F ? 0.0F : ysi > 1.0F ? 1.0F : ysi;			

		float colorR = 8032.5F*ysi*3.0F;  
		float colorG = 4697.0F*ysi*3.0F;
		float colorB = 1680.0F*ysi*3.0F;
		float alpha = (density*155.0F);
		float alphaMult = (3.0F*v) - (2.0F*v*ysi);
		float baseMult = 1.0F - alphaMult;
		// With those values baseMult is about 0.9989, which gives r = 52, g = 30 and b = 11,
		// because the casts truncate toward zero.
		int r = (int)(colorR*baseMult); 
		int g = (int)(colorG*baseMult);
		int b = (int)(colorB*baseMult + alpha*alphaMult);
		
		r = r > 255 ? 255 : r;
		g = g > 255 ? 255 : g;
		b = b > 255 ? 255 : b;
	
		// Packs the channels as 0xRRGGBB, so r = 52 lands in bits 16 to 23.
		int rgb = (r << 16) | (g << 8) | b;
		System.out.println("p = " + inPlusOut + " r = " + r + " g = " + g + " b = " + b);		
		return rgb;
	}
}
