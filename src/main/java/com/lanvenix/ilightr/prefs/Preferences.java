/*
 * Reads and writes the app's settings in one named SharedPreferences file. The most recently
 * constructed object is kept in a static field so other code can reach the settings without a
 * Context. Getters fall back to built-in defaults when a key is absent, and only the case
 * selection is written here.
 */
package com.lanvenix.ilightr.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	
	public static Preferences instance = null;
	
	public static final String PREFS_NAME = "com.lanvenix.ilightr_preferences";
	
	private static final String PREF_CASE_SELECTION = "pref_case_selection";

	public static final int SparkingOddsPercentOption1DefaultsValue = 50;
	public static final int SparkingOddsPercentOption2DefaultsValue = 12;
	public static final int SparkingOddsPercentOption3DefaultsValue = 2;
	public static final int SparkingOddsPercentEveryTimeDefaultsValue = 100;		
	
	private SharedPreferences sharedPreferences; 	 
	
	/**
	 * Mode 0 is MODE_PRIVATE, and each construction replaces instance, so the last object built is
	 * the one other code sees.
	 */
	public Preferences(Context context) {
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		instance = this;
	}
	
	public int getSparkingOddsPercent() {
		// The value is stored as a string and parsed, so a missing key yields 100, while a
		// non-numeric stored value makes parseInt throw NumberFormatException.
		String val = sharedPreferences.getString("pref_sparks", "" + SparkingOddsPercentEveryTimeDefaultsValue);		
		return Integer.parseInt(val);
	}
	
	public boolean showTitleMovie() {
		return sharedPreferences.getBoolean("pref_show_title_video", true);
	}

	public String getSelectedCaseName() {
		// Returns null until a case has been saved.
		return sharedPreferences.getString(PREF_CASE_SELECTION, null);
	}

	public void setSelectedCaseName(String caseName) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_CASE_SELECTION, caseName);
		editor.commit();
	}


	public String getUpdateUrl() {
		return sharedPreferences.getString("pref_update_url", "http://localhost:8642/index.txt");
	}

	public boolean playSoundEffects() {
		return sharedPreferences.getBoolean("pref_sound_effects", true);
	}
}
