/*
 * Routes the app's special operations (screens, tutorials, registration checks and alert
 * handling), each identified by an OP_ integer code. Callers either queue a code in sop and run it
 * with doOp(), or pass it to doOp(int) directly or on a new thread through doOpBack. doOp(int)
 * first works out network and registration state and diverts to a removed-user dialog when a
 * stored user has lost registration. Otherwise it passes the proceed gate, turns the code into an
 * intent, a template render or an Alerts/BtnHelper call, and decides whether the Working spinner
 * stays on. All state is static, so loc, sop, _proceed and the flags are shared by every caller
 * and thread.
 */
package com.syraren.gvid.core;

import android.content.Intent;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.activity.HelpActivity;
import com.syraren.gvid.activity.SettingsActivity;
import com.syraren.gvid.activity.TutorialActivity;
import com.syraren.gvid.activity.WebActivity;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.listeners.IMSResponseListener;
import com.syraren.ims.response.IMSResponse;

import java.util.List;

public class SpecialOps implements IMSResponseListener
{
	public static final int	OP_NONE                              = 0;

	public static final int	OP_CHECK_USER_STATUS                 = 1;

	public static final int	OP_CHECK_REGISTRATION                = 2;

	public static final int	OP_CHECK_REGISTRATION_INCLUDE_SKIPPED = 3;

	public static final int	OP_SHOW_ABOUT                        = 4;

	public static final int	OP_SHOW_HELP                         = 5;

	public static final int	OP_SHOW_HOW_TO                       = 6;

	public static final int	OP_SHOW_LEGAL                        = 7;

	public static final int	OP_SHOW_PRIVACY                      = 9;

	public static final int	OP_SHOW_REG_DIALOG                   = 10;

	public static final int	OP_SHOW_SETTINGS                     = 11;

	public static final int	OP_SHOW_TUT                          = 12;

	public static final int	OP_SHOW_WEBSITE                      = 13;

	public static final int	OP_TUTORIAL_FACE                     = 14;

	public static final int	OP_TUTORIAL_PALM                     = 15;

	public static final int	OP_TUTORIAL_VOICE                    = 16;

	public static final int	OP_ALERT_PRESSED                     = 17;

	public static final int	OP_CHECK_ALL_MSGS                    = 18;

	public static final int	OP_RENDER_PALM                       = 19;

	/**
	 * Code of the op last dispatched, set by doOp(int) to the requested op and then to the
	 * resolved one; getScreen maps it to a parent screen.
	 */
	public static int		loc                                  = OP_NONE;

	/**
	 * Pending op queued by setSpecialOp; doOp(int) resets it to OP_NONE on both its removed-user
	 * and normal paths unless an exception is thrown.
	 */
	public static int		sop                                  = OP_NONE;

	/**
	 * When true, an OP_CHECK_USER_STATUS run for a registered but unenrolled current user switches
	 * to the SDK's enrolled user if one exists.
	 */
	public static boolean	findEnrolledUser                     = false;

	public static boolean	findUnenrolledUser                   = false;

	/**
	 * While true, doOp(int) refreshes the button warnings an extra time at its end and then clears
	 * this flag; the removed-user path clears it without refreshing.
	 */
	public static boolean	updateWarnings                       = true;

	public static boolean	enrolling                            = false;

	public static boolean	enrollingPalm                        = false;

	/**
	 * Gate for dispatching in doOp(int): a dispatch only starts while this is true and closes it
	 * on entry, so later calls skip dispatch until setProceed(true) is called.
	 */
	public static boolean	_proceed                             = true;

	private static final String URL_SHOW_HOW					= "/universaltemplates/howto.html";

	private static final String URL_TUT_FACE					= "/universaltemplates/tutorial_face.html";

	private static final String URL_TUT_VOICE_PASS			= "/universaltemplates/tutorial_voicepassphrase.html";

	private static final String URL_TUT_VOICE_DIGITS			= "/universaltemplates/tutorial_voicedigits.html";

	private static final String URL_TUT_PALM					= "/universaltemplates/tutorial_palm.html";
	
	private static final String URL_TUT_PALMRR				= "/universaltemplates/tutorial_palmrr.html";

	public SpecialOps()
	{
	}

	public void onResponse(IMSResponse response)
	{
	}

