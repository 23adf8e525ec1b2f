package com.lanvenix.ilightr;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records microphone audio to a fixed 3GPP file and keeps a ring of up to mMaxNumAudioSamples
 * peak-amplitude samples. getFilteredAmplitude combines these samples.
 */
public class AudioRecManager
{
	
	// Recorder used for audio recording
	//
	private MediaRecorder mRecorder;
	
	//
	// Audio Sampling
	//
	int mNumAudioSamples;
	/**
	 * Ring state: mAudioSampleIndex is the next slot to write, always 0..mMaxNumAudioSamples-1.
	 * mNumAudioSamples counts valid slots and stops at mMaxNumAudioSamples.
	 */
	int mMaxNumAudioSamples;
	int[] mAudioSamples;
	int mAudioSampleIndex;
	int mIntervalCounter;
	
	//
	// Output path
	//
	private static final String OUTPUT_PATH = "/sdcard/ilightr/ilightr.3gpp";
	
	//
	// Indicates whether audio recording is currently active or not
	//
	boolean mIsRecordingActive;
	
	
	public AudioRecManager( )
	{
		Log.i("AudioRecManager", "AudioRecManager( ) called!");
		
		// Recorder is created lazily when recording starts
		//
		mRecorder = null;
		
		// Initialize audio sampling parameters
		mNumAudioSamples = 0;
		mMaxNumAudioSamples = 10;
		mAudioSamples = new int[mMaxNumAudioSamples];
		mAudioSampleIndex = 0;
		
		// Initialize intervall counter for sampling
		mIntervalCounter = 0;
		
		// Initially, recording is inactive
		mIsRecordingActive = false;
	}
	
	/**
	 * Each MediaRecorder step only logs an IllegalStateException, so the later steps still run. An
	 * IOException from prepare() is rethrown unchecked, so callers see it without a throws clause.
	 */
	public void startAudioRecording( )
	{
		
		Log.i("AudioRecManager", "Begin: startAudioRecording( )");
		
		if (mRecorder == null) 
		{
			Log.i("AudioRecManager", "Creating new MediaRecorder instance!");
			mRecorder = new MediaRecorder();
		}

		// Start recording if necessary
		if (!mIsRecordingActive)
		{
			/////////////////////////////////////////////////////////////////
			// Initialize MediaRecorder
			/////////////////////////////////////////////////////////////////
			Log.i("AudioRecManager", "initialize");
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// then prepare, then start.
			try { mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); }
			catch (IllegalStateException e) { Log.i("AudioRecManager::setAudioSource()", e.getMessage()); }
			
			Log.i("AudioRecManager", "set output format");
			
			// Set output format and encoder 
			//
			try 
			{
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				// Set recording output
				mRecorder.setOutputFile(OUTPUT_PATH);
			}
			catch (IllegalStateException e) { Log.i("AudioRecManager::setOutputFormat()", e.getMessage()); }
			
			Log.i("AudioRecManager", "prepare( )");
			
			// Activate recorder
			//
			try { mRecorder.prepare(); }
			catch (IllegalStateException e) { Log.i("AudioRecManager::prepare()", e.getMessage()); }
			catch (IOException e) { throw AudioRecManager.<RuntimeException>sneakyThrow(e); }
			
			Log.i("AudioRecManager", "start( )");
			
			// Start recording
			try { mRecorder.start(); }
			catch (IllegalStateException e) { Log.i("AudioRecManager::start()", e.getMessage()); }
			
			// Record audio
			mIsRecordingActive = true;
		}
		
