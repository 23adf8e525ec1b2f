/*
 * Exercises AudioRecManager directly under Robolectric: the idle and recording spells that
 * repeated sampleAudio calls step through, restarting after a release, and how
 * getFilteredAmplitude weighs its sample ring. Package fields and the private mRecorder are
 * reached directly or by reflection to set up and read state.
 */
package com.lanvenix.ilightr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecManagerTest {

    @Test
    public void recordsThenStopsAndSamplesOnItsInterval() {
        AudioRecManager audio = new AudioRecManager();
        // The same interval and step are used throughout, so only the call count decides when
        // recording starts and stops.
        for (int i = 0; i < 6; i++) {
            audio.sampleAudio(500, 100);
        }
        assertFalse(audio.mIsRecordingActive);
        audio.sampleAudio(500, 100);
        assertTrue(audio.mIsRecordingActive);
        assertEquals(0, audio.getFilteredAmplitude());

        // the counter restarts at 100, so the sixth call from here passes 500
        for (int i = 0; i < 5; i++) {
            audio.sampleAudio(500, 100);
        }
        assertTrue(audio.mIsRecordingActive);
        audio.sampleAudio(500, 100);
        assertFalse(audio.mIsRecordingActive);
        // One finished recording leaves one sample, in slot 0, with the ring index moved on to 1.
        assertEquals(1, audio.mNumAudioSamples);
        assertEquals(1, audio.mAudioSampleIndex);

        // released while recording, the next start records again on a new recorder
        audio.startAudioRecording();
        audio.releaseAudioRecording();
        audio.startAudioRecording();
        // A fresh recorder, so the earlier release does not leave it unusable.
        MediaRecorder recorder = ReflectionHelpers.getField(audio, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    @Test
    public void filterWeighsNewestFirstAcrossTheRingsWrap() {
        AudioRecManager audio = new AudioRecManager();
        audio.startAudioRecording();
        // With the write index at 1, the newest sample sits in slot 0 and the one before it lies
        // across the wrap at slot 9.
        audio.mAudioSamples[9] = 200;
        audio.mAudioSamples[0] = 100;
        audio.mAudioSampleIndex = 1;
        audio.mNumAudioSamples = 2;
        // 142 lies nearer 100 than 200, so the newer sample weighs more.
        assertEquals(142, audio.getFilteredAmplitude());

        audio.clearAudioSamples();
        // Cleared samples filter to 0, as in the freshly started case above.
        assertEquals(0, audio.getFilteredAmplitude());
    }
}