	public static boolean proceed()
	{
		return _proceed;
	}

	/**
	 * Returns the value just stored, so it can be used inside a condition.
	 */
	public static boolean setProceed(boolean b)
	{
		_proceed = b;
		return _proceed;
	}

	public static void setSpecialOp(int so)
	{
		sop = so;
	}

	public static int getSpecialOp()
	{
		return sop;
	}

	public static int getLoc()
	{
		return loc;
	}

	public static void setLoc(int nloc)
	{
		loc = nloc;
	}

	/**
	 * Maps the current location to the screen it was opened from, e.g. loc OP_TUTORIAL_PALM (15)
	 * gives OP_SHOW_TUT (12) and OP_SHOW_LEGAL gives OP_SHOW_ABOUT; any other loc gives OP_NONE.
	 */
	public static int getScreen()
	{
		int re = OP_NONE;
		switch (loc)
		{
			case OP_SHOW_HOW_TO:
			case OP_SHOW_ABOUT:
			case OP_SHOW_TUT:
				re = OP_SHOW_HELP;
				break;
			case OP_SHOW_PRIVACY:
			case OP_SHOW_LEGAL:
			case OP_SHOW_WEBSITE:
				re = OP_SHOW_ABOUT;
				break;
			case OP_TUTORIAL_FACE:
			case OP_TUTORIAL_PALM:
			case OP_TUTORIAL_VOICE:
				re = OP_SHOW_TUT;
				break;
		}

		return re;
	}

	public static boolean skipNetCheck()
	{
		return skipNetCheck(getSpecialOp());
	}

	/**
	 * Only about, help, tutorial and settings dispatch without the network check in doOp(int).
	 */
	private static boolean skipNetCheck(int myop)
	{
		boolean re = false;
		switch (myop)
		{
			case OP_SHOW_ABOUT:
			case OP_SHOW_HELP:
			case OP_SHOW_TUT:
			case OP_SHOW_SETTINGS:
				re = true;
				break;
		}
		return re;
	}

	public static void doOp()
	{
		// Copies and clears sop before running, so a repeated or nested doOp() does not run the
		// same op twice.
		int doThisOp = sop;
		sop = OP_NONE;
		doOp(doThisOp);
	}

	public static void doOpBack()
	{
		// Unlike doOp(), this leaves sop set when it returns; doOp(int) clears it on the worker
		// thread.
		doOpBack(sop);
	}

