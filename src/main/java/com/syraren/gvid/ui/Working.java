/*
 * Tracks one app-wide busy flag and checks whether the network is ready for use. setWorking(true)
 * turns on the progress indicator and, through doInBackground, starts a polling thread that clears
 * task once the flag goes false, so a new poller starts only while task is null. setWorking(false)
 * stops the wait check and hides progress. isNetworkAvailable asks isInAir first, then checks the
 * active connection and the saved credentials, and hands the result to updateNetwork, which adds
 * or removes warning buttons and can show dialogs. Click handlers check isWorking, so they do
 * nothing while an operation runs, and ActivityHelper.activity must be set, as start does, before
 * any network check.
 */
package com.syraren.gvid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.activity.IMSCustomActivity;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.util.TurnOffWait;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.io.IOException;

@SuppressLint("InlinedApi")
public class Working {
	/**
	 * Every constructor call replaces this, so get() returns the most recently built object rather
	 * than only the first one.
	 */
	protected static Working instance = null;
	/**
	 * Non-null while a polling thread from doInBackground runs; start and setWorking(true) check
	 * it so a second poller is not spawned.
	 */
	protected Working task = null;
	/**
	 * Starts true, so a new object reports busy and its click handlers stay inactive until
	 * setWorking(false) is called.
	 */
	protected boolean working = true;

	/**
	 * Returns the shared instance of Working, creating it if needed.
	 * @return the shared instance
	 */
	public static Working get() {
		if (null == instance) {
			instance = new Working();
		}

		return instance;
	}

	protected void onPreExecute() {
	}

	public Working() {
		instance = this;
	}

