/*
 * One-dimensional gradient noise over a 256-entry lattice, plus a sum of octaves. All tables are
 * static and shared. The first _noise1 call fills them from a clock-seeded Random, so values
 * differ between runs but stay fixed afterwards. PerlinNoise1D calls _noise1 once per octave.
 */
package com.lanvenix.ilightr.opengl;

import java.util.Random;

public class Perlin 
{
    public static final int B = 0x100;
    public static final int BM = 0xff;

    public static final int N = 0x1000;
    public static final int NP = 12;   /* N == 2^NP */
    public static final int NM = 0xfff;

    /**
     * Seeded from the clock, so each process builds different gradient tables.
     */
    private final static Random rand = new Random(System.currentTimeMillis());

    static int p[] = new int[B + B + 2];
    static double g3[][] = new double[B + B + 2][3];
    static double g2[][] = new double[B + B + 2][2];
    static double g1[] = new double[B + B + 2];
    /**
     * Nonzero until the tables are built; the first _noise1 call sets it to 0 and runs _init.
     */
    static int start = 1;
    
    private static double s_curve(double t) 
    {
        // 3t^2 - 2t^3 maps 0, 0.5 and 1 to themselves, with zero slope at both ends.
        return ( t * t * (3.0 - 2.0 * t));
    }

    private static double _lerp(double t, double a, double b) 
    {
        return (a + t * (b - a));
    }
    
    private static double _noise1(double arg)
    {
        int bx0, bx1;
        double rx0, rx1, sx, t, u, v, vec[] = new double[1];

        vec[0] = arg;
        if (start != 0) 
          {
            start = 0;
            _init();
          }

        // Adding N keeps t positive for any arg above -4096, so the int cast rounds down. For
        // arg=2.3: t=4098.3, bx0=2, bx1=3, rx0=0.3, rx1=-0.7.
        t = vec[0] + N;
        bx0 = ((int) t) & BM;
        bx1 = (bx0+1) & BM;
        rx0 = t - ((int) t);
        rx1 = rx0 - 1.0;

        sx = s_curve(rx0);

        // Each lattice gradient is scaled by the offset from its own lattice point; the s-curve
        // then blends the two.
        u = rx0 * g1[ p[ bx0 ] ];
        v = rx1 * g1[ p[ bx1 ] ];
     
        return( _lerp(sx, u, v));
    }
    
    private static void _normalize2(double v[])
    {
        double s;

        s = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
        v[0] = v[0] / s;
        v[1] = v[1] / s;
    }

    private static void _normalize3(double v[])
    {
        double s;

        s = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] = v[0] / s;
        v[1] = v[1] / s;
        v[2] = v[2] / s;
    }       
    
    private static void _init( ) 
    {
        int i, j, k;

        for (i = 0 ; i < B ; i++) 
        {
            p[i] = i;

            // A value from -256 to 255, divided by 256, gives a gradient in [-1, 0.996].
            g1[i] = (double)((Math.abs(rand.nextInt())%(B+B))-B) / B;

            for (j = 0 ; j < 2 ; j++)
                g2[i][j] = (double)((Math.abs(rand.nextInt())%(B+B))-B) / B;
              _normalize2(g2[i]);

            for (j = 0 ; j < 3 ; j++)
                g3[i][j] = (double)((Math.abs(rand.nextInt())%(B+B))-B) / B;
            _normalize3(g3[i]); 
          }

        // i is B here, so this swaps entries 255 down to 1 with a random index in 0..255,
        // shuffling the permutation.
        while (--i != 0) 
          {
      	  k = p[i];
      	  p[i] = p[j = Math.abs(rand.nextInt() % B)];
      	  p[j] = k;
          }

        // Copies the first B+2 entries into the upper half, filling all 2B+2 slots so indexes past
        // B need no wrapping.
        for (i = 0 ; i < B + 2 ; i++) 
          {
            p[B + i] = p[i];
            g1[B + i] = g1[i];
            for (j = 0 ; j < 2 ; j++)
          	g2[B + i][j] = g2[i][j];
            for (j = 0 ; j < 3 ; j++)
          	g3[B + i][j] = g3[i][j];
          }
      }    
    
	/**
	 * Adds n octaves. Each octave divides its amplitude by alpha once more and multiplies its
	 * frequency by beta once more. With alpha=beta=2 and n=3 this is noise(x) + noise(2x)/2 +
	 * noise(4x)/4. n <= 0 returns 0.
	 */
	public static double PerlinNoise1D( double x, double alpha, double beta, int n ) 
	{
		double sum = 0;
		double scale = 1;
		double p = x;
	
		int i;
		for( i = 0; i < n; i++ ) 
		{
			double val = _noise1( p );
			sum += val / scale;
			scale *= alpha;
			p *= beta;
		}
		return( sum );
	}  
}
