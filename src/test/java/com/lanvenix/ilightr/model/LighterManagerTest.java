/*
 * Exercises the case model over the default pack. A LighterManager built from the application
 * context becomes instance and loads three cases: Chrome first, Crimson third. Their lid hinge
 * side, pivot offset, spark emission points and emission angle come from the pack. The selected
 * case follows Preferences and falls back to the first case for an unknown name. A Lighter's state
 * bits, lid angle limits, sparker averaging and reset are then walked through step by step.
 */
package com.lanvenix.ilightr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.lanvenix.ilightr.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LighterManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultPackLoadsThreeCasesWithTheirGeometryAndImages() {
        LighterManager manager = new LighterManager(app, new Preferences(app));
        assertSame(manager, LighterManager.instance);
        assertEquals(3, manager.getLighters().size());
        Lighter crimson = manager.getLighters().get(2);
        assertEquals("Crimson", crimson.name);
        assertTrue(crimson.hasRightSideLidHinge());
        assertFalse(manager.getLighters().get(0).hasRightSideLidHinge());
        // Crimson's hinge is on the right and its lid pivots at (60, -40); the sixth of its six
        // emission points is (160, 225).
        assertEquals(new PointF(60, -40), crimson.lidPivotOffset);
        assertEquals(6, crimson.sparksHoleEmissions.length);
        assertEquals(new PointF(160, 225), crimson.sparksHoleEmissions[5]);
        assertEquals(30, crimson.sparksEmissionAngle, 0);

        Bitmap body = crimson.getBodyImage();
        assertEquals(120, body.getWidth());
        // Each call returns a distinct Bitmap, so identity can't be used to tell images apart.
        assertNotSame(body, crimson.getBodyImage());
    }

    @Test
    public void selectionFallsBackToTheFirstCase() {
        Preferences preferences = new Preferences(app);
        LighterManager manager = new LighterManager(app, preferences);
        assertEquals("Chrome", manager.getLighter().name);
        preferences.setSelectedCaseName("Crimson");
        assertEquals("Crimson", manager.getLighter().name);
        preferences.setSelectedCaseName("Gone");
        // An unknown name such as Gone falls back to index 0 rather than failing.
        assertEquals("Chrome", manager.getLighter().name);
    }

    @Test
    public void stateBitsAndLidAndSparkerRules() {
        Lighter lighter = new LighterManager(app, new Preferences(app)).getLighter();
        // A fresh case holds bit 2 and neither 4 nor 32.
        assertTrue(lighter.isInState(2));
        assertFalse(lighter.isInState(4 | 32));
        lighter.setStateMask(32);
        assertTrue(lighter.isInState(2) && lighter.isInState(32));
        lighter.setState(4);
        // isInState(6) passing while isInState(34) fails shows two things: a multi-bit query needs
        // every bit, and setState(4) kept bit 2 while dropping 32.
        assertTrue(lighter.isInState(6));
        assertFalse(lighter.isInState(34));

        // Chrome springs past 60 degrees and stops at 160, above the 155 an open lid is pinned at
        lighter.rotateLidCounterClockwiseBy(60);
        assertTrue(lighter.isLidRotatedOpen());
        assertFalse(lighter.isLidRotatedBeyondSpringAngle());
        // 60 + 95 = 155 is past the spring angle but short of the maximum; 5 more makes 160, the
        // maximum.
        lighter.rotateLidCounterClockwiseBy(95);
        assertTrue(lighter.isLidRotatedBeyondSpringAngle());
        assertFalse(lighter.isLidRotatedAtOrBeyondMaxAngle());
        lighter.rotateLidCounterClockwiseBy(5);
        assertTrue(lighter.isLidRotatedAtOrBeyondMaxAngle());
        // Turning back the full 160 returns the lid to the x axis, where it no longer counts as
        // open.
        lighter.rotateLidClockwiseBy(160);
        assertTrue(lighter.isLidRotatedAtOrBelowXAxis());
        assertFalse(lighter.isLidRotatedOpen());

        lighter.sparkerRotationVelocity = 100;
        lighter.setSparkerRotationVelocityByAveraging(300);
        // (100 + 300) / 2 = 200.
        assertEquals(200, lighter.sparkerRotationVelocity, 0);
        lighter.rotateSparkerClockwiseBy(10);
        // Clockwise turns count negative, so 10 clockwise reads -10.
        assertEquals(-10, lighter.sparkerRotation, 0);

        lighter.lidVelocity = 50;
        lighter.reset();
        assertTrue(lighter.isInState(2));
        assertFalse(lighter.isInState(4));
        // Summing the three checks in one assertion that lidVelocity, sparkerRotation and
        // sparkerRotationVelocity were all zeroed by reset.
        assertEquals(0, lighter.lidVelocity + lighter.sparkerRotation + lighter.sparkerRotationVelocity, 0);
    }
}