	protected void doInBackground() {
		// Polls the flag every 500 ms; once it is false the loop ends and task is cleared, so the
		// next start or setWorking(true) can launch a new poller. An interruption also ends the
		// loop and clears task.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					while (isWorking()) {
						Thread.sleep(500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				task = null;
			}
		});
		th.start();
	}

	public void start(IMSCustomActivity activity) {
		if (task == null) {
			// Stores the activity that the settings lookups and dialogs use later.
			ActivityHelper.setActivity(activity);
			task = this;
			task.doInBackground();
		}
	}
	
	public boolean isInAir(boolean warn) {
		boolean airplaneMode = false;
		try {
			// A failed lookup leaves airplaneMode false, so callers go on to the connectivity
			// check.
			airplaneMode = Settings.System.getInt(ActivityHelper.activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} catch(Exception e) {
		}
		
		String airplaneOnMsg = IMSMsg.get().getMsg(R.string.warn_airplane_on);
		
		if (airplaneMode) {
			// Clicking the airplane warning re-runs the full network check with dialogs, but only
			// when nothing is running.
			BtnHelper.get().addWarning(airplaneOnMsg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isWorking()) {
						isNetworkAvailable(true);
					}
				}
			});

			if (warn) {
				DialogHelper.get().showAlertDialog(airplaneMode ? R.string.title_airplane_on : R.string.title_network_error, IMSMsg.get().getMsg(R.string.airplane_on), R.string.btn_settings, 0, R.string.btn_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignored while busy; otherwise resets the special operation and opens the
						// system settings screen for a result with request code 0.
						if (!isWorking()) {
							SpecialOps.setSpecialOp(SpecialOps.OP_NONE);
							ActivityHelper.activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
						}
					}
				}, null, null);
			}
		} else {
			BtnHelper.get().removeWarning(airplaneOnMsg);
		}
		
		return airplaneMode;
	}

	public boolean isNetworkAvailable(boolean warn) {
		boolean networkUp = false;
		try {
			if (isInAir(warn)) {
				networkUp = false;
			} else {
			// Reached only outside airplane mode; when there is no active network info, networkUp
			// stays false.
			ConnectivityManager conMan = (ConnectivityManager)ActivityHelper.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    //unavailable network?
		    NetworkInfo info = conMan.getActiveNetworkInfo();
		    if (null != info) {
		    	networkUp = info.isConnected();
		    }	
			}
		    
		    //check credentials
		    if (networkUp) {
		    	// A connected network still counts as down when the SDK has no credentials set.
		    	networkUp = SDK.get().areCredsSet();
		    }
		} catch(Exception e) {
			// Any failure here leaves networkUp false, and updateNetwork still runs below with
			// that value.
			Log.w(getClass().getSimpleName(),".isNetworkAvailable() exception, cannot check network state, defaulting to down!",e);
		}

		updateNetwork(networkUp, warn);
		
		return networkUp;
	}
	
	public void updateNetwork(boolean networkUp, boolean warn) {
		BtnHelper ah = BtnHelper.get();
		
		String networkOff = IMSMsg.get().getMsg(R.string.warn_network_error);

		// Checked again so that when airplane mode is the cause, only the airplane warning is
		// shown and not the generic network one.
		boolean inAirplaneMode = isInAir(warn);

		if (!networkUp) {
	    	if (!inAirplaneMode) {
	    		// Clicking the warning re-checks the network with dialogs while holding the busy
	    		// flag, so repeated clicks during the check are ignored.
	    		if (ah.addWarning(networkOff, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isWorking()) {
							setWorking(true);
							isNetworkAvailable(true);
							setWorking(false);
						}
					}
				})) {
	    		}

	    		if (warn) {
					DialogHelper.get().showAlertDialog( R.string.title_network_error, IMSMsg.get().getMsg(R.string.warn_network_error_msg), R.string.btn_settings, 0, R.string.btn_ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isWorking()) {
								// The busy flag is set before leaving for settings and is not
								// cleared in this handler.
								setWorking(true);
								SpecialOps.setSpecialOp(SpecialOps.OP_NONE);
								ActivityHelper.activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
							}
						}
					}, null, null);
	    		}
	    	}
	    } else {
    		// A working network drops the generic warning; the airplane warning is added and
    		// removed by isInAir.
    		ah.removeWarning(networkOff);
	    }
	}
	
	/**
	 * Ends an operation: clears busy, lets SpecialOps proceed and closes any dialog, then sorts
	 * the exception. Returns false only for a non-IO exception whose message lacks the
	 * authentication marker and whose toString is neither empty nor contains the post-back send
	 * failure key; null, IOException and all other cases return true.
	 */
	public boolean setWorking(Exception ex) {
		boolean success = true;
		
		this.setWorking(false);
		SpecialOps.setProceed(true);
		DialogHelper.get().closeDialog();
		
		if (ex != null) {
			Log.e(getClass().getSimpleName(),"Exception set in setWorking!",ex);
			IMSHelper.logError(IMSHelper.getCause(ex));
			if (ex instanceof IOException) {
				// An IOException is treated as a lost network: the warning button is shown,
				// without a dialog.
				updateNetwork(false, false);
			} else {
				if (!IMSHelper.hasMsg(ex, "uthentication object")) {
					String msg = ex.toString();
					if (IMSHelper.isEmpty(msg)
	                    || msg.indexOf("error.post_back.send.failed") >= 0) {
						success = true;
	                } else {
						success = false;
	                }
				}
			}
		}
		
		return success;
	}

	public boolean isWorking() {
		return working;
	}

	public boolean setWorking(boolean working) {
		this.working = working;

		if (working) {
		    TurnOffWait.startCheckingWait();

			// The UI work is posted only when MainActivity exists; the flag itself is set either
			// way.
			if (MainActivity.get() != null) {
				MainActivity.get().runOnUiThread(new Runnable() {
					public void run() {
						try {
							UI.get().setProgress(true);
							if (task == null) {
								task = Working.this;
								task.doInBackground();
							}
						} catch(Exception ex) {
							// If the progress update or the thread start fails, the flag and task
							// are reset so the app does not stay marked busy.
							task = null;
							Working.this.working = false;
							IMSHelper.logError(ex);
						}
					}
				});
			}
		} else {
			TurnOffWait.stopChecking();
			UI.get().setProgress(false);
		}

		// Returns the value set above; the posted runnable runs later and may still reset it to
		// false.
		return this.working;
	}
}
