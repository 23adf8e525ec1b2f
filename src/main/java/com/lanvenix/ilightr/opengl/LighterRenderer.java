/*
 * Drives an interactive lighter on a GL surface: touch gestures, per-frame physics and a bitmask
 * state held by the current Lighter move the lid and the sparker, and sparking can light a flame
 * drawn by GeomFlame2D with particle sparks from Sparks2D. The touch callbacks classify each drag
 * into a TouchMode and change the Lighter's rotations, velocities and state bits. drawFrame then
 * advances gravity, friction and spring motion by the elapsed milliseconds. It draws the flame,
 * the background sparks and flash, the sparker, the body, the foreground sparks and the lid, in
 * that order. Sensor callbacks feed a weighted average of recent acceleration to the flame as
 * wind, and textures are built only in surfaceCreated or drawFrame, where a GL10 is passed in.
 */
package com.lanvenix.ilightr.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.example.android.apis.graphics.GLSurfaceView;
import com.lanvenix.ilightr.SoundManager;
import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.prefs.Preferences;

import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class LighterRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "iLightr";

	/**
	 * Converts degrees to radians for Math.cos and Math.sin and for the emitter angle ranges in
	 * generateSparks.
	 */
	private final static float PI_OVER_180 = (float) (Math.PI / 180f);
	
	/**
	 * One move step must exceed 25 pixels of downward drag to play the sparker sound and roll for
	 * lighting.
	 */
	private static final int kMinSparkingSwipe = 25;
	/**
	 * Pixels of downward drag that turn the sparker 180 degrees in handleSwipeDown; a 26.4-pixel
	 * step turns it 18 degrees.
	 */
	private static final int kSparkerCircumference = 264;
	/**
	 * Scales one move step in pixels to a sparker velocity; a 10-pixel step gives 200, and steps
	 * of 22.5 pixels or more reach the 450 cap.
	 */
	private static final int kSparkerRotationFactor = 20;
	/**
	 * Lid velocity that plays the half-close sound at full volume; drawFrame divides by it, and by
	 * half of it for the half-open sound.
	 */
	private static final int kMaxLidCloseVelocity = 440;
	/**
	 * Caps sparker velocity from a swipe and is the full scale for lid velocity in handleSwipeLid
	 * and for spark boost and flash in generateSparks.
	 */
	private static final int kMaxRotationVelocity = 450;
	/**
	 * Lid step per move event treated as full speed; handleSwipeLid clips to it, so 25 or more
	 * pixels gives lidVelocity 450.
	 */
	private static final int kFastLidVelocity = 25;
	
	/**
	 * Lid tracking factor on the hinge side of the screen; it rises linearly to the max at the far
	 * side, in proportion to the touch's share of surfaceWidth.
	 */
	private static final float kLidTrackingSmootherMin = 0.075f;
	private static final float kLidTrackingSmootherMax = 0.70f;
	
	private static final int kLidOpeningFudgeXAxis = 40;
	private static final int kLidOpeningFudgeYAxis = 60;
	
	/**
	 * Per-second loss of lid velocity while the lid springs (state 4) and no finger holds it; a 20
	 * ms frame removes 18.
	 */
	private static final int kLidGravity = 900;
	
	/**
	 * Per-second loss of sparker velocity; a 20 ms frame removes 24, so a sparker at 450 stops
	 * after about 375 ms.
	 */
	private static final int kRotationFriction = 1200;
	
	/**
	 * Milliseconds after the lid last settled fully open or shut before a pending whip flag is
	 * acted on in drawFrame.
	 */
	private static final long minReopenLidTime = 200;

    /**
     * Degrees per second of the automatic lid motion; a 20 ms frame turns the lid 14 degrees, so
     * closing from 155 to 0 takes about 221 ms.
     */
    private static final int kSpringLidVelocity = 700;

    /**
     * Horizontal pixels a single move event must cover before a sideways swipe closes an open lid.
     */
    private static final int kMinLidClosingSwipe = 20;

    public static final int TAP_DELTA_MAX = 10;
	
	public static final int LIGHTER_TOP = 270; // y coordinate with 0, 0 at the lower left
	/**
	 * Lid drags are only taken while the previous touch y is at most this value.
	 */
	public static final int LIGHTER_BOTTOM = 480 - 30;

    /**
     * Largest vertical drift from the touch start that still counts as a sideways swipe.
     */
    public static final int HORZ_SWIPE_Y_DRAG_MAX = 50;

    /**
     * Largest sideways drift from the touch start that still counts as a vertical sparker swipe;
     * SWIPE_DRAG_MIN is the smallest travel along the swipe's own axis for either kind.
     */
    public static final int VERT_SWIPE_X_DRAG_MAX = 50;

    public static final int SWIPE_DRAG_MIN = 12;

	
    static final float near = 0.1f;
    static final float far = 1000.0f;

    // 16 degrees in radians
    static final double fovTangent = -Math.tan(0.2792526803190927); //this is negative to account for the fact we always want the top part to be negative
    static final float top = ((float)fovTangent) * near;
    static final float bottom = -top;

    /**
     * Raised by setCurrentLighter and cleared by the next drawFrame, which rebuilds the textures
     * there because only the GL callbacks have a GL10 to upload with.
     */
    private boolean reloadTextures = false;
    /**
     * One slot per Texture value, indexed by ordinal. loadTextures fills only LighterBody,
     * LighterLid, Sparker, SparkerHighlight (null for skins without one), Spark and Flame, so the
     * other slots stay null and must not be drawn.
     */
    private Texture2D[] textures;
    
    public enum Texture {
    	Title,
    	Background,
    	Sparker,
    	SparkerHighlight,
    	Spring,
    	LighterBody,
    	LighterLid,
    	Spark,
    	BodyGlow,
    	Flame
    }

	/**
	 * Origin for drawAtPoint once the matrix has been translated; every sprite shares this one
	 * instance, so it is treated as read-only.
	 */
	private static final PointF POINT_ZERO = new PointF(0, 0);    
    /**
     * One generator serves both the spark jitter and the lighting roll, seeded from the clock so
     * each run differs.
     */
    private static final Random rand = new Random(System.currentTimeMillis());

    /**
     * Holds all lid and sparker positions, rotations, velocities and the state bits; the touch
     * handlers and drawFrame read and write it directly.
     */
    private Lighter currentLighter;

    private Sparks2D sparks2D;
    
    private int surfaceWidth;
    private int surfaceHeight;
    private float surfaceAspect;
    
    /**
     * Gesture picked by the latest move event; touchesEnded uses it to choose which end handler
     * runs.
     */
    enum TouchMode {
    	None,
    	SwipeDown,
    	SwipeUp,
    	SwipeRight,
    	SwipeLeft,
    	SwipeLid
    }
    
    private SoundManager soundManager;

	/**
	 * Window in milliseconds during which a failed lighting roll raises the odds of the next one.
	 */
	private static final long consecutiveSparkingTime = 1000;
	/**
	 * Counts strikes inside the window; lastSparking is the time of the last failed roll, or 0
	 * after a success or a lid reset, which shouldSparkingCauseLighting treats as a first strike.
	 */
	private int consecutiveSparkings;
	private long lastSparking;

    /**
     * Limits the sparker sound and lighting roll to one per downward swipe; swipeDownEnded clears
     * it.
     */
    private boolean hasPlayedSparker;
    /**
     * True while a lid drag is in progress; drawFrame then leaves a springing lid to the finger
     * and holds off whip handling.
     */
    private boolean isSwipingLid;
    /**
     * Time the lid last settled fully open or shut, used to delay whip handling by
     * minReopenLidTime.
     */
    private long lastLidMovement;
    
    private GeomFlame2D geomFlame2D;
    /**
     * Time of the previous model step; drawFrame derives dTime from it, and it starts at 0.
     */
    private long lastTime;
	
    /**
     * GL resources wait for surfaceCreated; only the Java-side helpers, the sound manager and the
     * filter state are set up here.
     */
    public LighterRenderer(Context context, Lighter lighter) {
		textures = new Texture2D[Texture.values().length];
		currentLighter = lighter;
		
        sparks2D = new Sparks2D();
		
        soundManager = new SoundManager(context);
        
        initFlame();
        
        sensorVelX = 0.0f;
        sensorVelY = 0.0f;
        sensorVelZ = 0.0f;

        // maxNumFilterAccelValues is already 5 here, because field initializers run before the
        // constructor body.
        accelXArray = new float[maxNumFilterAccelValues];
        accelYArray = new float[maxNumFilterAccelValues];
        clearFilteredAccelValuesXY();
    }

	private void initFlame() {
		geomFlame2D = new GeomFlame2D();
	}
    
    /**
     * Forwards the pause to the flame only; no timing state in this class changes.
     */
    public void onPause() {
    	geomFlame2D.pauseFlame();
    }

	@Override
	public int[] getConfigSpec() {
		// 16-bit RGB565 window surface with a 16-bit depth buffer
		int[] configSpec = new int[] {
				EGL10.EGL_BUFFER_SIZE, 16,
				EGL10.EGL_RED_SIZE, 5, 
				EGL10.EGL_GREEN_SIZE, 6, 
				EGL10.EGL_BLUE_SIZE, 5,
			
				EGL10.EGL_DEPTH_SIZE, 16, 
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,

				// that's it
				EGL10.EGL_NONE };
		return configSpec;
	}    
	
    /**
     * The 320 by 480 orthographic projection puts model units, the lighter's positions and
     * LIGHTER_TOP among them, in a fixed space with the origin at the lower left. Textures must be
     * loaded before setFlameTexId reads the Flame slot's name.
     */
    @Override
    public void surfaceCreated(GL10 gl) {
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0f, 320f, 0f, 480f, -1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        
        //+++ Setup state
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        // MODULATE multiplies each texel by the vertex color, which lets the flash in
        // drawSparksInBackground shape and fade a single texel through its color array.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        //+++ Load textures
        loadTextures(gl);

        //+++ init sparks
        sparks2D.init();

        geomFlame2D.initFlameState();
        geomFlame2D.setFlameTexId(textures[Texture.Flame.ordinal()].name);
    }
    
	/**
	 * Each used slot gets the same three steps: free the old GL texture if there is one, build a
	 * Texture2D from the lighter's bitmap, then recycle the bitmap. Freeing first keeps a lighter
	 * swap from leaving old textures allocated. Only the highlight bitmap is null-checked, so the
	 * Lighter must supply the other five.
	 */
	private void loadTextures(GL10 gl) {
		Bitmap bitmap;

		bitmap = currentLighter.getBodyImage();
		if (textures[Texture.LighterBody.ordinal()] != null) textures[Texture.LighterBody.ordinal()].dealloc(gl);
		textures[Texture.LighterBody.ordinal()] = makeTexture2DFromBitmap(gl, bitmap);
		bitmap.recycle();

		bitmap = currentLighter.getLidImage();
		if (textures[Texture.LighterLid.ordinal()] != null) textures[Texture.LighterLid.ordinal()].dealloc(gl);
		textures[Texture.LighterLid.ordinal()] = makeTexture2DFromBitmap(gl, bitmap);
		bitmap.recycle();

		bitmap = currentLighter.getSparkerImage();
		if (textures[Texture.Sparker.ordinal()] != null) textures[Texture.Sparker.ordinal()].dealloc(gl);
		textures[Texture.Sparker.ordinal()] = makeTexture2DFromBitmap(gl, bitmap);
		bitmap.recycle();

		// null for a skin without a highlight, which drawFrame then skips
		bitmap = currentLighter.getSparkerHighlightImage();
		if (textures[Texture.SparkerHighlight.ordinal()] != null) textures[Texture.SparkerHighlight.ordinal()].dealloc(gl);
		textures[Texture.SparkerHighlight.ordinal()] = bitmap == null ? null : makeTexture2DFromBitmap(gl, bitmap);
		if (bitmap != null) bitmap.recycle();

		bitmap = currentLighter.getSparkImage();
		if (textures[Texture.Spark.ordinal()] != null) textures[Texture.Spark.ordinal()].dealloc(gl);
		textures[Texture.Spark.ordinal()] = makeTexture2DFromBitmap(gl, bitmap);
		bitmap.recycle();

		bitmap = currentLighter.getFlameImage();
		if (textures[Texture.Flame.ordinal()] != null) textures[Texture.Flame.ordinal()].dealloc(gl);
		textures[Texture.Flame.ordinal()] = makeTexture2DFromBitmap(gl, bitmap);
		bitmap.recycle();
	}

	/**
	 * Uploads the bitmap with automatic pixel format at its own width and height.
	 */
	private Texture2D makeTexture2DFromBitmap(GL10 gl, Bitmap bitmap) {
		return new Texture2D(gl, bitmap, Texture2D.Texture2DPixelFormat.Automatic, bitmap.getWidth(), bitmap.getHeight());
	}
    
    /**
     * Stores the surface size that the lid tracking ratio and the post-flame projection use; the
     * projection from surfaceCreated is not changed here.
     */
    @Override
    public void sizeChanged(GL10 gl, int w, int h) {
    	surfaceWidth = w;
    	surfaceHeight = h;
    	surfaceAspect = (float) surfaceWidth / (float) surfaceHeight ;

    }

    /**
     * startTouch anchors the drift tests for the whole gesture; previousTouch is the last event,
     * so the handlers see per-event steps.
     */
    private PointF startTouch = new PointF(0, 0);
	private PointF previousTouch = new PointF(0, 0);
	
    /**
     * Resets both anchors to the touch-down point; a lit flame (state 128) is also told of the
     * touch.
     */
    public void touchesBegan(float x, float y) {
        if (currentLighter.isInState(128)) {
        	geomFlame2D.handleTouchSensorOnBegin(x, y);
        }
        startTouch.x = x;
        startTouch.y = y;
    	
        previousTouch.x = x;
        previousTouch.y = y;
	}
    
	/**
	 * Each event is classified anew, in a fixed priority. First comes a lid drag while bits 6 are
	 * held and the previous y is at most LIGHTER_BOTTOM. Next is a vertical sparker swipe, then a
	 * sideways closing swipe, leftward for a right-side hinge and rightward otherwise. The else-if
	 * chain stops at the first match, so a drag within both drift limits counts as vertical. For
	 * example, start (100, 300) to (105, 320) has x drift 5 and y travel 20, which makes it
	 * SwipeDown.
	 */
	public void touchesMoved(float x, float y) {
		
      // The flame only receives moves whose y is below LIGHTER_TOP.
      if (currentLighter.isInState(128) && y < LIGHTER_TOP) {
        	geomFlame2D.handleTouchSensorOnMove(x, y);
        }
		
		if (currentLighter.isInState(6) && previousTouch.y <= LIGHTER_BOTTOM) {
			touchMode = TouchMode.SwipeLid;
			handleSwipeLid(x, y);
		} else if (currentLighter.isInState(32)
				&& Math.abs(startTouch.x - x) <= VERT_SWIPE_X_DRAG_MAX && Math.abs(startTouch.y - y) >= SWIPE_DRAG_MIN) {
			// With the flame lit, a vertical swipe turns the sparker only if the previous touch is
			// above LIGHTER_TOP. A lower one is left to the flame, and the else-if chain also
			// skips the sideways branches for that event.
			if (!currentLighter.isInState(128) 
					|| currentLighter.isInState(128) && previousTouch.y > LIGHTER_TOP) {

				touchMode = TouchMode.SwipeDown;
				handleSwipeDown(x, y);
			}
		} else if (currentLighter.isInState(32)
				&& currentLighter.hasRightSideLidHinge()
				&& startTouch.y > LIGHTER_TOP && Math.abs(startTouch.y - y) <= HORZ_SWIPE_Y_DRAG_MAX
				&& Math.abs(x - startTouch.x) >= SWIPE_DRAG_MIN) {
			if (startTouch.x > x) {
				touchMode = TouchMode.SwipeLeft;
				handleSwipeLidClosed(x, y);
			}
		} else if (currentLighter.isInState(32)
				&& !currentLighter.hasRightSideLidHinge()
				&& startTouch.y > LIGHTER_TOP && Math.abs(startTouch.y - y) <= HORZ_SWIPE_Y_DRAG_MAX
				&& Math.abs(x - startTouch.x) >= SWIPE_DRAG_MIN) {
			if (startTouch.x < x) {
				touchMode = TouchMode.SwipeRight;
				handleSwipeLidClosed(x, y);
			}
		}
			
		
		// Updated last, so every handler above measured its step against the prior event.
		previousTouch.x = x;
        previousTouch.y = y;
	}
	
	/**
	 * touchMode is cleared before the end handler runs, and only the mode set by the last move
	 * decides which handler that is. A gesture with no classified move leaves touchMode None or
	 * null and runs none.
	 */
	public void touchesEnded(float x, float y) {
        if (currentLighter.isInState(128)) { 
        	geomFlame2D.handleTouchSensorOnEnd();
        }
        TouchMode currentTouchMode = touchMode;
        touchMode = TouchMode.None;
		
        if (currentTouchMode == TouchMode.SwipeDown) {
        	swipeDownEnded();
        } else if (currentTouchMode == TouchMode.SwipeLeft || currentTouchMode == TouchMode.SwipeRight) {
        	swipeLidClosedEnded();
        } else if (currentTouchMode == TouchMode.SwipeLid) {
        	swipeLidEnded();
        }
	}
	
	/**
	 * Turns one downward step into rotation and an averaged velocity; a strong step also plays the
	 * sound and rolls for lighting. For example, a 30-pixel step turns the sparker 180 × 30 / 264
	 * ≈ 20.5 degrees. It gives 600, which is capped to 450, and since 30 exceeds kMinSparkingSwipe
	 * it plays the sound at 30 / 37.5 = 0.8 and rolls once.
	 */
	public void handleSwipeDown(float x, float y) {
        if (currentLighter.isInState(32)) {
			float yDelta = y - previousTouch.y;
        	
        	//check to prevent sparker from moving up
        	yDelta = yDelta < 0 ? 0 : yDelta;

        	// update flint position:
        	currentLighter.rotateSparkerClockwiseBy(180 * (yDelta / kSparkerCircumference));
        	
        	// update flint velocity... use a kind of average:
        	if ((yDelta * kSparkerRotationFactor) < kMaxRotationVelocity) {
        		currentLighter.setSparkerRotationVelocityByAveraging(yDelta * kSparkerRotationFactor);
        	} else {
        		currentLighter.setSparkerRotationVelocityByAveraging(kMaxRotationVelocity);
        	}

        	// check for, and play, sparking sound
        	if (yDelta > kMinSparkingSwipe && !hasPlayedSparker) {
        		
				float volume = Math.abs(yDelta / 37.5F);
				
				this.soundManager.play(SoundManager.Sound.Sparker, volume);
        		hasPlayedSparker = true;
                
        		// A win only sets bit 64; drawFrame adds bit 128, the lit flame, once the sparker
        		// has slowed below 400.
        		if (shouldSparkingCauseLighting()) {
	                currentLighter.setStateMask(64);
        		}
        	}
        }
	}

	/**
	 * With a preference of 30, the first strike has lastSparking 0, so the count resets and the
	 * odds are halved to 15; it wins only on a draw of 0 to 15. A failed strike stores its time,
	 * so a second one 500 ms later gets count 1 and odds 30, and a third gets 60. A preference of
	 * 0 still wins on a draw of 0.
	 */
	private boolean shouldSparkingCauseLighting() {
		int oddsPercent = Preferences.instance.getSparkingOddsPercent();
		long time = System.currentTimeMillis();
        if (time - lastSparking < consecutiveSparkingTime) {
        	consecutiveSparkings++;
        	oddsPercent = consecutiveSparkings * oddsPercent;
		} else {
			consecutiveSparkings = 0;
		}
        
        // Exactly 100 skips the draw and wins; a multiplied value above 100 also always wins,
        // since nextInt(100) never exceeds 99.
        if (oddsPercent != 100) {
			if (lastSparking == 0) {
				oddsPercent = oddsPercent / 2;
			}
			
        	int randPercent = rand.nextInt(100);
        	if (randPercent > oddsPercent) {
				lastSparking = time;
				return false;
			}
        }
        
        // A success clears the streak and makes the next strike count as a first one again.
        lastSparking = 0;
        consecutiveSparkings = 0;
		return true;
	}
	
	/**
	 * Rearms the sparker sound and the lighting roll for the next downward swipe.
	 */
	public void swipeDownEnded() {
		hasPlayedSparker = false;
	}

    /**
     * Tests the horizontal step since the previous event, not the total travel, so a slow drag
     * never closes the lid. Setting bit 16 hands the closing to drawFrame, which turns the lid
     * shut at kSpringLidVelocity and then resets the lighter. The sound plays only on the event
     * that first adds bit 16.
     */
    public void handleSwipeLidClosed(float x, float y) {
        // only allow lid to be swiped close after opening it.
        if (currentLighter.isInState(32)) {
        	float deltaSwipe = Math.abs(previousTouch.x - x);
          
          if (deltaSwipe > kMinLidClosingSwipe) {	        	  
        	  if (!currentLighter.isInState(16)) {
				  soundManager.play(SoundManager.Sound.LidCloseFull, 1);
        	  }
        	  
        	  currentLighter.setStateMask(16);
          }
        }
    }
	
    public void swipeLidClosedEnded() {
    }
    
	/**
	 * Moves the lid with the finger while it is closed (2) or springing (4). For a right-side
	 * hinge the step turns negative when the movement angle is below -40 or above 150 degrees; for
	 * a left hinge, when it lies between -140 and 30. Example, right hinge: a 10-pixel step
	 * straight right has angle 0, so distance is +10. With previousTouch.x 160 on a 320-wide
	 * surface the tracker is 0.075 + 0.625 × 0.5 = 0.3875, so the lid opens 3.875 degrees and
	 * lidVelocity becomes 450 × 10 / 25 = 180.
	 */
	public void handleSwipeLid(float x, float y) {
		if (currentLighter.isInState(2) 
				|| currentLighter.isInState(4)) { 

            isSwipingLid = true;

            // compute distance and direction traveled
			float distance = (float) Math.hypot(Math.abs(x - previousTouch.x), Math.abs(y - previousTouch.y));
			// atan2 gives radians in [-π, π]; negating the y step flips its vertical sense before
			// the conversion to degrees.
			float angle = (float) Math.atan2(-(y - previousTouch.y), x - previousTouch.x) * 180 / (float) Math.PI;

			if (currentLighter.hasRightSideLidHinge()) {
                if (angle < -(180 - 140) || angle > (180 - 30)) {
                    distance *= -1;
                }
			} else {
                if (angle > -(180 - 40) && angle < (180 - 150)) {
                    distance *= -1;
                }                
            }

            // swipes near the hinge are hard to track since they're small arc migrations.
            float tracker = kLidTrackingSmootherMin;
            // Divides by surfaceWidth, so sizeChanged must have run before the first lid drag.
            float xPercentage = previousTouch.x / surfaceWidth;
            if (!currentLighter.hasRightSideLidHinge()) {
            	xPercentage = 1f - xPercentage;
			}
            tracker += (kLidTrackingSmootherMax - kLidTrackingSmootherMin) * xPercentage;

            // a closed lid can't be pushed further shut
            if (!currentLighter.isInState(2) || !(distance < 0)) {
                currentLighter.rotateLidCounterClockwiseBy(distance * tracker);
                
                // Only the top is clipped, so a backward step leaves a negative lidVelocity.
                float lidVelocity = distance > kFastLidVelocity ? kFastLidVelocity : distance;
                currentLighter.lidVelocity = kMaxRotationVelocity * (lidVelocity / kFastLidVelocity);
            }
        }
	}

    /**
     * Lets drawFrame resume gravity on a springing lid, starting from the last lidVelocity the
     * drag set.
     */
    private void swipeLidEnded() {
        isSwipingLid = false;
    }
	
    /**
     * Runs the model step and then draws, both only while state bit 1 is clear. dTime is
     * milliseconds since the previous model step, and every motion here multiplies a per-second
     * rate by dTime / 1000. The whip and spring steps run after the body is drawn and before the
     * foreground sparks and the lid, so both use this frame's lid rotation.
     */
    @Override
    public void drawFrame(GL10 gl) {
		long nowTime = System.currentTimeMillis();
		dTime = nowTime - lastTime; // this is in milliseconds
		
        // The rebuild happens here because setCurrentLighter has no GL10; the flame's texture id
        // must be refreshed, since the old Flame texture was freed.
        if (reloadTextures) {
        	reloadTextures = false;
        	loadTextures(gl);
        	geomFlame2D.setFlameTexId(textures[Texture.Flame.ordinal()].name);
        }
        
            /* MODEL */
            
            if (!currentLighter.isInState(1)) {
	            // update position of lid and set state of open
	            if (currentLighter.isInState(4)) {
	                
	            	// we will handle the movement if we are NOT swiping.
	            	if (!isSwipingLid) { 
	            		// gravity pulls the springing lid back
	            		currentLighter.changeLidVelocityBy(-kLidGravity * dTime / 1000);
	            		// Example at 20 ms: a lid moving at 450 loses 18, then turns 432 × 0.02 =
	            		// 8.64 degrees.
	            		currentLighter.rotateLidCounterClockwiseBy(currentLighter.lidVelocity * dTime / 1000);
	            	}
	                
	                // Entering state 8 selects the opening branch of the spring step below, which
	                // drives the lid on to its maximum angle unless bits 48 are held.
	                if (currentLighter.isLidRotatedBeyondSpringAngle()) {
	                	if (currentLighter.isInState(4)) soundManager.play(SoundManager.Sound.LidOpenHalfEnd, 1);
	                    currentLighter.setState(8);
	                }
	                
	            }
	                
	            // check the physical state of the lid
                if (currentLighter.isLidRotatedAtOrBelowXAxis()) {
                    currentLighter.lidRotation = 0;
                    
                    if (!currentLighter.isInState(2)) {
						soundManager.play(SoundManager.Sound.LidCloseHalf,  Math.abs(currentLighter.lidVelocity / kMaxLidCloseVelocity));
                    }
                    
                    if (!currentLighter.isInState(2)) {
                    	if (currentLighter.isInState(256)) {
                        	currentLighter.setState(2);
                    	} else {
                        	currentLighter.setState(2);
                    	}
                    }
                } else if (currentLighter.isInState(2) && currentLighter.isLidRotatedOpen()
                		&& !currentLighter.isLidRotatedBeyondSpringAngle()) {
                	// Volume is |lidVelocity| / 220 clamped to 0.5 to 1; a drag that set velocity
                	// 180 gives about 0.82.
                	float volume = Math.abs(currentLighter.lidVelocity / (kMaxLidCloseVelocity/2f));
                	
                	if (volume > 1f) {
                		volume = 1f;
                	}

                	if (volume < .5f) {
                		volume = .5f;
                	}
                	
                    // this go in hand in hand with the OpenHalfEnd call to handle when the lid
                    // is being dropped and finally sprung to the full open position
                    soundManager.play(SoundManager.Sound.LidOpenHalfBegin, volume);

                	// Allow lid to reach springed open position through physics calculation
                	currentLighter.setState(4);
                }

	            // once the lid is no longer closed the sparker can move around
	            if (!currentLighter.isInState(2)
	                        && !currentLighter.isInState(1)) {
	                    
	            	// sparking ignites the flame once the sparker has slowed down
	                if (currentLighter.isInState(64)
	                    && !currentLighter.isInState(128)
	                    && currentLighter.sparkerRotationVelocity < 400) {
	
	                    currentLighter.setStateMask(128);
	                }
	                
            		// friction slows the sparker down
	                currentLighter.changeSparkerVelocityBy(-kRotationFriction * dTime / 1000);
	                if (currentLighter.sparkerRotationVelocity <= 0) {
	                    currentLighter.sparkerRotationVelocity = 0;
	                } else {
	                    currentLighter.rotateSparkerClockwiseBy(currentLighter.sparkerRotationVelocity * dTime / 1000);
	                }
	            }
	            lastTime = nowTime;
	    	}
            
            /* VIEW RENDERING */
            
            if (!currentLighter.isInState(1)) {
        		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        		
        		//+++ Draw flame...
                if (currentLighter.isInState(128) || currentLighter.isInState(256)) {
        			if (currentLighter.isInState(256)) {
        			}
                    
                    drawFlame(gl);
                    
        			// This replaces the 320 by 480 projection from surfaceCreated with the
        			// surface's pixel size, and it stays in effect for the rest of this frame and
        			// for later frames.
        			gl.glMatrixMode(GL10.GL_PROJECTION);
        			gl.glLoadIdentity();
        			gl.glOrthof(0f, surfaceWidth, 0f, surfaceHeight, -1.0f, 1.0f);
        			gl.glMatrixMode(GL10.GL_MODELVIEW);
                }

                // generateSparks must run before drawing, because it updates
                // sparksActivatedThisFrame and sparksFlashIntensity, which both draw methods read.
                if (currentLighter.isInState(32) && currentLighter.sparkerRotationVelocity > 0) {
                    generateSparks();
                    
                    drawSparksInBackground(gl);
                }
	            // draw sparker
	            if (!currentLighter.isInState(2) 
	            		&& !currentLighter.isInState(1)) {
		            // The sparker rotates about its texture origin at sparkerPosition; the
		            // highlight below is drawn at the same spot without rotation, so it stays put
		            // while the sparker turns.
		            gl.glPushMatrix();
		            gl.glTranslatef(currentLighter.sparkerPosition.x, currentLighter.sparkerPosition.y, 0.0f); 
		            if (currentLighter.sparkerRotation != 0) {
		                gl.glRotatef(currentLighter.sparkerRotation, 0, 0, 1f);
		            }
		            
		        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		        	textures[Texture.Sparker.ordinal()].drawAtPoint(gl, POINT_ZERO);
		        	// Each sprite draws with straight alpha blending and then leaves ONE,
		        	// ONE_MINUS_SRC_ALPHA set, which later drawing that sets no blend function of
		        	// its own inherits.
		        	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		            gl.glPopMatrix();
		
		            if (currentLighter.sparkerHighlightImage != null) { // null means it's a skin without a highlight.
			            gl.glPushMatrix();
			            gl.glTranslatef(currentLighter.sparkerPosition.x, currentLighter.sparkerPosition.y, 0.0f); 
			            
			        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			        	textures[Texture.SparkerHighlight.ordinal()].drawAtPoint(gl, POINT_ZERO);
			        	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			            gl.glPopMatrix();
		            }
	            }
	            
	            if (!currentLighter.isInState(1)) {
		            // draw lighter body	
	                Texture2D bodyTexture = textures[Texture.LighterBody.ordinal()];
		            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		            bodyTexture.drawAtPoint(gl, currentLighter.bodyPosition);
		        	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	            }
	            
	            // a whipped lid snaps fully open or closed after it has been released
	            if (nowTime - lastLidMovement > minReopenLidTime && !isSwipingLid && currentLighter.isInState(34)) {
	                if (currentLighter.isInState(2) && isWhippedOpen()) {
	                    currentLighter.setState(8);
	                    soundManager.play(SoundManager.Sound.LidOpenFull, 1);
	                } else if (currentLighter.isInState(32) && isWhippedClose()) {
	                    currentLighter.setState(16);
	                    soundManager.play(SoundManager.Sound.LidCloseFull, 1);
	                }
	            }
	            
	            // spring the lid fully open, or close it automatically; a lid resting open (32) or
	            // closing (16) is never sprung again, whatever the case's max angle
	            if (currentLighter.isInState(48) || !currentLighter.isInState(8) && !currentLighter.isLidRotatedAtOrBeyondMaxAngle()) {
	            	if (currentLighter.isInState(16)) {
	            		currentLighter.rotateLidClockwiseBy(kSpringLidVelocity * dTime / 1000);
	            		if (currentLighter.isLidRotatedAtOrBelowXAxis()) {
	            			// lid is shut again, start over
	            			currentLighter.lidRotation = 0;
	            			// The reset restarts the whip delay and clears the sparking streak,
	            			// the lighter, the flame, the sensor values and the filter, so the
	            			// next open starts from scratch. lastSparking 0 also makes the next
	            			// strike count as a first one.
	            			lastLidMovement = nowTime;
	            			lastSparking = 0;
	            			currentLighter.reset();
	            			geomFlame2D.resetFlame();
	            			sensorVelX = 0.0f;
	            			sensorVelY = 0.0f;
	            			sensorVelZ = 0.0f;
	            			clearFilteredAccelValuesXY();
	            		}
	            	}
	            } else {
	            	currentLighter.rotateLidCounterClockwiseBy(kSpringLidVelocity * dTime / 1000);
	            	if (currentLighter.isLidRotatedAtOrBeyondMaxAngle()) {
	            		// Any overshoot past the maximum angle is pinned to 155 degrees, and
	            		// settling restarts the whip delay.
	            		currentLighter.lidRotation = 155;
	            		lastLidMovement = nowTime;
	            		currentLighter.setState(32);
	            	}
	            }
	            
                if (currentLighter.isInState(32)) {
                    if (currentLighter.sparkerRotationVelocity > 0) {
	                    // Draw spark emitter. We must do it after the lid is moved so we know it's position.
                    	drawSparksInForeground(gl);
	                }
                }
                
            	//+++ Render the lid
                gl.glPushMatrix();
                // Rotation is about the hinge: move to the pivot, rotate, then move back, so the
                // lid swings about lidPivotOffset and not its corner, clockwise for a right hinge.
                gl.glTranslatef(currentLighter.lidPosition.x,currentLighter.lidPosition.y,0.0f);
                if (currentLighter.lidRotation != 0) {
                	gl.glTranslatef(currentLighter.lidPivotOffset.x, currentLighter.lidPivotOffset.y, 0.0f);
                    gl.glRotatef(currentLighter.hasRightSideLidHinge() ? -currentLighter.lidRotation : currentLighter.lidRotation, 0, 0, 1f);
                    gl.glTranslatef(-currentLighter.lidPivotOffset.x, -currentLighter.lidPivotOffset.y, 0.0f);
                }
                
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                textures[Texture.LighterLid.ordinal()].drawAtPoint(gl, POINT_ZERO);
            	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glPopMatrix();
            }

        // start keeps the first frame's time; the counters below total per-frame work time, and
        // quickestFrame and reportFrames restart every second.
        if (start == 0) {
        	start = nowTime;
        }

		frameCount++;
		reportFrames++;
		
		long endTime = System.currentTimeMillis();
		// Only the time spent inside this call, not the gap between frames.
		long thisFrameTime = endTime - nowTime; 
		cumulTime += thisFrameTime;
		if (thisFrameTime < quickestFrame) {
			quickestFrame = thisFrameTime;
		}

		if (endTime - lastReport > 1000) {
			lastReport = endTime;
			reportFrames = 0;
			quickestFrame = 1000;
		}
    }

	long start = 0;
	long cumulTime = 0;
	long frameCount = 0;
	long reportFrames = 0;
	long lastReport = 0;
	long quickestFrame = 1000;

	/**
	 * Each time the flame is drawn, half of the current filtered acceleration goes back into the
	 * filter, pulling the average toward zero between sensor readings. For example, a buffer full
	 * of 2.0 gets a new 1.0, and the average becomes (1 + 2 × 0.9375) / 1.9375 ≈ 1.48. These
	 * decayed samples also weigh into the wind from the next setSensorAcceleration.
	 */
	public void drawFlame(GL10 gl) {
		addFilteredAccelValueXY(filteredAccelX * .5f, filteredAccelY * .5f);
		computeFilteredAccelXY();

		geomFlame2D.updateFlame();
		geomFlame2D.renderFlame(gl);
	}
    
	/**
	 * Each call first halves the previous sparksFlashIntensity and keeps the sparks updating only
	 * while that half exceeds 0.2. Since the intensity is set to (velocity / 450)², the sparks
	 * persist only while the previous call's velocity was above about 285. A velocity of 450
	 * leaves 0.5, while 225 leaves 0.125 and clears them. sparksActiveFrameCount counts
	 * consecutive such calls, and the hole emitters need 1 to 4 of them in a row.
	 */
	private void generateSparks() {
		sparksFlashIntensity *= .5f;
		if (sparksFlashIntensity > .2f) {
			sparksActivatedThisFrame = true;
		    sparks2D.update();
		    sparksActiveFrameCount++;
		} else {
			sparksActivatedThisFrame = false;
			sparks2D.clearSparks();
			sparksActiveFrameCount = 0;
		}
		
	    // Below 25 the method returns early, so the flash keeps halving and neither new sparks nor
	    // flame activation happen.
	    if (currentLighter.sparkerRotationVelocity < 25) {
		    return;
	    }
	    
	    // boost grows steeply with sparker speed: velocity 0 gives 1.05^15 ≈ 2.1, 225 gives about
	    // 11.2, 450 gives 1.3^15 ≈ 51. The thresholds below (16, 18, 20, 22, 23) start at roughly
	    // velocity 275, 292 and 329 for 16, 18 and 23.
	    float boost = 1.05f + (currentLighter.sparkerRotationVelocity / kMaxRotationVelocity) * 0.25f;
	    boost = (float) Math.pow(boost, 15.0f);

	    // A squared speed ratio, so 300 gives about 0.44; drawSparksInBackground also uses it as
	    // the flash brightness.
	    sparksFlashIntensity = (currentLighter.sparkerRotationVelocity / kMaxRotationVelocity);
	    sparksFlashIntensity *= sparksFlashIntensity;
	    
        float sparkWidth = 1.25f;
        float minIntensity = 0.5f;
        float maxIntensity = 2.0f;
        
        PointF currentPos = currentLighter.sparksEmissionPos;
        float emissionAngle = currentLighter.sparksEmissionAngle;
        float oppositeAngle = 180 - emissionAngle;
        
        // The walk starts one unit right of and two units below the emission position.
        float currentPosX = currentPos.x + 1.00f;
        float currentPosY = currentPos.y - 2.00f;
        final int nblursparks = 20;
        float angleRangeDeg = 5f;
        float angleRangeMin = (emissionAngle-angleRangeDeg) * PI_OVER_180;
        float angleRangeMax = (emissionAngle+angleRangeDeg) * PI_OVER_180;
        
	    float cosMainAngle = (float) Math.cos(emissionAngle * PI_OVER_180);
	    float sinMainAngle = (float) Math.sin(emissionAngle * PI_OVER_180);
	    // Emitter 0: jitter along the emission direction
        for (int i=0 ; i< nblursparks; i++) { 
            // Each step shifts the point by up to 2.25 units forward or back along the emission
            // direction and keeps the shift. The 20 emissions therefore form a random walk along
            // that line rather than a scatter about one point.
            float rx = rand.nextFloat() * 2.00f - 1.00f;
        	currentPosX += rx * cosMainAngle * 2.25f;
        	currentPosY += rx * sinMainAngle * 2.25f;
            
            // The paired integers run 0 to 19 here and rise through 20 to 57 in the emitters
            // below; the render calls draw 0 to 36 in the foreground pass and 37 to 58 in the
            // background pass.
            sparks2D.emitSparksAt(
            		currentPosX,
            		currentPosY,
            		i, i,
            		boost * .3f,
            		boost * .2f,
            		angleRangeMin, angleRangeMax,
            		sparkWidth,
            		1.5f,
            		minIntensity,
            		maxIntensity * 2
            );
        }
        
		
	    float launchRangeOffset = 5f;
	    if (boost > 18) {
		    sparks2D.emitSparksAt(
	    		currentPos.x - launchRangeOffset,
	    		currentPos.y + launchRangeOffset,
	    		20, 22,
	    		boost * 1.8f,
	    		boost * 1.5f,
	    		(emissionAngle-30f)*PI_OVER_180, (emissionAngle+30f)*PI_OVER_180,
	    		sparkWidth,
	    		0.01f,
	    		minIntensity,
	    		maxIntensity
		    );
     	}
	    
	    // sparksHoleEmissions must hold at least six points, since indexes 0 to 5 are read below.
	    PointF[] holePosition = currentLighter.sparksHoleEmissions;
	    // Emitter 1 lower bck sparks
        if((sparksActiveFrameCount > 0) && boost > 16) {
          sparks2D.emitSparksAt( holePosition[0].x, holePosition[0].y,
        		  23, 25,
        		  boost * 1.5f,
        		  boost * 1.2f,
        		  (oppositeAngle-70f)*PI_OVER_180,
        		  (oppositeAngle+10f)*PI_OVER_180,
        		  sparkWidth*0.7f,
        		  0.03f,
        		  minIntensity,
        		  maxIntensity
          );
        }
        // Emitter 2 upper jet sparks
        if((sparksActiveFrameCount > 1) && boost > 18) {
        	sparks2D.emitSparksAt (holePosition[1].x, holePosition[1].y,
	        		  26, 27,
	        		  boost * 1.5f,
	        		  boost * 1.2f,
	        		  (oppositeAngle-60f)*PI_OVER_180,
	        		  oppositeAngle*PI_OVER_180,
	        		  sparkWidth*0.7f,
	        		  0.03f,
	        		  minIntensity,
	        		  maxIntensity
        	);
        }
        // Emitter 3 middle upper up sparks
        if((sparksActiveFrameCount > 2) && boost > 20) {
          sparks2D.emitSparksAt(holePosition[2].x, holePosition[2].y,
        		  28, 28,
        		  boost * 1.5f,
        		  boost * 1.2f,
        		  (emissionAngle-120f)*PI_OVER_180,
        		  (emissionAngle-60f)*PI_OVER_180,
        		  sparkWidth*0.7f,
        		  0.03f,
        		  minIntensity,
        		  maxIntensity
          );
        }
        // Emitter 4 middle lower bck sparks
        if((sparksActiveFrameCount > 1) && boost > 18) {
          sparks2D.emitSparksAt(
        		  holePosition[3].x,
        		  holePosition[3].y,
        		  29, 31,
        		  boost * 1.5f,
        		  boost * 1.2f,
        		  (oppositeAngle-150f)*PI_OVER_180,
        		  (oppositeAngle-90f)*PI_OVER_180,
        		  sparkWidth*0.7f,
        		  0.01f,
        		  minIntensity,
        		  maxIntensity
          );
        }
        // Emitter 5 upper lower bck sparks
        if(sparksActiveFrameCount > 2 && boost>20) {
          sparks2D.emitSparksAt(
        		  holePosition[4].x,
        		  holePosition[4].y,
        		  32, 33,
        		  boost * 1.5f,
        		  boost * 1.2f,
        		  (oppositeAngle-130f) * PI_OVER_180,
        		  (oppositeAngle-70f)*PI_OVER_180,
        		  sparkWidth*0.7f,
        		  0.01f,
        		  minIntensity,
        		  maxIntensity
          );
        }
        // Emitter 6 lower lower sparks
        if((sparksActiveFrameCount > 3) && boost > 22) {
          sparks2D.emitSparksAt(
        		  holePosition[5].x,
        		  holePosition[5].y,
        		  34, 34,
        		  boost * 1.5f,
        		  boost * 1.2f,
        		  (oppositeAngle-110f)*PI_OVER_180,
        		  (oppositeAngle-50f)*PI_OVER_180,
        		  sparkWidth,
        		  0.01f,
        		  minIntensity,
        		  maxIntensity
          );
        }
        
		// up back fan
        if (boost > 16) {
			sparks2D.emitSparksAt(
				currentPos.x + cosMainAngle*2,
				currentPos.y + sinMainAngle*2,
				41, 42,
				boost * 1.8f,
				boost * 1.1f,
				(emissionAngle+35)*PI_OVER_180, (emissionAngle+55)*PI_OVER_180,
				sparkWidth*0.8f,
				0.35f,
				minIntensity,
				maxIntensity*2
			);
				            	
	    }
		
    	// bottom & front fan
        if (boost > 23) {
			sparks2D.emitSparksAt(
				currentPos.x + cosMainAngle*2,
				currentPos.y + sinMainAngle*2,
				43, 45,
				boost * 1.5f,
				boost * 1.1f,
				(emissionAngle+10)*PI_OVER_180, (emissionAngle+35)*PI_OVER_180,
				sparkWidth,
				0.5f,
				minIntensity,
				maxIntensity*2
			);
	    }
        
		// forward shot ray
        if (boost > 23) {
			sparks2D.emitSparksAt(
				currentPos.x + cosMainAngle*2.5f,
				currentPos.y + sinMainAngle*5.0f,
				46, 47,
				boost * 1.5f,
				boost * 1.1f,
				(emissionAngle-35)*PI_OVER_180, (emissionAngle-10)*PI_OVER_180,
				sparkWidth,
				1.2f,
				minIntensity,
				maxIntensity*2
			);
	    }
        
		// holes shot ray sparks
        
        if (boost > 18) {
			sparks2D.emitSparksAt(
				currentPos.x - cosMainAngle*2,
				currentPos.y - sinMainAngle*2,
				48, 54,
				boost * 1.7f,
				boost * 1.2f,
				(emissionAngle-3f)*PI_OVER_180, (emissionAngle+3f)*PI_OVER_180,
				sparkWidth*0.8f,
				1.5f,
				minIntensity,
				maxIntensity*2
			);
	    }
        
		// background & near bottom sparks
        if ((sparksActiveFrameCount > 2) && boost > 18) {
			sparks2D.emitSparksAt(
				currentPos.x - 5.0f, currentPos.y + 5.0f,
				55, 57,
				1.80f * boost,
				1.50f * boost,
				(emissionAngle+10f)*PI_OVER_180,
				(emissionAngle+60f)*PI_OVER_180,
				sparkWidth,
				0.50f,
				minIntensity,
				maxIntensity
			);
        }
        

        // Set unconditionally, so any call that reaches emission draws sparks this frame, even
        // when the flash test above cleared the list.
        sparksActivatedThisFrame = true;
        
        // In this class the flame is activated only here, after a burst at a sparker velocity of
        // 25 or more.
        geomFlame2D.activateFlame();
	}

	/**
	 * Read by both draw methods, which skip drawing sparks on frames where generateSparks left it
	 * false.
	 */
	private boolean sparksActivatedThisFrame;

	/**
	 * Draws the foreground range 0 to 36 with the spark texture bound; drawFrame calls it after
	 * the lid has moved.
	 */
	void drawSparksInForeground(GL10 gl) {
        if (sparksActivatedThisFrame) {
        	int spriteTexture = textures[Texture.Spark.ordinal()].name;

        	gl.glEnable(GL10.GL_TEXTURE_2D);
        	gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture);

        	sparks2D.render(gl, SPARKS_LIST_TOP_INDEX, SPARKS_LIST_BOTTOM_INDEX );
        }
	}
	
	/**
	 * Draws the background range, then a flash of three triangles that share vertex 4: (0,1,4),
	 * (0,4,2) and (2,4,3). They lie over the box from (100,80) to (195,180), with vertex 4 at
	 * (180,130). Every texture coordinate is (0.6, 0.6), so the flash samples one point of the
	 * spark texture and takes its shape and fade from the vertex colors.
	 */
	public void drawSparksInBackground(GL10 gl) {
        if (sparksActivatedThisFrame) {
        	int spriteTexture = textures[Texture.Spark.ordinal()].name;
        	
        	gl.glEnable(GL10.GL_TEXTURE_2D);
        	gl.glBindTexture(GL10.GL_TEXTURE_2D, spriteTexture);

            sparks2D.render(gl, BACKGROUND_SPARKS_LIST_TOP_INDEX, BACKGROUND_SPARKS_LIST_BOTTOM_INDEX );

            int flashVertexCount = 5;
			float[][] vertexTemplate = new float[flashVertexCount][2]; 
			float[][] texCoordTemplate = new float[flashVertexCount][2];
			float[][] colorTemplate = new float[flashVertexCount][4];
			
			float[] _points = new float[18];
			float[] _cords = new float[18];
			float[] _colors = new float[36]; // c0,c1,c4,c0,c4,c2,c2,c4,c3

			float texCoordNormalizer = 0.60f;

			texCoordTemplate[0][0] = texCoordNormalizer;
			texCoordTemplate[0][1] = texCoordNormalizer;

			texCoordTemplate[1][0] = texCoordNormalizer;
			texCoordTemplate[1][1] = texCoordNormalizer;

			texCoordTemplate[2][0] = texCoordNormalizer;
			texCoordTemplate[2][1] = texCoordNormalizer;

			texCoordTemplate[3][0] = texCoordNormalizer;
			texCoordTemplate[3][1] = texCoordNormalizer;
			
			texCoordTemplate[4][0] = texCoordNormalizer;
			texCoordTemplate[4][1] = texCoordNormalizer;

			int w = 95;
			int h = 100;
			vertexTemplate[0][0] = 100;
			vertexTemplate[0][1] = 80;

			vertexTemplate[1][0] = 100 + w;
			vertexTemplate[1][1] = 80;

			vertexTemplate[2][0] = 100;
			vertexTemplate[2][1] = 80 + h;

			vertexTemplate[3][0] = 100 + w;
			vertexTemplate[3][1] = 80 + h;
			
			vertexTemplate[4][0] = 100 + w - 15;
			vertexTemplate[4][1] = 80 + h * 0.5f;

			// Each corner's color is the channel factor times a per-vertex weight, then times sT.
			// For example, vertex 1's alpha is 1.75 × 0.9 = 1.575, which sT 0.25 reduces to about
			// 0.39.
			float flashRedFactor = 1.75f;
			float flashGreenFactor = 0.90f * flashRedFactor;
			float flashBlueFactor = 0.7f * flashRedFactor;
			float flashAlphaFactor = 1.0f * flashRedFactor;

			colorTemplate[0][0] = flashRedFactor * 0.75f;
			colorTemplate[0][1] = flashGreenFactor * 0.75f;
			colorTemplate[0][2] = flashBlueFactor * 0.75f;
			colorTemplate[0][3] = flashAlphaFactor * 0.75f;
			
			colorTemplate[1][0] = flashRedFactor * 0.90f;
			colorTemplate[1][1] = flashGreenFactor * 0.90f;
			colorTemplate[1][2] = flashBlueFactor * 0.90f;
			colorTemplate[1][3] = flashAlphaFactor * 0.90f;
			
			colorTemplate[2][0] = flashRedFactor * 0.50f;
			colorTemplate[2][1] = flashGreenFactor * 0.50f;
			colorTemplate[2][2] = flashBlueFactor * 0.50f;
			colorTemplate[2][3] = flashAlphaFactor * 0.50f;
			
			colorTemplate[3][0] = flashRedFactor * 0.10f;
			colorTemplate[3][1] = flashGreenFactor * 0.10f;
			colorTemplate[3][2] = flashBlueFactor * 0.10f;
			colorTemplate[3][3] = flashAlphaFactor * 0.10f;
			
			colorTemplate[4][0] = flashRedFactor * 0.35f;
			colorTemplate[4][1] = flashGreenFactor * 0.35f;
			colorTemplate[4][2] = flashBlueFactor * 0.35f;
			colorTemplate[4][3] = flashAlphaFactor * 0.35f;

			// sT is the intensity generateSparks set this frame, or its halved carry-over when the
			// sparker was below 25.
			float sT = sparksFlashIntensity;

			// render
			int pi = 0; 
			_points[pi++] = vertexTemplate[0][0];
			_points[pi++] = vertexTemplate[0][1];

			_points[pi++] = vertexTemplate[1][0];
			_points[pi++] = vertexTemplate[1][1];

			_points[pi++] = vertexTemplate[4][0];
			_points[pi++] = vertexTemplate[4][1];

			_points[pi++] = vertexTemplate[0][0];
			_points[pi++] = vertexTemplate[0][1];

			_points[pi++] = vertexTemplate[4][0];
			_points[pi++] = vertexTemplate[4][1];
			
			_points[pi++] = vertexTemplate[2][0];
			_points[pi++] = vertexTemplate[2][1];

			_points[pi++] = vertexTemplate[2][0];
			_points[pi++] = vertexTemplate[2][1];
			
			_points[pi++] = vertexTemplate[4][0];
			_points[pi++] = vertexTemplate[4][1];

			_points[pi++] = vertexTemplate[3][0];
			_points[pi++] = vertexTemplate[3][1];
			
			int ci = 0;
			_cords[ci++] = texCoordTemplate[0][0];
			_cords[ci++] = texCoordTemplate[0][1];

			_cords[ci++] = texCoordTemplate[1][0];
			_cords[ci++] = texCoordTemplate[1][1];

			_cords[ci++] = texCoordTemplate[4][0];
			_cords[ci++] = texCoordTemplate[4][1];

			_cords[ci++] = texCoordTemplate[0][0];
			_cords[ci++] = texCoordTemplate[0][1];

			_cords[ci++] = texCoordTemplate[4][0];
			_cords[ci++] = texCoordTemplate[4][1];
			
			_cords[ci++] = texCoordTemplate[2][0];
			_cords[ci++] = texCoordTemplate[2][1];

			_cords[ci++] = texCoordTemplate[2][0];
			_cords[ci++] = texCoordTemplate[2][1];

			_cords[ci++] = texCoordTemplate[4][0];
			_cords[ci++] = texCoordTemplate[4][1];

			_cords[ci++] = texCoordTemplate[3][0];
			_cords[ci++] = texCoordTemplate[3][1];
			
			ci = 0;
			_colors[ci++] = colorTemplate[0][0] * sT;
			_colors[ci++] = colorTemplate[0][1] * sT;
			_colors[ci++] = colorTemplate[0][2] * sT;
			_colors[ci++] = colorTemplate[0][3] * sT;

			_colors[ci++] = colorTemplate[1][0] * sT;
			_colors[ci++] = colorTemplate[1][1] * sT;
			_colors[ci++] = colorTemplate[1][2] * sT;
			_colors[ci++] = colorTemplate[1][3] * sT;

			_colors[ci++] = colorTemplate[4][0] * sT;
			_colors[ci++] = colorTemplate[4][1] * sT;
			_colors[ci++] = colorTemplate[4][2] * sT;
			_colors[ci++] = colorTemplate[4][3] * sT;

			_colors[ci++] = colorTemplate[0][0] * sT;
			_colors[ci++] = colorTemplate[0][1] * sT;
			_colors[ci++] = colorTemplate[0][2] * sT;
			_colors[ci++] = colorTemplate[0][3] * sT;

			_colors[ci++] = colorTemplate[4][0] * sT;
			_colors[ci++] = colorTemplate[4][1] * sT;
			_colors[ci++] = colorTemplate[4][2] * sT;
			_colors[ci++] = colorTemplate[4][3] * sT;

			_colors[ci++] = colorTemplate[2][0] * sT;
			_colors[ci++] = colorTemplate[2][1] * sT;
			_colors[ci++] = colorTemplate[2][2] * sT;
			_colors[ci++] = colorTemplate[2][3] * sT;

			_colors[ci++] = colorTemplate[2][0] * sT;
			_colors[ci++] = colorTemplate[2][1] * sT;
			_colors[ci++] = colorTemplate[2][2] * sT;
			_colors[ci++] = colorTemplate[2][3] * sT;

			_colors[ci++] = colorTemplate[4][0] * sT;
			_colors[ci++] = colorTemplate[4][1] * sT;
			_colors[ci++] = colorTemplate[4][2] * sT;
			_colors[ci++] = colorTemplate[4][3] * sT;

			_colors[ci++] = colorTemplate[3][0] * sT;
			_colors[ci++] = colorTemplate[3][1] * sT;
			_colors[ci++] = colorTemplate[3][2] * sT;
			_colors[ci++] = colorTemplate[3][3] * sT;
			
			gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glEnableClientState( GL10.GL_COLOR_ARRAY );

			// Each array reaches GL through Texture2D.directBuffer; the three client states are
			// disabled again after the draw, so drawing that enables only some arrays does not
			// pick up these.
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Texture2D.directBuffer(_points) );
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Texture2D.directBuffer(_cords) );
			gl.glColorPointer(4,GL10.GL_FLOAT,0, Texture2D.directBuffer(_colors));
			
			// Nine vertices make the three triangles, matching 18 position values, 18 texture
			// values and 36 color values.
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);

			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
        }
	}

	// use to generate sparks individually:
    private static final int FIRST_SPARK_INDEX = 0;
    /**
     * The foreground range ends here; the background range 37 to 58 covers the later emitters'
     * indices 41 to 57.
     */
    private static final int LAST_SPARK_INDEX = 36;
    
    private static final int BACKGROUND_SPARKS_LIST_TOP_INDEX = 37;
    private static final int BACKGROUND_SPARKS_LIST_BOTTOM_INDEX = 58;
    private static final int SPARKS_LIST_TOP_INDEX = FIRST_SPARK_INDEX;
    private static final int SPARKS_LIST_BOTTOM_INDEX = LAST_SPARK_INDEX;


	/**
	 * Halved on every generateSparks call and refilled from sparker speed; it also scales the
	 * flash colors.
	 */
	private float sparksFlashIntensity;
	private int sparksActiveFrameCount;


	/**
	 * One-shot whip flags set through the public setters and consumed by drawFrame through the
	 * getters below.
	 */
	private boolean whippedOpen = false;
	private boolean whippedClose = false;

	/**
	 * Returns the flag, then clears both flags in finally, so any read consumes a pending whip of
	 * either kind.
	 */
	public boolean isWhippedClose() {
		try {
			return whippedClose;
		} finally {
			whippedOpen = false;
			whippedClose = false;
		}
	}

	/**
	 * Setting one direction cancels the other, so only the latest whip is pending.
	 */
	public void setWhippedClose() {
		whippedClose = true;
		whippedOpen = false;
	}

	public boolean isWhippedOpen() {
		try {
			return whippedOpen;
		} finally {
			whippedOpen = false;
			whippedClose = false;
		}
	}

	public void setWhippedOpen() {
		whippedOpen = true;
		whippedClose = false;
	}

	/**
	 * Milliseconds since the previous model step, shared by all of drawFrame's physics.
	 */
	private long dTime = 0;
	
	/**
	 * Null until the first classified move; touchesEnded then matches no mode and runs no end
	 * handler.
	 */
	private TouchMode touchMode;

    /**
     * Last wind input, negated when sent to the flame; drawFrame zeroes these on reset.
     */
    private float sensorVelX = 0.0f;
    private float sensorVelY = 0.0f;
    private float sensorVelZ = 0.0f;
    
    private float[] accelXArray = null;
    private float[] accelYArray = null;
    
    // Values used to filter through sensor's acceleration values.  
    // For now, we're just going to filter the x and y values.
    private int maxNumFilterAccelValues = 5;
    /**
     * numFilterAccelValues counts filled slots up to the ring size; accelValueIndex is where the
     * next sample goes, one past the newest.
     */
    private int numFilterAccelValues = 0;
    private int accelValueIndex = 0;
    private float filteredAccelX = 0.0f;
    private float filteredAccelY = 0.0f;
     
	/**
	 * Writes at the current slot, wraps after slot 4 and stops counting at five, so a sixth sample
	 * overwrites the oldest.
	 */
	public void addFilteredAccelValueXY(float _x, float _y) {
        accelXArray[accelValueIndex] = _x;
        accelYArray[accelValueIndex] = _y;
        
        accelValueIndex++;
        
        if (accelValueIndex >= maxNumFilterAccelValues) {
        	accelValueIndex = 0;
        }
        
        if (numFilterAccelValues < maxNumFilterAccelValues) {
        	numFilterAccelValues++;
        }
	}
	
	/**
	 * Leaves the filter empty; computeFilteredAccelXY needs at least one sample afterwards, since
	 * with none its weight total is 0 and both results become NaN.
	 */
	public void clearFilteredAccelValuesXY() {
		for (int i = 0; i < maxNumFilterAccelValues; i++) {
			accelXArray[i] = 0;
			accelYArray[i] = 0;
		}
		
		accelValueIndex = 0;
		numFilterAccelValues = 0;
	}
	
	/**
	 * Weights run 1, 0.5, 0.25 and so on from the newest back, then the totals are divided by
	 * their sum. For example, newest 4 and one older 1 give (4 + 0.5) / 1.5 = 3.
	 */
	public void computeFilteredAccelXY() {
		float totalX = 0;
		float totalY = 0;
		float k = 1.0f;
		float factor = 0;

		int index = accelValueIndex;
		
		// newest values weigh most, each older one half as much
		for (int i = 0; i < numFilterAccelValues; i++) {
			index--;
			if (index < 0) {
				index = maxNumFilterAccelValues - 1;
			}
			
			totalX += accelXArray[index] * k;
			totalY += accelYArray[index] * k;
			
			factor += k;
			k *= 0.5f;
		}
		
		filteredAccelX = totalX / factor;
		filteredAccelY = totalY / factor;
	}

	/**
	 * Passes the orientation to the flame's buoyancy direction without filtering.
	 */
	public void setSensorOrientation(float ax, float ay, float az) {
		geomFlame2D.setBuoyancyDir(ax, ay, az);
	}
	
	/**
	 * x and y go through the filter while z is used raw; the wind is the negated result.
	 */
	public void setSensorAcceleration(float _x, float _y, float _z) {
		addFilteredAccelValueXY(_x, _y);
		computeFilteredAccelXY();
		
		sensorVelX = filteredAccelX;
		sensorVelY = filteredAccelY;
		sensorVelZ = _z;
		
		geomFlame2D.setWindForce(-sensorVelX, -sensorVelY, -sensorVelZ);
	}
	
	/**
	 * Compares by identity, so passing the same object does nothing; textures are rebuilt on the
	 * next drawFrame, and the new lighter's state is used as it stands.
	 */
	public void setCurrentLighter(Lighter currentLighter) {
		if (this.currentLighter != currentLighter) {
			this.currentLighter = currentLighter;
			reloadTextures = true;
		}
	}

	public Lighter getCurrentLighter() {
		return this.currentLighter;
	}

}
