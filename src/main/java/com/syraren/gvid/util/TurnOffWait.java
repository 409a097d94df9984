/*
 * Runs a watchdog that, while Working reports busy, polls once a second on its own thread and
 * stops fifteen seconds after the last recorded start time. startCheckingWait starts a watcher
 * only when none is running and no dialog is up, stopChecking ends it, and setStartTime pushes the
 * deadline out. When the wait times out with Working still busy and no IMSDialog showing, it
 * clears the busy state and, if Working reports no network, shows the timed-out dialog.
 */
package com.syraren.gvid.util;

import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.Working;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSHelper;

import java.util.Date;

public class TurnOffWait {
    protected static final int SLEEP_TIME = 1000;
    /**
     * Shared across threads, hence volatile; a non-null task is what keeps the watcher loop
     * running.
     */
    protected static volatile Long startTime = new Long(0);
    protected static final Long QUITTING_TIME = new Long(15000); // fifteen seconds
    protected static volatile TurnOffWait task = null;

    public static synchronized void stopChecking() {
        task = null;
    }

    public static void setStartTime(long newStartTime) {
        startTime = newStartTime;
    }

    /**
     * Quits once work has finished or more than 15000 ms have passed. A start at 1000 times out
     * from 16001, and with the one-second poll it is noticed within about a second of that.
     */
    protected boolean timeToQuit() {
        long elapsed = new Date().getTime() - startTime;
        boolean timedOut = elapsed > QUITTING_TIME;
        return !Working.get().isWorking() || timedOut;
    }

    protected void doInBackground() {
        Thread th = new Thread(new Runnable() {
            public void run() {
                Boolean off = false;

                // Resets the start time, so the full fifteen seconds count from the moment the
                // thread actually starts.
                startTime = new Date().getTime();
                try {
                    while (task != null) {
                        try {
                            if (timeToQuit()) {
                                task = null;
                                // Only a timeout while still busy, with no dialog up, turns the
                                // indicator off. Normal completion or stopChecking leaves off
                                // false.
                                off = Working.get().isWorking() && IMSDialog.get().getDialog() == null;
                                break;
                            } else {
                                Thread.sleep(SLEEP_TIME);
                            }
                        } catch (Exception e) {
                            // An error during one poll is logged and the loop carries on.
                            IMSHelper.logError(e.toString());
                        }
                    }
                } catch (Exception e) {
                    Working.get().setWorking(e);
                }

                task = null;
                onPostExecute(off);
            }
        });
        th.start();
    }

    /**
     * Runs on the watcher thread, not on the UI thread.
     */
    protected synchronized void onPostExecute(Boolean off) {
        if (off) {
            Working.get().setWorking(false);
            if (!Working.get().isNetworkAvailable(false)) {
                DialogHelper.get().showTimedOutDialog();
            }
        }
    }

    public static synchronized void startCheckingWait() {
        setStartTime(new Date().getTime());
        // Only one watchdog runs at a time, and none starts while a dialog is showing.
        if (IMSDialog.get().getDialog() == null && task == null) {
            task = new TurnOffWait();
            task.doInBackground();
        }
    }
}