		Log.i("AudioRecManager", "End: startAudioRecording( )");
	}
	
	public void stopAudioRecording( )
	{
		if (mRecorder != null)
		{
			Log.i("AudioRecManager", "Begin: stopAudioRecording( )");
			
			// Stop active recording
			if (mIsRecordingActive)
			{
				try {	mRecorder.stop(); }
				catch (IllegalStateException e) { Log.i("AudioRecManager::stop()", e.getMessage()); }
				mIsRecordingActive = false;
				Log.i("AudioRecManager", "Stopped active recording!");
			}
			
			Log.i("AudioRecManager", "End: stopAudioRecording( )");
		}
	}
	
	public void releaseAudioRecording( )
	{
		if (mRecorder != null) 
		{
			Log.i("AudioRecManager", "releaseAudioRecording( ) called!");
			// Setting the field to null makes the next startAudioRecording build a new recorder.
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mIsRecordingActive = false;
		}
	}
	public void playAudioRecording( )
	{
	}
	
	/**
	 * Toggles between starting a recording and stopping it to take a sample, each time the counter
	 * passes iSamplingIntervall. With interval 500 and delta 100, it acts on every 7th call: the
	 * counter must reach 600. It then restarts at 100, because the delta is added after the reset.
	 */
	public void sampleAudio(int iSamplingIntervall, long iDeltaTimeInMS)
	{
		Log.i("AudioRecManager", "sampleAudio( ) called!");
		
		if (mIntervalCounter > iSamplingIntervall)
		{
			Log.i("AudioRecManager", "Sampling Interval reached!");
			if (mIsRecordingActive)
			{
				Log.i("AudioRecManager", "Audio recording was active ... Now stopping audio recording!");
				
				////////////////////////////////
				// Do sampling of audio input
				////////////////////////////////
				
				// Read while still recording: a stopped recorder has no amplitude to give.
				mAudioSamples[mAudioSampleIndex] = getMaxRecordedAmplitude();
				
				// Stop recording
				stopAudioRecording();
				
				// Wraps to slot 0, so the oldest sample is overwritten once 10 are held.
				mAudioSampleIndex++;
				
				// Reset the audio index if it exceeds the maximal number of samples
				if (mAudioSampleIndex >= mMaxNumAudioSamples)
					mAudioSampleIndex = 0;
				
				// Increase the number of valid samples if possible
				if (mNumAudioSamples < mMaxNumAudioSamples)
					++mNumAudioSamples;
			}
			else
			{
				Log.i("AudioRecManager", "Audio recording was inactive ... Now starting audio recording!");
				
				// Start recording
				startAudioRecording();
			}
			
			// Reset interval counter
			mIntervalCounter = 0;
		}
		
		// increase interval counter
		mIntervalCounter += iDeltaTimeInMS;
	}
	
	public void clearAudioSamples( )
	{
		// Does nothing when no recorder exists, even if samples are stored.
		if (mRecorder != null)
		{
			Log.i("AudioRecManager", "clearAudioSamples( ) called!");
			
			// Reset audio samples
			for (int i = 0; i < mMaxNumAudioSamples; i++)
				mAudioSamples[i] = 0;
			
			// Reset audio sample index
			mAudioSampleIndex = 0;
			
			// Reset number of obtained audio samples
			mNumAudioSamples = 0;
		}
	}
	
	/**
	 * Weighted average, newest first, with weights 1, 0.75, 0.5625 and so on. With samples of 100
	 * (newest) and 200, the result is (100 + 0.75*200) / 1.75 = 142. With no samples the division
	 * is 0/0, which is NaN, and Java casts NaN to 0.
	 */
	public int getFilteredAmplitude( )
	{
		int iFilteredAmplitude = 0;
		
		if (mRecorder == null) return 0;
		
		Log.i("AudioRecManager", "getFilteredAmplitude( ) called!");
		
		// Filter audio and return average amplitude
		
		float fAmpSum = 0.0f;
		float fWeights = 1.0f;
		float fWeightSum = 0.0f;
		
		int iAmpIndex = mAudioSampleIndex;
		
		for (int i = 0; i < mNumAudioSamples; i++)
		{
			// Walks backwards from the newest sample and wraps to the last slot.
			iAmpIndex--;
			if (iAmpIndex < 0)
				iAmpIndex = mMaxNumAudioSamples - 1;
			
			fAmpSum += fWeights * mAudioSamples[iAmpIndex];
			fWeightSum += fWeights;
			fWeights *= 0.75f;		// filter decay
		}
		
		iFilteredAmplitude = (int)(fAmpSum / fWeightSum);
		
		return iFilteredAmplitude;
	}
	
	public int getMaxRecordedAmplitude( )
	{
		int iMaxRecordedAmplitude = 0;
		
		if (mRecorder == null) return 0;
		
		Log.i("AudioRecManager", "getMaxRecordedAmplitude( ) called!");
		
		if (mRecorder != null)
			iMaxRecordedAmplitude = mRecorder.getMaxAmplitude();
		
		return iMaxRecordedAmplitude;
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked after erasure, so the checked exception passes through unchanged.
		throw (T) thrown;
	}
}
