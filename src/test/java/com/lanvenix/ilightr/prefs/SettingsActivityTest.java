/*
 * Builds SettingsActivity and checks that changing its widgets changes what a separately built
 * Preferences reports. The screen holds four preferences, with case update checking last. The
 * title video starts on and turns off with its checkbox. The first sparks entry gives 100 percent
 * odds and the second 12, and clearing the sound checkbox turns sound effects off.
 */
package com.lanvenix.ilightr.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theValuesChosenInSettingsAreWhatPreferencesReturns() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preferences preferences = new Preferences(settings);
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals("pref_check_case_updates", settings.getPreferenceScreen().getPreference(3).getKey());

        CheckBoxPreference titleVideo = (CheckBoxPreference) settings.findPreference("pref_show_title_video");
        assertTrue(titleVideo.isChecked() && preferences.showTitleMovie());
        titleVideo.setChecked(false);
        assertFalse(preferences.showTitleMovie());

        ListPreference sparks = (ListPreference) settings.findPreference("pref_sparks");
        assertEquals(100, preferences.getSparkingOddsPercent());
        // Index 1 is the second entry of the sparks list, read back as 12 percent.
        sparks.setValueIndex(1);
        assertEquals(12, preferences.getSparkingOddsPercent());

        CheckBoxPreference sounds = (CheckBoxPreference) settings.findPreference("pref_sound_effects");
        sounds.setChecked(false);
        assertFalse(preferences.playSoundEffects());
    }
}