	public static void doOpBack(final int op)
	{
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				doOp(op);
			}
		});
		th.start();
	}

	/**
	 * Looks for a user that was registered but no longer is
	 * 
	 * @return The first such user, or null if there is none
	 */
	public static String checkForRemovedUsers()
	{
		String re = null;

		List<String> users = Prefs.get().getUsers();
		if (users != null && users.size() > 0)
		{
			for (String u : users)
			{
				// if it isn't registered now but was registered, then
				// it's been removed
				if (!SDK.get().isDeviceRegistered(u) && SDK.get().wasRegistered(u))
				{
					re = u;
					break;
				}
			}
		}
		return re;
	}

	public static void doOp(int op)
	{

		try
		{
			boolean gotNet = Working.get().isNetworkAvailable(false);
			boolean hideWait = true;
			Intent spi = null;

			String showUserId = "";
			String errorId = "";
			String curUser = Prefs.get().getUserId();
			boolean hasId = IMSHelper.notEmpty(curUser);
			boolean registering = CheckDeviceRegistration.isRegistering();
			boolean wasRegistered = SDK.get().wasRegistered(curUser);
			// Registration is only queried with network and while no registration is in progress;
			// otherwise registered stays false.
			boolean registered = gotNet && !registering && SDK.get().isDeviceRegistered(curUser, true);
			boolean enrolled = registered && SDK.get().hasEnrollments(curUser, true);
			enrolled = registered && !enrolled;
			String removedUser = gotNet ? checkForRemovedUsers() : null;

			// if we found someone was deleted, then set them as current
			if (IMSHelper.notEmpty(removedUser))
			{
				// Forcing wasRegistered true and registered false makes the check below show the
				// removed dialog for this user.
				Prefs.get().setCurrentUser(removedUser);
				curUser = removedUser;
				wasRegistered = true;
				registered = false;
			}

			// a previously registered user is no longer registered: tell them
			if (gotNet && op != OP_SHOW_SETTINGS && !registered && wasRegistered)
			{
				updateWarnings = false;
				setLoc(OP_NONE);
				setSpecialOp(OP_NONE);
				DialogHelper.get().showRemovedDialog(curUser);
			}
			else
			{
				// update the warnings now that
				// we know whether we're registered
				BtnHelper.get().updateWarnings(null);

				// The op runs only with a live main activity, a real op, an open gate and no
				// activity already being rendered.
				if (MainActivity.get() != null && op != OP_NONE && proceed() && !ActivityHelper.isRendering())
				{
					setLoc(op);
					Working.get().setWorking(true);
					setProceed(false);

					boolean credsSet = SDK.get().areCredsSet();
					// If the animation flag is not set, the op only records loc and closes the
					// gate; the spinner is still hidden at the end.
					if (UI.animDone)
					{
						// Display ops clear do_reg_check and either show a dialog or render a
						// template at once, or prepare an intent that is only started after the
						// network check below.
						switch (op)
						{
							case OP_SHOW_ABOUT:
								Prefs.get().setPref("do_reg_check", false);
								DialogHelper.get().showAboutDialog();
								break;
							case OP_SHOW_HELP:
								Prefs.get().setPref("do_reg_check", false);
								spi = new Intent(MainActivity.get(), HelpActivity.class);
								break;
							case OP_SHOW_HOW_TO:
								Prefs.get().setPref("do_reg_check", false);
								SDK.get().renderTemplate(Prefs.get().getUserId(), URL_SHOW_HOW);
								break;
							case OP_SHOW_TUT:
								Prefs.get().setPref("do_reg_check", false);
								spi = new Intent(MainActivity.get(), TutorialActivity.class);
								break;
							case OP_TUTORIAL_FACE:
								Prefs.get().setPref("do_reg_check", false);
								SDK.get().renderTemplate(Prefs.get().getUserId(), URL_TUT_FACE);
								break;
							case OP_TUTORIAL_PALM:
								Prefs.get().setPref("do_reg_check", false);
								SDK.get().renderTemplate(Prefs.get().getUserId(), URL_TUT_PALMRR);
								break;
							case OP_TUTORIAL_VOICE:
								Prefs.get().setPref("do_reg_check", false);
								// The voice tutorial page depends on whether the user is set to
								// show digits or a passphrase.
								SDK.get().renderTemplate(Prefs.get().getUserId(),
										Prefs.get().isShowDigits(Prefs.get().getUserId()) ? URL_TUT_VOICE_DIGITS : URL_TUT_VOICE_PASS);
								break;
							case OP_SHOW_LEGAL:
								Prefs.get().setPref("do_reg_check", false);
								spi = new Intent(MainActivity.get(), WebActivity.class);
								spi.putExtra(WebActivity.URL_CODE,
										WebActivity.URL_CODE_LEGAL);
								break;
							case OP_SHOW_PRIVACY:
								Prefs.get().setPref("do_reg_check", false);
								spi = new Intent(MainActivity.get(), WebActivity.class);
								spi.putExtra(WebActivity.URL_CODE,
										WebActivity.URL_CODE_PRIVACY);
								break;
							case OP_SHOW_WEBSITE:
								Prefs.get().setPref("do_reg_check", false);
								spi = new Intent(MainActivity.get(), WebActivity.class);
								spi.putExtra(WebActivity.URL_CODE,
										WebActivity.URL_CODE_WEBSITE);
								break;
							case OP_SHOW_SETTINGS:
								Prefs.get().setPref("do_reg_check", false);
								break;
						}
						// recheck this, it can change...
						IMSPerson person = SDK.get().getPersonWithUserId(Prefs.get().getUserId());
						boolean hasUser = IMSHelper.notEmpty(Prefs.get().getUserId());
						int nop = op;
						if (skipNetCheck(nop) || Working.get().isNetworkAvailable(true))
						{
							// Resolves a user-status check into a concrete op: registration check,
							// registration dialog, or nothing when there is no network.
							if (OP_CHECK_USER_STATUS == nop)
							{
								boolean noNetworkFound = !gotNet;
								// A stored user id with no matching person counts as no user.
								if (hasUser && person == null)
									hasUser = false;
								if (noNetworkFound)
								{
									// nop stays OP_CHECK_USER_STATUS here, so the second switch
									// matches no case.
									Working.get().updateNetwork(false, true);
								}
								else if (!hasUser)
								{
									nop = OP_SHOW_REG_DIALOG;
								}
								else
								{
									// if the current user isn't enrolled, look
									// for an enrolled user and make them
									// current
									if (registered)
									{
										enrolled = SDK.get().isEnrolled(curUser);
										// if for some reason the user's not
										// enrolled...
										if (findEnrolledUser && IMSHelper.isEmpty(enrolled ? curUser : ""))
										{
											String user = SDK.get().getEnrolledUser();
											// Only a non-empty enrolled user replaces curUser.
											if (IMSHelper.notEmpty(user))
											{
												curUser = user;
												enrolled = true;
											}
										}
									}

									Prefs.get().addUser(curUser);
									if (IMSHelper.notEmpty(curUser))
									{
										if (!enrolled)
											nop = OP_CHECK_REGISTRATION;
										else
											nop = OP_CHECK_REGISTRATION;
									}
									else
									{
										nop = OP_SHOW_REG_DIALOG;
									}
								}
								Prefs.get().setPref("do_reg_check", false);
							}
							// A registration check without a user falls back to the registration
							// dialog.
							if (OP_CHECK_REGISTRATION == nop && !hasUser)
								nop = OP_SHOW_REG_DIALOG;
							setLoc(nop);
							// Branches that start longer work set hideWait false so the spinner
							// stays on, and all of them except settings need credentials set.
							switch (nop)
							{
								case SpecialOps.OP_CHECK_REGISTRATION_INCLUDE_SKIPPED:
								case SpecialOps.OP_CHECK_REGISTRATION:
									if (credsSet)
									{
										hideWait = false;
										// The third argument is true for OP_CHECK_REGISTRATION and
										// false for OP_CHECK_REGISTRATION_INCLUDE_SKIPPED.
										Alerts.get().checkRegistration(Prefs.get().getCurrentUser(), null, nop != OP_CHECK_REGISTRATION_INCLUDE_SKIPPED, true);
									}
									break;

								case SpecialOps.OP_SHOW_SETTINGS:
									spi = new Intent(MainActivity.get(), SettingsActivity.class);
									break;
								case SpecialOps.OP_SHOW_REG_DIALOG:
									if (credsSet)
									{
										hideWait = false;
										Alerts.get().showRegistrationDialog(errorId, showUserId, true, person);
									}
									break;
								case SpecialOps.OP_RENDER_PALM:
									if (credsSet)
									{
										hideWait = false;
										Alerts.get().renderPalm(curUser);
									}
									break;
								// Handled only with network and no registration in progress;
								// without network the network check is run again with true.
								case SpecialOps.OP_ALERT_PRESSED:
									if (credsSet)
									{
										if (gotNet)
										{
											if (!registering)
											{
												hideWait = false;
												BtnHelper.get().handleAlert();
											}
										}
										else
											Working.get().isNetworkAvailable(true);
									}
									break;
								case SpecialOps.OP_CHECK_ALL_MSGS:
									if (credsSet)
									{
										hideWait = false;
										Alerts.get().checkRegistration(curUser, null, true, false);
									}
									break;
							}
							// Marking rendering blocks further dispatches at the gate above while
							// the new activity starts.
							if (spi != null)
							{
								hideWait = false;
								ActivityHelper.setRendering(true);
								MainActivity.get().startActivity(spi);
							}
						}
					}
				}
				else if (!hasId || !registered || !enrolling || (enrolled && !ActivityHelper.isRendering()))
				{
					hideWait = true;
				}
				else
				{
					hideWait = false;
				}

				// Clears any queued op, whether or not it was dispatched.
				setSpecialOp(OP_NONE);
			}

			if (updateWarnings)
			{
				updateWarnings = false;
				BtnHelper.get().updateWarnings(null);
			}

			// Hidden only when no branch handed the spinner to other work.
			if (hideWait)
				Working.get().setWorking(false);
		}
		catch (Exception ex)
		{
			// Any exception from the steps above is handed to the Working helper instead of the
			// caller.
			Working.get().setWorking(ex);
		}
	}

}
