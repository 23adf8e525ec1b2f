/*
 * Plays one of the six raw-resource clips at the given volume when the sound-effects preference
 * allows it, creating a fresh MediaPlayer on each call. Each player is released from onCompletion
 * once its clip ends.
 */
package com.lanvenix.ilightr;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanvenix.ilightr.prefs.Preferences;

public class SoundManager implements MediaPlayer.OnCompletionListener
{
	public static final String TAG = "iLightr";
	
	private Context context;
	
	public static enum Sound
	{
		LidCloseFull(R.raw.lidclosefull),
		LidCloseHalf(R.raw.lidclosehalf),
		LidOpenFull(R.raw.lidopenfull),
		LidOpenHalfBegin(R.raw.lidopenhalfbegin),
		LidOpenHalfEnd(R.raw.lidopenhalfend),
		Sparker(R.raw.sparker);
		
		Sound(int iResId)
		{
			resId = iResId;
		}
		
		int resId;
		int soundId;
	}
	
	public SoundManager(Context context)
	{
		this.context = context;
	}

	public void play(Sound sound, float fVolume)
	{
		if (Preferences.instance.playSoundEffects()) 
		{
			MediaPlayer mediaPlayer;
			
			mediaPlayer = MediaPlayer.create(context, sound.resId);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setVolume(fVolume, fVolume);
			mediaPlayer.start();
		}
	}

	/**
	 * Releasing here frees the player made in play, so clips that overlap each keep their own
	 * player until they finish.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		mp.release();
	}
}
