package com.lanvenix.ilightr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.lanvenix.ilightr.model.Lighter;
import com.lanvenix.ilightr.opengl.LighterRenderer;
import com.lanvenix.ilightr.opengl.Texture2D;
import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.stubs.RecordingGL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part for the tests and the start: the media service (each sound played is
 * recorded), the launcher, the GL thread (through RecordingGL10) and the finger.
 */
public class AppHarness {

    public final RecordingGL10 gl = new RecordingGL10();
    public final List<SoundManager.Sound> played = new ArrayList<SoundManager.Sound>();
    /** the lid's states (2, 4, 8, 16 or 32) one after another, as frames saw them */
    public final List<Integer> lidStates = new ArrayList<Integer>();
    public ActivityController<iLightrActivity> controller;
    public iLightrActivity activity;
    public LighterRenderer renderer;

    public AppHarness() {
        // MediaPlayer.create names its source by the raw resource's URI
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (SoundManager.Sound sound : SoundManager.Sound.values()) {
                if (source.equals(DataSource.toDataSource("android.resource://"
                        + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound.resId))) {
                    played.add(sound);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Preferences.PREFS_NAME, 0);
    }

    /** Starts the app as the launcher does, then creates its GL surface, 320x480. */
    public iLightrActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(iLightrActivity.class, intent).setup();
        activity = controller.get();
        createSurface();
        return activity;
    }

    public void createSurface() {
        renderer = ReflectionHelpers.getField(activity, "lighterRenderer");
        renderer.surfaceCreated(gl.gl);
        renderer.sizeChanged(gl.gl, 320, 480);
    }

    public Lighter lighter() {
        return renderer.getCurrentLighter();
    }

    public void frame() {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        renderer.drawFrame(gl.gl);
        for (int state : new int[] {2, 4, 8, 16, 32}) {
            if (lighter().isInState(state)) {
                if (lidStates.isEmpty() || lidStates.get(lidStates.size() - 1) != state) {
                    lidStates.add(state);
                }
                break;
            }
        }
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Draws frames until the lighter is in state, for 3 s at most. */
    public void framesUntil(int state) {
        for (int i = 0; i < 180 && !lighter().isInState(state); i++) {
            frame();
        }
    }

    /** A finger down at the first x,y, moved through the others, up at the last; a frame after each. */
    public void swipe(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    public void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.onTouchEvent(event);
        event.recycle();
        frame();
    }

    /** Pushes the lid up and waits until it is fully open. */
    public void openLid() {
        swipe(200, 280, 200, 240, 200, 200, 200, 160, 200, 120, 200, 80, 200, 40);
        framesUntil(32);
    }

    /** Flicks the sparker wheel of the first cases down. */
    public void strike() {
        swipe(195, 290, 195, 320, 195, 350, 195, 380);
    }

    public int texture(LighterRenderer.Texture texture) {
        Texture2D[] textures = ReflectionHelpers.getField(renderer, "textures");
        return textures[texture.ordinal()].name;
    }

    public List<RecordingGL10.Draw> draws(LighterRenderer.Texture texture) {
        List<RecordingGL10.Draw> draws = new ArrayList<RecordingGL10.Draw>();
        for (RecordingGL10.Draw draw : gl.draws) {
            if (draw.texture == texture(texture)) {
                draws.add(draw);
            }
        }
        return draws;
    }
}
