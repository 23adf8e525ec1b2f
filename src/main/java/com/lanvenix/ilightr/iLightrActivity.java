package com.lanvenix.ilightr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.example.android.apis.graphics.GLSurfaceView;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.opengl.LighterRenderer;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.prefs.SelectCaseActivity;
import com.lanvenix.ilightr.prefs.SettingsActivity;

/**
 * Main screen: a fullscreen portrait GL lighter, driven by touch events and the accelerometer.
 */
public class iLightrActivity extends Activity implements SensorListener 
{
	public static final String TAG = "iLightr";
	
    private static final int MENU_ITEM_CASES = Menu.NONE + 1;
    private static final int MENU_ITEM_SETTINGS = Menu.NONE + 2;
    private static final int MENU_ITEM_EXIT = Menu.NONE + 3;
	
	
	public static iLightrActivity instance;

	private GLSurfaceView glSurfaceView;
	private LighterRenderer lighterRenderer;
	private LighterManager lighterManager;
	
	//Variables for Lighter whippring :-)
	private float prevAccX1 =0.0f; private float prevAccX2 =0.0f; private float prevAccX3 = 0.0f;
	/**
	 * prevAccX1..prevAccX3 hold the last three X accelerations, with prevAccX1 the newest.
	 * lastEvent is the time of the last whip, in milliseconds.
	 */
	private long lastEvent = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate, so it is already assigned during that call.
		instance = this;
		
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Force orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Set up accelerometer
		setupAccelerometer();
		
		// Initialize preferences and lighter
		Preferences preferences = new Preferences(this);
		// Must exist before setGLSurfaceView, which reads its lighter.
		lighterManager = new LighterManager(this, preferences);
		
		// Show title / intro video if required
		if (preferences.showTitleMovie())
			startActivity(new Intent(this, VideoActivity.class));
		
		// Set up GLSurfaceview
		setGLSurfaceView();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		setupAccelerometer();
		
		if (glSurfaceView != null)
			glSurfaceView.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		
		if (glSurfaceView != null)
			glSurfaceView.onPause();
		
