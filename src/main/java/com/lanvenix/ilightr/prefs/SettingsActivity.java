/*
 * Settings screen that loads the preference layout and adds a click action which checks for and
 * installs case updates. Network work is posted to a looper thread that is started in onCreate and
 * stopped in onDestroy, and each result is posted back to the UI thread, where the dialogs and
 * toasts are shown. The check stores its URL list in updateUrls, which the later install step
 * reads. updateInProgress blocks new checks while an install runs, and dialogs go through the
 * managed showDialog and onCreateDialog mechanism.
 */
package com.lanvenix.ilightr.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvenix.ilightr.R;
import com.lanvenix.ilightr.model.LighterManager;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Its single handler receives both the check and the install jobs, so they run one after
	 * another rather than at the same time.
	 */
	private LooperThread looperThread; 

	/**
	 * Assigned when DIALOG_PROGRESS is first built, and dismissed by the check job's UI callback.
	 */
	private ProgressDialog progressDialog;
		
	/**
	 * Created in onCreate, so it is bound to the UI thread's looper and posts work back onto that
	 * thread.
	 */
	private Handler handler;
	
	private boolean updateInProgress = false;
	
	/**
	 * Written by the check job and read by the install job, so an install uses the result of the
	 * most recent check.
	 */
	private ArrayList<String> updateUrls;

    private static final int DIALOG_PROGRESS = 1;	
    
    private static final int DIALOG_NO_UPDATES = 2;
    private static final int DIALOG_UPDATES = 3;
    
    private static final int DIALOG_ERROR = 4;
    
    private static final int DIALOG_UPDATES_BG = 5;
    
    private static final int DIALOG_UPDATE_IN_PROGRESS = 6;
    
    private static final int DIALOG_NO_SD_CARD = 7;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Started before any click can post work to it.
		looperThread = new LooperThread();
		looperThread.start();
		
		handler = new Handler();
		
		addPreferencesFromResource(R.xml.preferences);
		
		Preference checkCaseUpdates = findPreference("pref_check_case_updates");
		checkCaseUpdates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				checkForUpdates();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper lets the worker thread finish, and any jobs still queued are
		// dropped.
		looperThread.getHandler().getLooper().quit();
	}

	private void checkForUpdates() {
		
		if (updateInProgress) {
			showDialog(DIALOG_UPDATE_IN_PROGRESS);
			return;
		}
		
		File sdCardDir = new File("/sdcard/ilightr");
		// The directory must exist or be creatable; mkdir makes only this last level, so a missing
		// /sdcard stops the check here.
		if (!sdCardDir.exists() && !sdCardDir.mkdir()) {
			showDialog(DIALOG_NO_SD_CARD);
			return;
		}
		
		showDialog(DIALOG_PROGRESS);
		
		looperThread.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				// Starts as the error dialog so that any exception from the check leaves the user
				// with the network error message.
				int newDialog = DIALOG_ERROR;
				try {
					
					updateUrls = LighterManager.instance.checkForUpdate();
					// A null list and an empty list both count as no updates.
					if (updateUrls == null || updateUrls.isEmpty()) {
						newDialog  = DIALOG_NO_UPDATES;
					} else {
						newDialog  = DIALOG_UPDATES;
					}
				} catch (Exception e) {
				}
				
				// Copied into a final local because the inner Runnable can only capture final
				// variables.
				final int finalNewDialog = newDialog;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// progressDialog is set here because DIALOG_PROGRESS was shown before this
						// job was posted.
						progressDialog.dismiss();
						showDialog(finalNewDialog);
					}
				});
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// showDialog calls this only the first time each id is shown and reuses the built dialog
		// afterwards, so messages and listeners are fixed when the dialog is first created.
		switch (id) {
		case DIALOG_PROGRESS:
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.checking));
			progressDialog.setIndeterminate(true);
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			dialog = progressDialog;
			break;
			
		case DIALOG_NO_UPDATES:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.updates_not_available))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
			
		case DIALOG_UPDATES:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.updates_available))
			.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// Install first shows a notice that the update runs in the background, and the
					// job starts from that notice's OK button.
					showDialog(DIALOG_UPDATES_BG);
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.create();
			break;
			
		case DIALOG_UPDATES_BG:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.update_bg))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// This marks the install as running, before the job that clears it is posted.
					// checkForUpdates refuses new checks until the background job clears the flag.
					updateInProgress = true;
					
					looperThread.getHandler().post(new Runnable() {							
						
						@Override
						public void run() {
							final String message;
							try {
								// Uses the URL list saved by the last check.
								if (LighterManager.instance.update(updateUrls)) {
									message = "Update successfully applied.";
								} else {
									message = "Problem updating.  Please try again later.";
								}
							} finally {
								// Cleared in finally so that an update which throws does not leave
								// new checks blocked.
								updateInProgress = false;
							}
							// A Toast has to be shown from the UI thread, so the message is handed
							// back through handler.
							handler.post(new Runnable() {								
								@Override
								public void run() {
									Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
								}
							});							
						}
					});
				}
			})
			.create();
		break;
		
		case DIALOG_ERROR:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.network_error))
			.setPositiveButton(getString(R.string.cancel), null)
			.create();
			break;			
			
		case DIALOG_UPDATE_IN_PROGRESS:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.update_inprogress))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
			
		case DIALOG_NO_SD_CARD:
			
			dialog = (new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.sdcard_required))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
			
		default: 
			
			// Ids not handled above go to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
