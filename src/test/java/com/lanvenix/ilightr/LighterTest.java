/*
 * Drives the whole app through AppHarness: each test launches it with the title video off, feeds
 * touches, accelerometer readings and frames, then checks the lid's sequence of states, angles,
 * what GL drew and the sounds that played. Touches are 320x480 window pixels; lid pushes start
 * near 200,280 and go up, strikes flick down at x 195, and closing swipes run sideways at y 300.
 */
package com.lanvenix.ilightr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.lanvenix.ilightr.SoundManager.Sound;
import com.lanvenix.ilightr.opengl.LighterRenderer.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The lighter's gestures on the main screen, with the first case (hinged on the left). */
@RunWith(RobolectricTestRunner.class)
public class LighterTest {

    private AppHarness phone;

    @Before
    public void launch() {
        // Set before launch, so the activity reads it as it starts.
        AppHarness.prefs().edit().putBoolean("pref_show_title_video", false).commit();
        phone = new AppHarness();
        phone.launch();
        // One frame first, so lidStates begins with the closed state 2.
        phone.frame();
    }

    @Test
    public void pushingTheLidPastItsSpringAngleSpringsItOpen() {
        phone.openLid();
        assertEquals(Arrays.asList(2, 4, 8, 32), phone.lidStates);
        // Compared with a delta of 0, so the angle must be exactly 155.
        assertEquals(155, phone.lighter().lidRotation, 0);
        assertEquals(Arrays.asList(Sound.LidOpenHalfBegin, Sound.LidOpenHalfEnd), phone.played);
    }

    @Test
    public void aShortPushFallsBackShut() {
        // A 6-pixel push only swipes the lid part open, so it falls back once the finger lifts.
        phone.swipe(200, 280, 200, 274);
        assertTrue(phone.lighter().isInState(4));
        phone.framesUntil(2);
        assertEquals(Arrays.asList(2, 4, 2), phone.lidStates);
        assertEquals(0, phone.lighter().lidRotation, 0);
        assertEquals(Arrays.asList(Sound.LidOpenHalfBegin, Sound.LidCloseHalf), phone.played);
    }

    @Test
    public void flickingTheSparkerOfAnOpenLighterSparksAndLightsTheFlame() {
        phone.openLid();
        // Cleared after opening, so the draws and sounds checked below come only from the strike.
        phone.gl.clear();
        phone.played.clear();
        phone.strike();
        assertEquals(Arrays.asList(Sound.Sparker), phone.played);
        assertTrue(phone.lighter().isInState(64));
        assertTrue(phone.lighter().isInState(128));
        assertFalse(phone.draws(Texture.Spark).isEmpty());
        // The downward flick leaves the wheel turned clockwise, a negative angle.
        assertTrue(phone.lighter().sparkerRotation < 0);
    }

    @Test
    public void swipingTowardTheHingeClosesAndResetsTheLighter() {
        phone.openLid();
        phone.strike();
        phone.played.clear();
        phone.swipe(100, 300, 130, 300, 160, 300, 190, 300);
        phone.framesUntil(2);
        // Closing from open passes through 16 before 2; only LidCloseFull is heard because the
        // list was cleared after the strike.
        assertEquals(Arrays.asList(2, 4, 8, 32, 16, 2), phone.lidStates);
        assertFalse(phone.lighter().isInState(128));
        assertEquals(0, phone.lighter().lidRotation, 0);
        // Shutting also leaves the sparker wheel at rest.
        assertEquals(0, phone.lighter().sparkerRotationVelocity, 0);
        assertEquals(Arrays.asList(Sound.LidCloseFull), phone.played);
    }

    @Test
    public void aLidThatStopsBelowTheOpenAngleStillSwipesShut() {
        // a case whose lid stops at 150 degrees, below the 155 an open lid is pinned at
        ReflectionHelpers.setField(phone.lighter(), "maxAngle", 150f);
        phone.openLid();
        phone.swipe(100, 300, 130, 300, 160, 300, 190, 300);
        phone.framesUntil(2);
        // Same sequence as a normal case: the lower maxAngle changes neither the opening nor the
        // close.
        assertEquals(Arrays.asList(2, 4, 8, 32, 16, 2), phone.lidStates);
    }

