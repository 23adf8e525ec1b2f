/*
 * Each of the three reports covers one wall-clock second. The recorded GL calls are cleared,
 * frame() is called in a tight loop until 1000 ms have passed, and then every texture in LOADED
 * with at least one recorded draw is listed with its count. The frame total and whether the case
 * holds state bit 2 are printed with it. Before the loop it prints the launched activity, the
 * selected case's name and any activity started at launch.
 */
package com.lanvenix.ilightr;

import com.lanvenix.ilightr.opengl.LighterRenderer.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a phone's launcher would (README: "Start the app"), plays the
 * GL thread's part for three seconds and prints what was drawn. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Only these textures are looked for, in this order, when listing what a second drew.
     */
    private static final Texture[] LOADED = {Texture.LighterBody, Texture.LighterLid, Texture.Sparker,
            Texture.SparkerHighlight, Texture.Spark, Texture.Flame};

    @Test
    public void start() {
        AppHarness phone = new AppHarness();
        phone.launch();
        System.out.println("started " + phone.activity.getLocalClassName() + " showing the case "
                + phone.lighter().name);
        android.content.Intent video = org.robolectric.Shadows.shadowOf(phone.activity).getNextStartedActivity();
        // Robolectric returns null when no activity was started, which is printed as off.
        System.out.println("title video: " + (video == null ? "off" : "started " + video.getComponent().getShortClassName()));
        for (int second = 1; second <= 3; second++) {
            // Clearing here makes each second's draw counts cover that second alone.
            phone.gl.clear();
            long begin = System.currentTimeMillis();
            int frames = 0;
            while (System.currentTimeMillis() - begin < 1000) {
                phone.frame();
                frames++;
            }
            List<String> drawn = new ArrayList<String>();
            for (Texture texture : LOADED) {
                if (!phone.draws(texture).isEmpty()) {
                    drawn.add(texture + " x" + phone.draws(texture).size());
                }
            }
            System.out.println("second " + second + ": " + frames + " frames drew " + drawn + ", lid "
                    + (phone.lighter().isInState(2) ? "closed" : "open"));
        }
    }
}