		if (lighterRenderer != null)
			lighterRenderer.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        menu.add(Menu.NONE, MENU_ITEM_CASES, Menu.NONE, R.string.cases).setIcon(R.drawable.menu_cases);
        menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, R.string.menuitem_settings).setIcon(R.drawable.menu_settings);
        
        return true;
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
        boolean handled;

        switch (item.getItemId()) 
        {
            case MENU_ITEM_CASES: selectCase(); handled = true; break;
            case MENU_ITEM_SETTINGS: settings(); handled = true; break;
            case MENU_ITEM_EXIT: finish(); handled = true; break;
            
            default: handled = super.onMenuItemSelected(featureId, item); break;
        }

        return handled;
    }
	
	private void selectCase() 
	{
        Intent intent = new Intent(this, SelectCaseActivity.class);
        startActivityForResult(intent, 1);
    }

    private void settings() 
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        switch (requestCode) 
        {
            // Only a case selection rebuilds the view with the current lighter. The settings
            // result (code 0) is ignored.
            case 1: setGLSurfaceView(); break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    private void setGLSurfaceView() 
    {
        // Each call replaces the content view with a new view and a new renderer.
        glSurfaceView = new GLSurfaceView(this);
        setContentView(glSurfaceView);
        lighterRenderer = new LighterRenderer(this, lighterManager.getLighter());

        glSurfaceView.setRenderer(lighterRenderer);
    }
    
    public boolean onTouchEvent(final MotionEvent event) 
    {
    	boolean handled = false;
    	
    	
        // The 40 ms sleep runs on the UI thread and limits touch handling to about 25 events per
        // second. Events are consumed only while a renderer exists.
        if (lighterRenderer != null) 
        {
            switch (event.getAction()) 
            {
	            case MotionEvent.ACTION_DOWN: lighterRenderer.touchesBegan(event.getX(), event.getY()); break;
	            case MotionEvent.ACTION_MOVE: lighterRenderer.touchesMoved(event.getX(), event.getY()); break;
	            case MotionEvent.ACTION_UP: lighterRenderer.touchesEnded(event.getX(), event.getY()); break;
            }
            
            // Sleep
            try { Thread.sleep(40); } catch (InterruptedException e) { }

            handled = true;
        }

        return handled;
    }
    
    public void setupAccelerometer()
    {
		SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		// register callback on TYPE_ACCELEROMETER events
		sm.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

	@Override
	public void onSensorChanged(int sensor, float[] values) 
	{
		// The sensor argument is a bit mask, so the accelerometer bit is tested.
		if ((sensor & SensorManager.SENSOR_ACCELEROMETER) == SensorManager.SENSOR_ACCELEROMETER && lighterRenderer != null)
		{
			float fSensorAccX = values[0];
			float fSensorAccY = values[1];
			float fSensorAccZ = values[2];
			
			// A whip needs three readings (prevAccX3 nonzero) and more than 1000 ms since the last
			// whip.
			// An X change above 4.0 between consecutive readings counts as a whip. Both tests use
			// the same difference, so the lighter state alone picks open (2) or close (32).
			long now = System.currentTimeMillis();
			// This is a cheap way to whip the lighter lid open
			//if your current state and the state you are in is open/close and not animating
			//between those two states and the time diference between consecutive whips is greater than 1000 ms
			if (prevAccX3!=0.0f && (now-lastEvent) >1000 )
			{
				//Whip lid open if whip quick (here set as abs(prevAccX1-fSensorAccX)>4.0f) && lighter is in state 2
				if (Math.abs(prevAccX1-fSensorAccX)>4.0f  && lighterRenderer.getCurrentLighter().isInState(2))
				{ 
					lighterRenderer.setWhippedOpen(); lastEvent = now;
				}
				//Whip lid close if whip quick (here set as abs(fSensorAccX-prevAccX1)>4.0f) && lighter is in state 32
				else if (Math.abs(fSensorAccX-prevAccX1)>4.0f  && lighterRenderer.getCurrentLighter().isInState(32))
				{ 
					lighterRenderer.setWhippedClose(); lastEvent = now;
				}
			}
			// History is shifted after the check, so the check compares against the previous
			// reading.
			prevAccX3=prevAccX2;
			prevAccX2=prevAccX1;
			prevAccX1=fSensorAccX;
			
			
			// Transform y and z so that -z points away from gravity
			//
			float fNewY = (fSensorAccZ < -SensorManager.STANDARD_GRAVITY/2f) || (fSensorAccY < 0)
						 ? (float)Math.sqrt(fSensorAccY * fSensorAccY + fSensorAccZ * fSensorAccZ)
						 : -(float)Math.sqrt(fSensorAccY * fSensorAccY + fSensorAccZ * fSensorAccZ);
			
			// Invert x so that -x points to the right (looking at screen)
			fSensorAccX = -fSensorAccX;
			
			// Normalize the two vector components
			float fMagnitude = (float)Math.sqrt(fSensorAccX * fSensorAccX + fNewY * fNewY);
			
			// Guards the division when both components are 0. Upright and still (y = 9.81, x = z =
			// 0) normalizes to about (0, -1).
			if (fMagnitude > 0.0f)
			{
				fMagnitude = 1.0f / fMagnitude;
				
				fSensorAccX *= fMagnitude;
				fNewY *= fMagnitude;
			}
			
			lighterRenderer.setSensorOrientation(fSensorAccX, fNewY, 0.0f);
			
			// Now calculate the acceleration of the lighter due to the movement of the phone
			
			fSensorAccX = -values[0] - SensorManager.STANDARD_GRAVITY * fSensorAccX;
			// Removes the gravity share predicted from tilt and scales by |y|. With raw x = -4.9
			// and y = 8.5, the normalized x is 0.4995, and 4.9 - 9.807*0.4995 is about 0, so a
			// static tilt gives almost no acceleration.
			fSensorAccX *= Math.abs(fNewY);
			
			lighterRenderer.setSensorAcceleration(fSensorAccX, 0.0f, 0.0f);
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
		Log.i(TAG, "accuracyChanged: " + sensor + ", " + accuracy);
	}
}
