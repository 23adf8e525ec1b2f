/*
 * Checks the main launch path. With the title video off, the chosen case comes up in state 2 on a
 * GLSurfaceView as the content view, in portrait. With no preferences written, a VideoActivity is
 * started first. VideoActivity itself copies the raw title clip to /sdcard/ilightr, points its
 * VideoView at the copy, starts playback once prepared and finishes on completion. Preferences are
 * written before launch so the launch sees them.
 */
package com.lanvenix.ilightr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.example.android.apis.graphics.GLSurfaceView;
import com.lanvenix.ilightr.opengl.LighterRenderer.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchDrawsTheSelectedCaseClosedFullscreenPortrait() {
        AppHarness.prefs().edit().putBoolean("pref_show_title_video", false)
                .putString("pref_case_selection", "Brass").commit();
        AppHarness phone = new AppHarness();
        iLightrActivity activity = phone.launch();

        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("Brass", phone.lighter().name);
        phone.frames(3);
        // After three frames the case must be in state 2, with body and lid drawn but no sparker.
        assertTrue(phone.lighter().isInState(2));
        assertFalse(phone.draws(Texture.LighterBody).isEmpty());
        assertFalse(phone.draws(Texture.LighterLid).isEmpty());
        assertTrue(phone.draws(Texture.Sparker).isEmpty());
        // Null confirms that pref_show_title_video false kept the title video from starting.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void titleVideoIsStartedFirstWhileShowTitleVideoIsOn() {
        // No preference is written here, so this relies on the title video being on by default, as
        // SettingsActivityTest also checks.
        iLightrActivity activity = new AppHarness().launch();
        assertEquals(VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleVideoIsCopiedPlayedOnceAndFinishes() {
        File file = new File("/sdcard/ilightr/title.mp4");
        // Deleting first makes the length check below depend on the copy made in this run.
        file.delete();
        // The harness is constructed but not kept; only the VideoActivity is driven.
        new AppHarness();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();

        // The copy must be byte for byte as long as the raw resource it came from.
        assertEquals(RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.title).getLength(),
                file.length());
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.surface));
        assertEquals(Uri.fromFile(file).toString(), view.getVideoURIString());

        // The shadow VideoView's listeners are invoked by hand, with a player made from the same
        // raw clip.
        MediaPlayer player = MediaPlayer.create(video, R.raw.title);
        view.getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertFalse(video.isFinishing());
        view.getOnCompletionListener().onCompletion(player);
        assertTrue(video.isFinishing());
    }
}
