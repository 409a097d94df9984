/*
 * Handles the alert, help and settings buttons, keeps a map of warning messages to click listeners
 * that UI shows as a queue, and decides what to do when the alert is handled. Each button handler
 * checks Working's busy flag, marks the app busy, sets proceed and stops rendering. It then runs
 * the op through SpecialOps when the current activity is null or the main screen, or closes the
 * custom activity and passes the op to it. The warnings map is created lazily. updateWarnings
 * rebuilds it on a background thread from prefs and SDK state, and each add or remove refreshes
 * the UI queue. handleAlert picks a registration or message-check op from the user's registration
 * state.
 */
package com.syraren.gvid.core;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.View.OnClickListener;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.activity.IMSCustomActivity;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class BtnHelper
{
	/**
	 * The shared instance that get creates on its first call. The constructor also overwrites it,
	 * so get returns the most recently constructed instance.
	 */
	protected static BtnHelper bh = null;

	public static BtnHelper get()
	{
		if (bh == null)
		{
			bh = new BtnHelper();
		}
		return bh;
	}

	public BtnHelper()
	{
		super();
		bh = this;
	}

	/** Alert click event handler
	 */
	public static View.OnClickListener alertListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (!Working.get().isWorking())
			{
				// The alert work runs on a new thread, while the help and settings handlers run
				// theirs on the click thread.
				Thread th = new Thread(new Runnable()
				{
					public void run()
					{
						Working.get().setWorking(true);
						SpecialOps.setProceed(true);
						ActivityHelper.setRendering(false);
						// The press time is recorded on SDK before the pending messages are
						// cleared.
						SDK.alertPressedTime = new Date();
						SDK.get().clearMsgs();
						if (ActivityHelper.activity == null || ActivityHelper.activity instanceof MainActivity)
						{
							SpecialOps.doOpBack(SpecialOps.OP_ALERT_PRESSED);
						}
						else if (ActivityHelper.activity instanceof IMSCustomActivity)
						{
							((IMSCustomActivity)ActivityHelper.activity).close(v, SpecialOps.OP_ALERT_PRESSED);
						}
					}
				});
				th.start();
			}
		}
	};

	/** Help click event handler
	 */
	public static View.OnClickListener helpListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (!Working.get().isWorking())
			{
				Working.get().setWorking(true);
				SpecialOps.setProceed(true);
				ActivityHelper.setRendering(false);
				// When a custom activity is already at the help location (getLoc equals
				// OP_SHOW_HELP), it closes with OP_NONE, so help is not opened a second time.
				if (ActivityHelper.activity == null || ActivityHelper.activity instanceof MainActivity)
				{
					SpecialOps.doOpBack(SpecialOps.OP_SHOW_HELP);
				}
				else if (ActivityHelper.activity instanceof IMSCustomActivity)
				{
					((IMSCustomActivity)ActivityHelper.activity).close(v, SpecialOps.OP_SHOW_HELP != SpecialOps.getLoc() ? SpecialOps.OP_SHOW_HELP
							: SpecialOps.OP_NONE);
				}
			}
		}
	};
	
	/** Settings click event handler
	 */
	public static View.OnClickListener settingsListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (!Working.get().isWorking())
			{
				Working.get().setWorking(true);
				SpecialOps.setProceed(true);
				ActivityHelper.setRendering(false);
				// The settings handler follows the same rule: closing from the settings location
				// passes OP_NONE instead of reopening settings.
				if (ActivityHelper.activity == null || ActivityHelper.activity instanceof MainActivity)
				{
					SpecialOps.doOpBack(SpecialOps.OP_SHOW_SETTINGS);
				}
				else if (ActivityHelper.activity instanceof IMSCustomActivity)
				{
					((IMSCustomActivity)ActivityHelper.activity).close(v, SpecialOps.OP_SHOW_SETTINGS != SpecialOps.getLoc() ? SpecialOps.OP_SHOW_SETTINGS
							: SpecialOps.OP_NONE);
				}
			}
		}
	};

	/** Warnings queue
	 */
	protected Map<String,OnClickListener> warnings = null;

	/**
	 * The warning is keyed by its localized message text. Completing registration removes it and
	 * stops the registration checks. An incomplete registration adds it only when the network is
	 * available; otherwise the map is left as it is.
	 */
	public void updateRegistrationAlert(boolean completed, final String userId)
	{
		// Add/update/remove registration not complete warning
		String msg = IMSMsg.get().getMsg(R.string.warn_registration_not_complete);
		if (completed)
		{
			removeWarning(msg);
			CheckDeviceRegistration.stopChecking();
		}
		else if (Working.get().isNetworkAvailable(false))
		{
			addWarning(msg, new OnClickListener()
			{
				public void onClick(View v)
				{
					// The click does nothing while busy or when there is no main activity.
					// Otherwise it sets a per-user flag to show the check-email dialog and resumes
					// the main screen with the registration check as its special op.
					if (!Working.get().isWorking())
					{
						if (MainActivity.get() != null)
						{
							Working.get().setWorking(true);
							SpecialOps.setProceed(true);
							Prefs.get().setPref("show_check_email_dialog", userId, true);
							SpecialOps.setSpecialOp(SpecialOps.OP_CHECK_REGISTRATION);
							MainActivity.get().resume(false);
						}
					}
				}
			});
		}
	}

	/**
	 * After clearWarnings sets the map to null, the next call starts a new empty map.
	 */
	public Map<String,OnClickListener> getWarnings()
	{
		if (warnings == null)
		{
			warnings = new HashMap<>();
		}
		return warnings;
	}

	public void clearWarnings()
	{
		warnings = null;
	}

	/**
	 * Messages are map keys, so adding the same text again replaces its listener instead of
	 * queuing a second entry. The method always returns true.
	 */
	public boolean addWarning(final String msg, OnClickListener listener)
	{
		Map<String,OnClickListener> w = getWarnings();
		w.put(msg, listener);
		UI.get().refreshWarningsQueue(w);
		return true;
	}

	public void removeWarning(final String msg)
	{
		Map<String,OnClickListener> w = getWarnings();
		w.remove(msg);
		UI.get().refreshWarningsQueue(w);
	}

	public void handleAlert()
	{
		try
		{
			// With no users at all, the else branch shows an empty registration dialog instead.
			if (SDK.get().hasUsers())
			{
				int op = SpecialOps.OP_NONE;
				Prefs.get().setPref("show_no_msgs_dialog", true);
				String userId = Prefs.get().getUserId();
				SDK.get().clearSkippedEnrollments();
				SDK.get().clearMsgInfos(userId);
				boolean wasRegistered = SDK.get().wasRegistered(userId);
				boolean isRegistered = SDK.get().isDeviceRegistered(userId, true);
				// The no-messages dialog is wanted only when the device is registered and no
				// enrollments are pending.
				boolean noMoreEnrollments = (isRegistered && (SDK.get().getPendingEnrollmentCount(userId, false) == 0)); 
				Prefs.get().setPref("show_no_msgs_dialog", noMoreEnrollments);
				boolean idValid = true;
				// Example: a registered device with 2 pending enrollments keeps
				// OP_CHECK_REGISTRATION. With 0 pending and no unenrolled user, the op becomes
				// OP_CHECK_ALL_MSGS and the registration-check prefs are removed.
				if (isRegistered)
				{
					op = SpecialOps.OP_CHECK_REGISTRATION;
					if (noMoreEnrollments)
					{
						String unEnrolledUserId = SDK.get().getUnEnrolledUser();
						// With an unenrolled user found, the check switches to that user, who is
						// added to prefs and flagged for the registration check and the
						// check-email dialog.
						if (IMSHelper.notEmpty(unEnrolledUserId))
						{
							userId = unEnrolledUserId;
							Prefs.get().addUser(userId);
							Prefs.get().setPref("do_reg_check", true);
							Prefs.get().setPref("show_check_email_dialog", userId, true);
						}
						else
						{
							op = SpecialOps.OP_CHECK_ALL_MSGS;
							Prefs.get().removePref("do_reg_check");
							Prefs.get().removePref("show_check_email_dialog", userId);
						}
					}
				}
				else if (wasRegistered)
				{
					// A user who was registered before but is not now gets the removed dialog, and
					// op stays OP_NONE, so the later wasRegistered block runs nothing.
					DialogHelper.get().showRemovedDialog(userId);
				}
				else
				{
					// A user never registered is checked only when the stored id is valid; the
					// check-email flag follows that validity.
					idValid = Prefs.get().hasUserId(userId);
					Prefs.get().setPref("show_check_email_dialog", userId, idValid);
					Prefs.get().setPref("do_reg_check", true);
					op = SpecialOps.OP_CHECK_REGISTRATION;
				}
				boolean stopWorking = true;
				// This block covers users not registered before. The op runs directly on the main
				// screen, or by closing a custom activity. In those direct runs the busy flag is
				// left set.
				if (!wasRegistered)
				{
					if (idValid)
					{
						if (ActivityHelper.activity instanceof MainActivity)
						{
							stopWorking = false;
							SpecialOps.setProceed(true);
							SpecialOps.doOp(op);
						}
						else if (ActivityHelper.activity instanceof IMSCustomActivity)
						{
							((IMSCustomActivity)ActivityHelper.activity).close(null, op);
						}
						else
						{
							// No screen of the app's own to close: the op runs here, as on the main
							// screen.
							stopWorking = false;
							SpecialOps.setProceed(true);
							SpecialOps.doOp(op);
						}
					}
					else
					{
						// An invalid id shows the registration dialog with the invalid-user-id
						// message, and no op runs.
						Alerts.get().showRegistrationDialog(IMSMsg.get().getMsg(R.string.warn_invalid_user_id), userId, true, null);
					}
				}
				if (stopWorking)
				{
					Working.get().setWorking(false);
				}
				// For a user registered before, a nonzero op is run here; otherwise the branch above
				// has run it.
				if (wasRegistered && op != SpecialOps.OP_NONE)
				{
					SpecialOps.setProceed(true);
					SpecialOps.doOp(op);
				}
			}
			else
			{
				Alerts.get().showRegistrationDialog("", "", true, null);
			}
		}
		catch (Exception ex)
		{
			// Any exception is passed to Working, which is given the exception instead of a flag.
			Working.get().setWorking(ex);
		}
	}

	public void updateWarnings(Boolean working)
	{
		// A null argument leaves the busy flag unchanged.
		if (working != null) Working.get().setWorking(working.booleanValue());
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The map is cleared first, so each call rebuilds the warnings from the
					// current state.
					BtnHelper.this.clearWarnings();
					final String user = Prefs.get().getCurrentUser();
					if (Working.get().isNetworkAvailable(false))
					{
						String msg = IMSMsg.get().getMsg(R.string.warn_register_a_user);
						boolean hasUser = Prefs.get().hasUsers();
						// With no stored users, the only warning asks to register, and its click
						// opens the email dialog for the current user.
						if (!hasUser)
						{
							BtnHelper.get().addWarning(msg, new OnClickListener()
							{
								public void onClick(View v)
								{
									Alerts.get().showEmailDialog(user);
								}
							});
						}
						else if (SDK.get().isRegistered(user))
						{
							// Check for pending enrollments
							int pendingCount = SDK.get().getPendingEnrollmentCount(false);
							// A registered user with pending enrollments gets a warning. Its click
							// counts them again on a new thread: if some are still pending, it
							// runs the registration check with skipped enrollments included (their
							// skip list is cleared first). Otherwise it removes the warning and
							// clears the busy flag.
							if (pendingCount > 0)
							{
								final String pmsg = IMSMsg.get().getMsg(R.string.warn_pending_biometrics);
								addWarning(pmsg, new OnClickListener()
								{
									public void onClick(View v)
									{
										try
										{
											if (Working.get().isNetworkAvailable(false) && !Working.get().isWorking())
											{
												Working.get().setWorking(true);
												SpecialOps.findEnrolledUser = false;
												SpecialOps.findUnenrolledUser = true;
												SDK.get().clearSkippedEnrollments();
												Thread th = new Thread(new Runnable()
												{
													public void run()
													{
														int pendingCount = SDK.get().getPendingEnrollmentCount(false);
														if (pendingCount > 0)
														{
															SpecialOps.setProceed(true);
															SpecialOps.doOp(SpecialOps.OP_CHECK_REGISTRATION_INCLUDE_SKIPPED);
														}
														else
														{
															removeWarning(pmsg);
															Working.get().setWorking(false);
														}
														UI.get().refreshWarningsQueue(getWarnings());
													}
												});
												th.start();
											}
										}
										catch (Exception ex)
										{
											Working.get().setWorking(ex);
										}
									}
								});
							}
						}
						else
						{
							// For a user who is not registered,
							// CheckDeviceRegistration.updateRegAlert supplies the registration
							// alert.
							CheckDeviceRegistration.updateRegAlert();
						}
						UI.get().refreshWarningsQueue(getWarnings());
						// The message count is fetched only while no custom activity is loading.
						if (!IMSCustomActivity.loading)
						{
							Alerts.get().getMessageCount();
						}
						UI.get().updateButtons();
					}
					else
					{
						// Offline, the alert text is set to 0 and the map stays cleared; the queue
						// is not refreshed in this branch.
						UI.get().setAlertText(0);
					}
				}
				catch (Exception ex)
				{
					Working.get().setWorking(ex);
				}
			}
		});
		th.start();
	}
}
