/*
 * Polls the server until a user's device shows as registered, then records the outcome and, on a
 * first registration, unregisters the device's other owners. startCheckingDeviceRegistration
 * schedules that cleanup at once if the device is already registered; otherwise it creates the
 * static task, whose doInBackground thread checks every 5 s for up to 5 minutes. The loop stops on
 * success, on stopChecking or on timeout, and whenever it ends, done updates preferences and the
 * registration alert and resumes MainActivity. The static task, startTime, timedOut and scheduled
 * future are shared by all callers, and a new loop starts only while task is null.
 */
package com.syraren.gvid.util;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.syraren.gvid.MainActivity;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.Working;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.IMSDevice;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.IMSServerException;
import com.syraren.ims.api.dialog.IMSHelper;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CheckDeviceRegistration {
	/**
	 * Pause between polls, in milliseconds.
	 */
	protected static final int SLEEP_TIME = 5000;
	protected static Long startTime = 0L;
	/**
	 * Five minutes, 300,000 ms, measured from startTime.
	 */
	protected static final Long QUITTING_TIME = 5L * 60 * 1000;
	/**
	 * Non-null while a polling loop should keep running; stopChecking clears it, which ends the
	 * loop at its next pass.
	 */
	protected static CheckDeviceRegistration task = null;
	protected static boolean timedOut = false;
	static ScheduledFuture<?> unregistrationScheduledFuture;
	/**
	 * Runs the scheduled unregistration attempts, with a core pool of 15 threads.
	 */
	static ScheduledThreadPoolExecutor unregistrationThreadPoolExecutor = new ScheduledThreadPoolExecutor(15);
	/**
	 * One attempt every 5 s starting at once, so 12 attempts span about 55 s before the task
	 * cancels itself.
	 */
	static int MAX_UNREGISTRATION_ATTEMPTS = 12;
	static int SECONDS_BETWEEN_UNREGISTRATION_ATTEMPTS = 5;
	
	protected String userId = null;

	public static synchronized void stopChecking() {
		task = null;
		timedOut = false;
	}

	public static boolean isTimedOut() {
		return timedOut;
	}

	public static void setTimedOut(boolean timedOut) {
		CheckDeviceRegistration.timedOut = timedOut;
	}

	public static boolean isRegistering() {
		return task != null;
	}
	
	public static void setStartTime(long startTime) {
		CheckDeviceRegistration.startTime = startTime;
		setTimedOut(false);
	}
	
	/**
	 * Example: started at t and checked at t+300,001 ms gives elapsed 300,001 > 300,000, so it
	 * quits and marks timedOut; an elapsed time of exactly 300,000 does not.
	 */
	protected boolean timeToQuit() {
        final long elapsed = new Date().getTime() - startTime;

        boolean quit = false;
        if (elapsed > QUITTING_TIME) {
        	quit = true;
        }
        
        if (quit) {
        	SDK.info("Registration has timed out for user: "+userId);
        	setTimedOut(true);
        }
        
		return quit;
	}
	
	protected void doInBackground() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				Boolean reg = false;

				// The clock is reset here too, so the 5-minute window starts when this thread
				// runs.
				startTime = new Date().getTime();
				SDK.info("Checking Registration for user: "+userId);
				try {
					updateRegAlert();
					while (task != null && !isTimedOut()) {
						try {
							if (timeToQuit()) {
								task = null;
								break;
							}
							
							// The extra argument true is passed through to the SDK; a null result
							// counts as not registered, and polling continues.
							reg = SDK.get().isDeviceRegistered(userId, true);
							if (reg != null && reg) {
								handleUnregisteringOtherDeviceOwners(userId);
								CheckDeviceRegistration.stopChecking();
								break;
							}
							Thread.sleep(SLEEP_TIME);
						} catch (Exception e) {
							// Errors are reported through Working, which clears the busy flag; the
							// loop keeps going, and the sleep above is skipped for that pass.
							Working.get().setWorking(e);
						}
					}
				} catch (Exception ex) {
					Working.get().setWorking(ex);
				}
				
				// Clears task on every exit, then passes the last poll result on to done.
				task = null;
				onPostExecute(reg);
			}
		});
		th.start();
		
	}

	public CheckDeviceRegistration(String userId) {
		this.userId = userId;
	}
	
	protected synchronized void onPostExecute(Boolean mobileStatus) {
		done(mobileStatus, userId);
	}


	public static synchronized void updateRegAlert() {
		try {
			final String unregUser = SDK.get().getUnRegisteredUser();
			// The alert is told whether no unregistered user is reported, along with that user's
			// id.
			BtnHelper.get().updateRegistrationAlert(IMSHelper.isEmpty(unregUser),unregUser);
		} catch (IOException ioe) {
			IMSHelper.logError(ioe.toString());
		}
	}
	
	public static void done(final Boolean reg, final String userId) {
       // Runs on a new thread, so done returns at once to the caller.
       final Thread th = new Thread(new Runnable() {
            public void run() {
                //clear warning text
                BtnHelper.get().updateWarnings(null);
                SpecialOps.findEnrolledUser = false;

                SpecialOps.setProceed(true);
                
                // On success, the completion message preference for this user is set only when the
                // SDK reports them as not yet enrolled, and later registration checks are switched
                // off; otherwise they stay on.
                if (reg) {
                	Prefs.get().setPref("show_enrollment_complete_msg", userId, !SDK.get().isEnrolled(userId));
                	Prefs.get().setPref("do_reg_check",false);
                } else {
                	Prefs.get().setPref("do_reg_check",true);
                }
                updateRegAlert();

                SpecialOps.setProceed(true);
                // Queues a user status check and resumes MainActivity, which requires
                // MainActivity.get() to be non-null here.
                SpecialOps.setSpecialOp(SpecialOps.OP_CHECK_USER_STATUS);
    			MainActivity.get()._resume();
            }
        });
        th.start();
        
	}
	
	public static void startCheckingDeviceRegistration(final String userId) {
		final Thread th = new Thread(new Runnable() {
	        public void run() {
	            try {
	                    // This first check uses the one-argument isDeviceRegistered; the polling
	                    // loop uses the two-argument form.
	                    if (!SDK.get().isDeviceRegistered(userId)) {
	                            // A loop already in progress is left alone, so repeated calls do
	                            // not start a second one.
	                            if (task == null){
	                                    setStartTime(new Date().getTime());
	                                    setTimedOut(false);
	                                    task = new CheckDeviceRegistration(userId);
	                                    task.doInBackground();
	                            }
	                    } else {
	                    	// Already registered: no polling, only the first-registration cleanup.
	                    	handleUnregisteringOtherDeviceOwners(userId);
	                        CheckDeviceRegistration.stopChecking();
	                    }
	            } catch (Exception e) {
	                    IMSHelper.logError(e.toString());
	            }
	    }
	});
	th.start();
}

	/**
	 * Acts only when Prefs marks this as the first registration; the first attempt runs with no
	 * delay and the later ones every 5 s on the shared executor.
	 */
	private static void handleUnregisteringOtherDeviceOwners(final String userId) {
		Log.d(CheckDeviceRegistration.class.getSimpleName(), ".startCheckingDeviceRegistration(): success!  If first register, unregister all other device owners...");
		if (Prefs.get().isFirstRegister()) {
			Log.d(CheckDeviceRegistration.class.getSimpleName(),".startCheckingDeviceRegistration(): First register confirmed!  Initiating unregistration of all other device owners, will retry for about a minute or until only 1 device owner remains...");
			// Stored in a static field so that each attempt can cancel the schedule itself.
			unregistrationScheduledFuture = unregistrationThreadPoolExecutor.scheduleAtFixedRate(new UnregistrationTask(
					userId), 0, SECONDS_BETWEEN_UNREGISTRATION_ATTEMPTS,
					TimeUnit.SECONDS);
		}
	}
	
	/**
	 * One scheduled attempt to leave the current user as the device's only owner; attempt counts
	 * runs so that the schedule stops after MAX_UNREGISTRATION_ATTEMPTS.
	 */
	static class UnregistrationTask implements Runnable {
		private int attempt = 1;
		private String currentUserId;

		public UnregistrationTask(String currentUserId) {
			this.currentUserId = currentUserId;
		}
		
		@Override
		public void run() {
			Log.d(getClass().getSimpleName(), "UnregistrationTask.run(): getDeviceOwnerCount...");
			// An owner count of 0 also counts as success; a failed lookup (-1) is tried again at
			// the next run.
			int deviceOwnerCount = getDeviceOwnerCount();
			// More than one owner: the others are unregistered, and the count is checked again on
			// the next run.
			if (deviceOwnerCount > 1) {
				Log.d(getClass().getSimpleName(),String.format("UnregistrationTask.run(): Device owner count is > 1, unregistering userIds other than %s", currentUserId));
				unregisterOtherDeviceOwners(currentUserId);
			} else if (deviceOwnerCount >= 0) {
				Log.d(getClass().getSimpleName(),"UnregistrationTask.run(): getDeviceOwnerCount is not greater than 1, considering this a success!  Setting first register flag and cancelling future attempts at unregistration!");
				// Success clears the first-register flag, so later registrations skip this
				// cleanup.
				Prefs.get().setFirstRegister(false);
				unregistrationScheduledFuture.cancel(false);
			}

			// Example: after the 12th run, attempt becomes 13, which exceeds 12, so the schedule
			// is cancelled even without success.
			attempt++;
			if (attempt > MAX_UNREGISTRATION_ATTEMPTS) {
				Log.d(getClass().getSimpleName(),"UnregistrationTask.run(): Max unregistration attempts reached, giving up and cancelling future attempts at unregistration...");
				unregistrationScheduledFuture.cancel(false);
			}
		}		
	}
	
	/**
	 * Fetches this device's owners from IMS and returns how many there are.
	 */
	private static int getDeviceOwnerCount() {
		int deviceOwnerCount = -1;
		try {
			IMSPerson[] deviceOwners = IMS.getDeviceOwners(new IMSDevice(SDK.get().getDeviceId()));
			deviceOwnerCount = deviceOwners.length;
		} catch (IOException | IMSServerException e) {
			Log.e(CheckDeviceRegistration.class.getSimpleName(),".getDeviceOwnerCount(): exception retrieving device owner count",e);
		}
		return deviceOwnerCount;
	}

	private static void unregisterOtherDeviceOwners(String userId) {
		String tag = CheckDeviceRegistration.class.getSimpleName();
		Log.d(tag, ".unregisterOtherDeviceOwners()");
		String deviceId = SDK.get().getDeviceId();
		try {
			// The owner list is fetched again here rather than reused from the count lookup.
			IMSPerson[] deviceOwners = IMS.getDeviceOwners(new IMSDevice(deviceId));
			Log.d(tag,String.format(".unregisterOtherDeviceOwners(): Retrieved all owners of device%s = %s",deviceId,objectToString(deviceOwners)));

			for (IMSPerson person : deviceOwners) {
				// Owners are matched by userId; the current user is always kept.
				if (person.getUserId().equals(userId)) {
					Log.d(tag,String.format(".unregisterOtherDeviceOwners(): Not unregistering device for current person %s",person.getUserId()));
					continue;
				} else {
					Log.d(tag,String.format(".unregisterOtherDeviceOwners(): unregistering application for device for person %s",person.getUserId()));
                    IMS.unregisterApplicationForDevice(person);
				}
			}

		} catch (IOException | IMSServerException e) {
			// An error in the lookup or in any unregister call ends the loop; the remaining owners
			// may be handled on a later scheduled attempt.
			Log.e(tag, String.format(".unregisterOtherDeviceOwners(): exception unregistering application for device for %s",deviceId),e);
		}
	}
	
	public static String objectToString(Object children) {
		// Serialises the object to JSON with default Gson settings; here it is used to build log
		// text.
		return new GsonBuilder().create().toJson(children);
	}
}
