/*
 * Covers the flame from the whole app down to its parts. Through the harness, a flame is lit by
 * opening the lid and striking, then bent by accelerometer wind, by tilt and by a held finger. It
 * is put out by a swipe that returns the case to state 2, and it still burns after the activity is
 * paused, resumed and given a new surface. Below that, the spine simulator, the flame geometry and
 * the Hermite curve are driven directly and checked through their point arrays. Flame positions
 * are read from the vertices of the last recorded Flame draw.
 */
package com.lanvenix.ilightr.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.lanvenix.ilightr.AppHarness;
import com.lanvenix.ilightr.model.LighterManager;
import com.lanvenix.ilightr.opengl.LighterRenderer.Texture;
import com.lanvenix.ilightr.stubs.RecordingGL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlameTest {

    /** the flame's tip relative to the wick, x and y, as last drawn */
    private static float[] tip(AppHarness phone) {
        // Only the most recent Flame draw counts; it holds three floats per vertex, and the x and
        // y of the final vertex are taken as the tip.
        List<RecordingGL10.Draw> flames = phone.draws(Texture.Flame);
        float[] vertices = flames.get(flames.size() - 1).vertices;
        return new float[] {vertices[vertices.length - 3], vertices[vertices.length - 2]};
    }

    /** Opens the first case's lid and strikes until the flame burns. */
    private static AppHarness lightTheFlame() {
        AppHarness.prefs().edit().putBoolean("pref_show_title_video", false).commit();
        AppHarness phone = new AppHarness();
        phone.launch();
        phone.frame();
        phone.openLid();
        phone.strike();
        // Fifteen frames after the strike are what every caller waits before checking the flame.
        phone.frames(15);
        return phone;
    }

    @Test
    public void aLitFlameBendsWithWindAndTiltIsPushedByAFingerAndGoesOutWithTheLid() {
        AppHarness phone = lightTheFlame();
        // Upright and still, the tip sits within 3 of straight above the wick and more than 100
        // above it.
        assertEquals(0, tip(phone)[0], 3);
        assertTrue(tip(phone)[1] > 100);

        // the phone moving left blows the flame to the right
        for (int i = 0; i < 20; i++) {
            phone.renderer.setSensorAcceleration(-10, 0, 0);
            phone.frame();
        }
        // Twenty frames of -10 along x move the tip more than 20 to the right.
        assertTrue(tip(phone)[0] > 20);

        // still, then tilted: the flame turns away from the tilt
        for (int i = 0; i < 20; i++) {
            phone.renderer.setSensorAcceleration(0, 0, 0);
            // 0.5 and -0.866 are the sine and cosine of 30 degrees, so gravity is turned 30
            // degrees from the upright (0, -1, 0) used below.
            phone.renderer.setSensorOrientation(0.5f, -0.866f, 0);
            phone.frame();
        }
        assertTrue(tip(phone)[0] < -20);

        // upright again, a finger right of the flame pushes it left
        phone.renderer.setSensorOrientation(0, -1, 0);
        phone.frames(20);
        // A finger held at x 190, right of the wick, must move the tip more than 10 to the left
        // within twenty frames.
        phone.touch(MotionEvent.ACTION_DOWN, 190, 200);
        phone.frames(20);
        assertTrue(tip(phone)[0] < -10);
        phone.touch(MotionEvent.ACTION_UP, 190, 200);

        // The swipe runs rightwards along y 300 from x 100 to 190 in four points, and framesUntil
        // is given state bit 2. Clearing the recorder afterwards lets the three following frames
        // prove no Flame is drawn.
        phone.swipe(100, 300, 130, 300, 160, 300, 190, 300);
        phone.framesUntil(2);
        phone.gl.clear();
        phone.frames(3);
        assertTrue(phone.draws(Texture.Flame).isEmpty());
    }

    @Test
    public void aBurningFlameBurnsAgainAfterTheAppIsLeftAndComesBack() {
        AppHarness phone = lightTheFlame();
        // State bit 128 is what lightTheFlame leaves the case in; the test checks it is still
        // honoured after the lifecycle.
        assertTrue(phone.lighter().isInState(128));

        // left and back: the GL thread creates the surface again
        phone.controller.pause().stop().restart().start().resume();
        phone.createSurface();
        phone.gl.clear();
        for (int i = 0; i < 40; i++) {
            phone.renderer.setSensorOrientation(0.5f, -0.866f, 0);
            phone.frame();
        }
        // A Flame draw in every one of the 40 frames, with the tip still turned left by the tilt,
        // shows the flame kept burning through the restart.
        assertEquals(40, phone.draws(Texture.Flame).size());
        assertTrue(tip(phone)[0] < -20);
    }

    @Test
    public void aCaseSetOnTheRendererLightsWithItsOwnFlameTexture() {
        AppHarness.prefs().edit().putBoolean("pref_show_title_video", false).commit();
        AppHarness phone = new AppHarness();
        phone.launch();
        // Switching to the second case through the renderer before lighting checks that a case
        // other than the first also gets a drawn flame.
        phone.renderer.setCurrentLighter(LighterManager.instance.getLighters().get(1));
        phone.frame();
        phone.openLid();
        phone.strike();
        phone.frames(15);
        assertTrue(phone.lighter().isInState(128));
        assertFalse(phone.draws(Texture.Flame).isEmpty());
    }

    @Test
    public void spineRestsStraightBendsUnderAForceKeepsItsLengthAndHoldsWhilePaused() {
        FlameSpineSimulator2D spine = new FlameSpineSimulator2D();
        // Five points of three floats each, so indices 12 and 13 are the last point's x and y; at
        // rest that point sits at (0, 120).
        spine.init(5, 40, 120, 0, 2);
        assertEquals(0, spine.mSpinePoints[12], 0);
        assertEquals(120, spine.mSpinePoints[13], 1e-3);

        spine.setForce(500, 0);
        spine.pause();
        // While paused, update leaves the spine where it was, even under a force of 500 along x.
        spine.update();
        assertEquals(0, spine.mSpinePoints[12], 0);
        spine.proceed();
        for (int i = 0; i < 30; i++) {
            spine.update();
        }
        assertTrue(spine.mSpinePoints[12] > 30);
        // The first point stays at the origin however far the rest bends.
        assertEquals(0, spine.mSpinePoints[0] + spine.mSpinePoints[1], 0);
        for (int i = 1; i < 5; i++) {
            float dx = spine.mSpinePoints[i * 3] - spine.mSpinePoints[(i - 1) * 3];
            float dy = spine.mSpinePoints[i * 3 + 1] - spine.mSpinePoints[(i - 1) * 3 + 1];
            // Each of the four segments keeps length 30, a quarter of the 120 the spine spans at
            // rest.
            assertEquals(30, Math.sqrt(dx * dx + dy * dy), 1e-3);
        }
        spine.reset();
        assertEquals(0, spine.mSpinePoints[12], 0);
    }

    @Test
    public void flameIgnitesOnceGrowsToFullSizeAndResets() {
        RecordingGL10 gl = new RecordingGL10();
        GeomFlame2D flame = new GeomFlame2D();
        flame.initFlameState();
        flame.renderFlame(gl.gl);
        // Freshly initialised and not yet activated, renderFlame issues no draw.
        assertTrue(gl.draws.isEmpty());

        flame.activateFlame();
        // Calling activateFlame again on every one of twelve updates still leaves mSize at exactly
        // 1, full size.
        for (int i = 0; i < 12; i++) {
            flame.updateFlame();
            flame.activateFlame();
        }
        assertEquals(1, flame.mSize, 0);
        flame.renderFlame(gl.gl);
        assertEquals(1, gl.draws.size());
        // Drawing the flame also sets a perspective frustum.
        assertTrue(gl.calls.contains("glFrustumf"));

        flame.pauseFlame();
        flame.setWindForce(50, 0, 0);
        flame.updateFlame();
        // Index 21 is the x of the eighth spine point (7 × 3). A paused flame ignores the wind,
        // but the wind set while paused acts once initFlameState has run.
        assertEquals(0, flame.mSpineSimulator.mSpinePoints[21], 0);
        flame.initFlameState();
        flame.updateFlame();
        assertTrue(flame.mSpineSimulator.mSpinePoints[21] > 0);

        flame.resetFlame();
        // resetFlame both unlights the flame and straightens its spine.
        assertFalse(flame.mIsLit);
        assertEquals(0, flame.mSpineSimulator.mSpinePoints[21], 0);
    }

    @Test
    public void hermiteCurveRunsFromTheSpinesFirstToItsLastPoint() {
        HermiteCubicInterpolator2D curve = new HermiteCubicInterpolator2D();
        curve.init(4);
        // Three spine points of three floats each; evaluate(0) gives (0, 0) and evaluate(1) gives
        // (30, 30).
        curve.updateControlPointsFromSpine3D(new float[] {0, 0, 0, 10, 20, 0, 30, 30, 0}, 3, 0, 1);
        float[] position = new float[2];
        curve.evaluate(0, position);
        assertEquals(0, position[0] + position[1], 0);
        curve.evaluate(1, position);
        assertEquals(30, position[0], 1e-4);
        assertEquals(30, position[1], 1e-4);

        // the end tangent leads into the end, so a straight spine's curve stops short of passing it
        curve.updateControlPointsFromSpine3D(new float[] {0, 0, 0, 0, 5, 0, 0, 10, 0}, 3, 0, 1);
        // At 0.9 along, the curve over a vertical spine ending at y 10 is still below 10.
        curve.evaluate(0.9f, position);
        assertTrue(position[1] < 10);
    }
}