    @Test
    public void aCaseWithoutASparkerHighlightOpensAndSparks() {
        phone.lighter().sparkerHighlightImage = null;
        // Recreates the surface after the change, so the images are loaded again from the changed
        // case.
        phone.createSurface();
        phone.openLid();
        phone.strike();
        assertTrue(phone.lighter().isInState(128));
        // The sparker itself is still drawn without its highlight.
        assertFalse(phone.draws(Texture.Sparker).isEmpty());
    }

    @Test
    public void theAccelerometerIsHeardOnlyWhileTheScreenShows() {
        SensorManager sensors = (SensorManager) phone.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Launched again so the new activity finds the sensor added above.
        phone.launch();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Pausing removes the listener and resuming adds it back.
        phone.controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        phone.controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aSidewaysShakeWhipsTheLidOpenThenShut() {
        for (float x : new float[] {1, 1, 1, 6}) {
            // Three readings at x 1, then a jump to 6, with gravity on y, make one sideways jerk.
            phone.activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {x, 9.8f, 0});
        }
        phone.framesUntil(32);
        assertTrue(phone.lighter().isInState(32));
        // A whip plays LidOpenFull alone, without the part-open sounds of a swipe.
        assertEquals(Arrays.asList(Sound.LidOpenFull), phone.played);

        // a second whip counts only a second after the first; frames go on meanwhile
        long whipped = System.currentTimeMillis();
        while (System.currentTimeMillis() - whipped <= 1000) {
            phone.frame();
        }
        // A drop back to x 1 after the second has passed counts as the second whip.
        phone.activity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {1, 9.8f, 0});
        phone.framesUntil(2);
        // No 4 here: a whip springs the lid straight from 2 to 8 and shuts it through 16.
        assertEquals(Arrays.asList(2, 8, 32, 16, 2), phone.lidStates);
        assertEquals(Arrays.asList(Sound.LidOpenFull, Sound.LidCloseFull), phone.played);
    }

    @Test
    public void nothingPlaysWhileSoundEffectsAreOff() {
        // Set after launch, so the preference is read when sounds are due, not only at start.
        AppHarness.prefs().edit().putBoolean("pref_sound_effects", false).commit();
        phone.openLid();
        phone.strike();
        assertTrue(phone.lighter().isInState(128));
        assertTrue(phone.played.isEmpty());
    }

    @Test
    public void aRightHingedLidMovesAsTheMirrorOfTheLeftHingedOne() {
        phone.openLid();
        // For a left hinge, the recording GL turns the lid by +155.
        assertEquals(155, phone.gl.rotation, 0);

        // Selects another case by name before a second launch; this one's lid hinges on the right.
        AppHarness.prefs().edit().putString("pref_case_selection", "Crimson").commit();
        AppHarness crimson = new AppHarness();
        crimson.launch();
        crimson.frame();
        // pushed up a little, then back down: the lid shuts as the mirror of a left hinge's does
        crimson.touch(MotionEvent.ACTION_DOWN, 200, 280);
        crimson.touch(MotionEvent.ACTION_MOVE, 200, 270);
        // Moving back down to the start point returns the lid to closed while the finger is still
        // down.
        crimson.touch(MotionEvent.ACTION_MOVE, 200, 280);
        assertEquals(Arrays.asList(2, 4, 2), crimson.lidStates);
        crimson.touch(MotionEvent.ACTION_UP, 200, 280);
        // Cleared so the opening below is checked on its own.
        crimson.lidStates.clear();
        crimson.openLid();
        assertEquals(Arrays.asList(2, 4, 8, 32), crimson.lidStates);
        assertEquals(155, crimson.lighter().lidRotation, 0);
        // The model angle stays at +155, while GL turns the right-hinged lid the other way, -155.
        assertEquals(-155, crimson.gl.rotation, 0);
    }
}
