/*
 * Gathers the app's dialog calls behind one lazily created instance, turning string and color
 * resource ids into text and colors and handing them to the shared IMSDialog. Most show methods
 * fill a fixed slot layout: icon, title color, title, message, three button labels, then three
 * listeners, in left, middle, right order. showUnexpectedError chooses between a toast and a
 * warning dialog from credential and network state, then clears the special operation and the
 * working flag. showRemovedDialog clears stored state for a user before offering registration
 * again, and showAboutDialog builds a custom panel of links and version details.
 */
package com.syraren.gvid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;

import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.APIVersionInfo;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.IMSServerException;
import com.syraren.ims.api.dialog.IMSCanCloseListener;
import com.syraren.ims.api.dialog.IMSCustomItem;
import com.syraren.ims.api.dialog.IMSCustomParent;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DialogHelper {
	/**
	 * Single shared instance, created by the first get() call and reused by every later call.
	 */
	private static DialogHelper dh = null;

	public static DialogHelper get() {
		if (dh == null)
			dh = new DialogHelper();

		return dh;
	}

	private DialogHelper() {
	}

	public void setCloseDialog(boolean close) {
		IMSDialog.get().setCloseDialog(close);
	}

	/**
	 * Same as closeDialog(false); both overloads hold this instance's lock while the shared dialog
	 * is closed.
	 */
	public synchronized void closeDialog() {
		closeDialog(false);
	}

	public synchronized void closeDialog(boolean working) {
		IMSDialog.get().closeDialog(working);
	}

	/**
	 * Resolves the message id to text and shows it in red; the other overloads let the caller pick
	 * the color.
	 */
	public void setError(int errorId) {
		setError(IMSMsg.get().getMsg(errorId), IMSHelper.getColor(R.color.red));
	}

	/**
	 * errorColor is passed on as is, so it must already be a resolved color value, not a color
	 * resource id such as R.color.red.
	 */
	public void setError(int errorId, int errorColor) {
		setError(IMSMsg.get().getMsg(errorId), errorColor);
	}

	public void setError(String errorText) {
		UI.get().setDialogError(errorText, IMSHelper.getColor(R.color.red));
	}

	private void setError(String errorText, int errorColor) {
		UI.get().setDialogError(errorText, errorColor);
	}

	/* Utility dialog functions */
	public void showUnexpectedError(String where, Exception ex) {
		// Logs the location and cause before any branching, so the error is logged even when only
		// a toast follows.
		IMSHelper.logError(where + " " + IMSHelper.getCause(ex));
		try {
			// Default detail text; it stays in place when the network is up but ex is null.
			String errorDetails = IMSMsg.get().getMsg(
					R.string.unexpected_error);
			// Without credentials no dialog is shown: a toast says to wait, or says unauthorized
			// when IMSHelper.hasMsg finds "unauthorized" in ex.
			if (!SDK.get().areCredsSet()) {
				int msgId = R.string.please_wait_oauth;
				if (IMSHelper.hasMsg(ex, "unauthorized"))
					msgId = R.string.unauthorized;
				ToastHelper.get().show(msgId);
			} else {
				int errorId;
				boolean airplane = Working.get().isInAir(false);
				boolean gotNet = Working.get().isNetworkAvailable(false);

				// Airplane mode takes priority over a plain network error, so airplane on with no
				// network still shows the airplane title.
				if (airplane) {
					errorId = R.string.title_airplane_on;

				} else {
					errorId = R.string.title_network_error;
				}

				// Offline case keeps the generic text and appends the exception message; a null ex
				// appends only a trailing space.
				if (airplane || !gotNet) {
					errorDetails += " " + (ex != null ? ex.getMessage() : "");
				} else {
					errorId = R.string.unexpected_error;

					/* Set the error "title" appropriately */
					if (ex != null) {

						// Server exceptions get their text from IMSMsg.getErrorText; other
						// exceptions use getMessage, which may be null and then skips the
						// maintenance check.
						if (ex instanceof IMSServerException) {
							IMSServerException imsServerEx = (IMSServerException) ex;
							errorDetails = IMSMsg.get().getErrorText(
									imsServerEx);
							// A "404" anywhere after the first character, or a leading "failed to
							// connect to", switches the title to server maintenance and appends
							// message 0. For example "HTTP 404 not found" has "404" at index 5 and
							// matches, while text starting with "404" has index 0 and does not.
							if ((errorDetails.indexOf("404") > 0)
									|| errorDetails
											.startsWith("failed to connect to")) {
								errorId = R.string.server_maint;
								errorDetails += " "
										+ IMSMsg.get().getMsg(0);
							}
						} else {
							errorDetails = ex.getMessage();
							if ((errorDetails != null)
									&& ((errorDetails.indexOf("404") > 0) || errorDetails
											.startsWith("failed to connect to"))) {
								errorId = R.string.server_maint;
								errorDetails += " "
										+ IMSMsg.get().getMsg(0);
							}
						}
					}

				}

				// Only the credentials-set branch reaches this warning; its right-hand label comes
				// from message id 0.
				showWarningDialog(errorId, errorDetails, null);
			}

			IMSHelper.logError(errorDetails);

		} catch (Exception e) {
			// A failure while building the message is handed to Working rather than rethrown, and
			// the two resets below still run.
			Working.get().setWorking(e);
		}
		// Both resets follow the try on the normal and the caught path, clearing any pending
		// special operation and the busy state.
		SpecialOps.setLoc(SpecialOps.OP_NONE);
		Working.get().setWorking(false);
	}

	public void showCheckDialog(int titleId, String msgId,
			View.OnClickListener howListener,
			View.OnClickListener closeListener) {
		// Left slot shows the tips label with howListener, the middle is empty, the right shows OK
		// with closeListener; the message text is empty.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_checkmark_icon_82px,
				IMSHelper.getColor(R.color.green), IMSMsg.get().getMsg(titleId),
				"", IMSMsg.get().getMsg(R.string.btn_tips),
				"", IMSMsg.get().getMsg(R.string.btn_ok), howListener,
				null, closeListener, null, null, null);
	}

	private void showWarningDialog(int titleId, String message,
			View.OnClickListener confirmListener) {
		// Uses label id 0 for the right-hand button.
		showWarningDialog(titleId, message, 0, confirmListener);
	}

	public void showWarningDialog(int titleId, String message, int confirmId,
			View.OnClickListener confirmListener) {
		// Red warning with Cancel in the left slot and the confirmId text in the right slot; the
		// middle label is empty.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_warning_82px,
				IMSHelper.getColor(R.color.red), IMSMsg.get().getMsg(titleId),
				message, IMSMsg.get().getMsg(R.string.btn_cancel),
				"", IMSMsg.get().getMsg(confirmId), confirmListener,
				null, null, null, null, null);
	}

	public void showTimedOutDialog() {
		// OK sits in the middle slot with empty side labels and no listeners.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_warning_82px,
				IMSHelper.getColor(R.color.red),
				IMSMsg.get().getMsg(R.string.title_connect_server),
				IMSMsg.get().getMsg(R.string.request_timed_out), "",
				IMSMsg.get().getMsg(R.string.btn_ok), "", null,
				null, null, null, null, null);
	}

	public void showInfoDialog(int titleId, int msgId,
			View.OnClickListener closeListener) {
		showInfoDialog(titleId, IMSMsg.get().getMsg(msgId), closeListener);
	}

	public void showInfoDialog(int titleId, String message,
			View.OnClickListener closeListener) {
		// Uses the activity held by ActivityHelper.
		showInfoDialog(ActivityHelper.activity, titleId, message, closeListener);
	}

	public void showInfoDialog(Activity activity, int titleId, String message,
			View.OnClickListener closeListener) {
		// OK is the middle label and closeListener the middle listener, matching the slot order
		// used by showAlertDialog.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_info_82px,
				IMSHelper.getColor(R.color.blue), IMSMsg.get().getMsg(titleId),
				message, "", IMSMsg.get().getMsg(R.string.btn_ok),
				"", null,
				closeListener, null, null, null, null);
	}

	public void showInfoCancelStartDialog(int titleId, String message,
			View.OnClickListener cancelListener,
			View.OnClickListener startListener) {
		// Cancel left and Next right, with cancelListener and startListener in the matching slots.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_info_82px,
				IMSHelper.getColor(R.color.blue), IMSMsg.get().getMsg(titleId),
				message,
				IMSMsg.get().getMsg(R.string.btn_cancel), "",
				IMSMsg.get().getMsg(R.string.btn_next), cancelListener, null,
				startListener, null, null, null);
	}

	public void showAlertRestartHideOKDialog(int titleId, int msgId,
			View.OnClickListener restartListener,
			View.OnClickListener hideListener,
			View.OnClickListener okListener) {
		// Restart label in the left slot, Hide in the middle and OK on the right, each paired with
		// the listener in the same position.
		showAlertHideOKDialog(titleId, R.string.btn_restart, IMSMsg.get()
				.getMsg(msgId), restartListener, hideListener, okListener);
	}

	public void showAlertHideOKDialog(int titleId, int startId, String message,
			View.OnClickListener startListener,
			View.OnClickListener hideListener,
			View.OnClickListener okListener) {
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_alert_icon_82px,
				IMSHelper.getColor(R.color.highlight), IMSMsg.get().getMsg(titleId),
				message,
				IMSMsg.get().getMsg(startId),
				IMSMsg.get().getMsg(R.string.btn_hide),
				IMSMsg.get().getMsg(R.string.btn_ok), startListener, hideListener,
				okListener, null, null, null);
	}

	public void showAlertRestartOKDialog(int titleId, int msgId,
			View.OnClickListener restartListener,
			View.OnClickListener okListener) {
		// The left button is labelled with btn_cancel and wired to restartListener; okListener
		// goes to the right.
		showAlertCancelOKDialog(titleId, R.string.btn_cancel, msgId,
				restartListener, okListener);
	}

	public void showAlertCancelOKDialog(int titleId, int cancelId, int msgId,
			View.OnClickListener cancelListener,
			View.OnClickListener okListener) {
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_alert_icon_82px,
				IMSHelper.getColor(R.color.highlight), IMSMsg.get().getMsg(titleId),
				IMSMsg.get().getMsg(msgId), IMSMsg.get().getMsg(cancelId),
				"", IMSMsg.get().getMsg(R.string.btn_ok), cancelListener, null,
				okListener, null, null, null);
	}

	public void showUserIDRemovedDialog(String userId,
			View.OnClickListener registerListener) {
		// Uses the overload that takes an activity plus a second message and its color, here null
		// and 0; Cancel on the left has no listener, Register on the right gets registerListener.
		IMSDialog.get().showDialog(ActivityHelper.activity,
				R.drawable.gvid_dialog_warning_82px,
				IMSHelper.getColor(R.color.orange),
				IMSMsg.get().getMsg(R.string.title_user_removed),
				IMSMsg.get().getMsg(R.string.user_removed, userId), null, 0,
				IMSMsg.get().getMsg(R.string.btn_cancel),
				null,
				IMSMsg.get().getMsg(R.string.btn_register), null,
				null, registerListener, null, null, null);
	}

	public void showMailDialog(String userId, String msg, int msgColor,
			View.OnClickListener resendListener,
			View.OnClickListener continueListener) {
		// msgColor is a color resource id resolved here by IMSHelper.getColor, unlike the
		// errorColor passed to setError; msg fills the second message slot after the confirm-email
		// text built from userId.
		IMSDialog.get().showDialog(
				ActivityHelper.activity,
				R.drawable.gvid_dialog_mail_icon_82px,
				IMSHelper.getColor(R.color.highlight),
				IMSMsg.get().getMsg(R.string.title_check_email),
				IMSMsg.get().getMsg(R.string.confirm_email, userId), msg,
				IMSHelper.getColor(msgColor),
				IMSMsg.get().getMsg(R.string.btn_resend), "",
				IMSMsg.get().getMsg(R.string.btn_ok),
				resendListener, null, continueListener, new IMSCanCloseListener() {

					@Override
					public Boolean canClose(View v) {
						return null;
					}
					
				}, null, null);
	}

	public void showAlertReturnSkipDeleteDialog(int titleId, int msgId,
			View.OnClickListener returnListener,
			View.OnClickListener skipListener,
			View.OnClickListener deleteListener) {
		// Cancel with returnListener, Skip with skipListener, OK with deleteListener, left to
		// right.
		showAlertDialog(titleId, IMSMsg.get().getMsg(msgId),
				R.string.btn_cancel, R.string.btn_skip,
				R.string.btn_ok, returnListener, skipListener, deleteListener);
	}

	public void showMissingBioDialog(View.OnClickListener enrollListener,
			View.OnClickListener returnListener) {
		// Passes right id 0 and a null right listener, so only Cancel and Enroll carry actions;
		// enrollListener goes to the middle slot.
		showAlertDialog(R.string.title_missing_biometric,
				IMSMsg.get().getMsg(R.string.missing_biometric),
				R.string.btn_cancel,
				R.string.btn_enroll, 0, returnListener, enrollListener,
				null);
	}

	public void showAlertDialog(int titleId, int msgId, int menuLeft,
			int menuRight, View.OnClickListener menuLeftListener,
			View.OnClickListener menuRightListener) {
		// A msgId of 0 or below gives an empty message without a lookup; the middle slot gets id 0
		// and no listener.
		showAlertDialog(titleId, msgId > 0 ? IMSMsg.get().getMsg(msgId)
				: "", menuLeft, 0, menuRight, menuLeftListener, null,
				menuRightListener);
	}

	public void showAlertDialog(int titleId, String message, int menuLeft,
			int menuMiddle, int menuRight, View.OnClickListener menuLeftListener,
			View.OnClickListener menuMiddleListener,
			View.OnClickListener menuRightListener) {
		// Every label id is looked up, including 0 for an unused slot, and the labels go in the
		// same left, middle, right order as the listeners.
		String[] btnTitles = { IMSMsg.get().getMsg(menuLeft),
				IMSMsg.get().getMsg(menuMiddle),
				IMSMsg.get().getMsg(menuRight) };
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_alert_icon_82px,
				IMSHelper.getColor(R.color.highlight), IMSMsg.get().getMsg(titleId),
				message, btnTitles[0], btnTitles[1], btnTitles[2], menuLeftListener,
				menuMiddleListener, menuRightListener);
	}

	public void showWarningDialog(int titleId, String message, int menuLeft,
			int menuMiddle, int menuRight, View.OnClickListener menuLeftListener,
			View.OnClickListener menuMiddleListener,
			View.OnClickListener menuRightListener) {
		String[] btnTitles = { IMSMsg.get().getMsg(menuLeft),
				IMSMsg.get().getMsg(menuMiddle),
				IMSMsg.get().getMsg(menuRight) };
		// Same layout as showAlertDialog, but with the warning icon and a red title color.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_warning_82px,
				IMSHelper.getColor(R.color.red), IMSMsg.get().getMsg(titleId),
				message, btnTitles[0], btnTitles[1], btnTitles[2], menuLeftListener,
				menuMiddleListener, menuRightListener);
	}

	public void showUserDialog(int titleId, int messageId, String initialText,
			String error, int errorColor,
			TextWatcher textChangedListener,
			View.OnClickListener cancelListener,
			View.OnClickListener submitListener,
			IMSCanCloseListener cancelCanCloseListener,
			IMSCanCloseListener submitCanCloseListener) {
		// Input dialog prefilled with initialText and hinted with the email address string; Cancel
		// left and Submit right each get their own can-close check, and textChangedListener sees
		// edits as they are typed.
		IMSDialog.get()
				.showInputDialog(
						initialText,
						IMSMsg.get().getMsg(R.string.email_adress),
						55,
						R.drawable.gvid_dialog_add_user_82px,
						IMSHelper.getColor(R.color.blue),
						IMSMsg.get().getMsg(titleId),
						IMSMsg.get().getMsg(messageId),
						error,
						errorColor,
						IMSMsg.get().getMsg(R.string.btn_cancel),
						"",
						IMSMsg.get().getMsg(R.string.btn_submit),
						textChangedListener,
						cancelListener,
						null,
						submitListener,
						cancelCanCloseListener,
						null, submitCanCloseListener);
	}

	public void showWaitDialog() {
		// Reuses the add-user icon and blue color of showUserDialog.
		IMSDialog.get().showWaitDialog(R.drawable.gvid_dialog_add_user_82px,
				IMSHelper.getColor(R.color.blue));
	}

	public String stripServer(String serverURL) {
		String result = serverURL;

		int gmiEnd = serverURL.indexOf(".vendor.example/gmiserver");
		if (gmiEnd > 0) {
			result = serverURL.substring(8, gmiEnd);
		}

		return result;
	}

	public void showRemovedDialog(final String userId) {
		// The person is looked up only for a non-empty userId and before the reset and removal
		// calls below run; it is handed to the registration dialog if Register is tapped.
		final IMSPerson existingPerson = IMSHelper.notEmpty(userId) ? SDK.get().getPerson(userId) : null;
		
		// Clears the user from the SDK and stored preferences, drops hidden and skipped
		// enrollments and refreshes button warnings before the dialog appears.
		SDK.get().resetUser(userId);
		Prefs.get().removeUser(userId);
		SDK.get().clearHiddenEnrollments();
		SDK.get().clearSkippedEnrollments();
		BtnHelper.get().updateWarnings(null);
		get().showUserIDRemovedDialog(userId, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens registration for the same userId with the person captured before
				// removal, which may be null.
				Alerts.get().showRegistrationDialog("", userId, true, existingPerson);
			}
		});
	}

	public void showAboutDialog() {
		List<IMSCustomParent> panels = new ArrayList<>();
		List<IMSCustomItem> imsPanelItems = new ArrayList<>();
		final int highliteBackColor = IMSHelper.getColor(R.color.highlight);
		final int highliteTextColor = IMSHelper
				.getColor(R.color.highlite_text_color);
		final int backgroundColor = IMSHelper.getColor(R.color.white);
		final int textColor = IMSHelper.getColor(R.color.black);
		final int urlColor = IMSHelper.getColor(R.color.blue);

		imsPanelItems.add(new IMSCustomItem("BLANK_SEPARATOR"));

		imsPanelItems.add(new IMSCustomItem(IMSHelper.getColor(R.color.black),
				IMSMsg.get().getMsg(R.string.copyright_text)));
		imsPanelItems.add(new IMSCustomItem("BLANK_SEPARATOR"));

		imsPanelItems.add(new IMSCustomItem(urlColor, backgroundColor,
				highliteTextColor, highliteBackColor, 0, IMSMsg.get().getMsg(
						R.string.url_legal), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Link taps are ignored while the app is busy; the first tap sets the
						// working flag and closes the dialog with the legal operation code, so a
						// quick second tap cannot close it again.
						if (!Working.get().isWorking()) {
							Working.get().setWorking(true);
							IMSDialog.get().closeDialog(SpecialOps.OP_SHOW_LEGAL);
						}
					}
				}));
		imsPanelItems.add(new IMSCustomItem(urlColor, backgroundColor,
				highliteTextColor, highliteBackColor, 0, IMSMsg.get().getMsg(
						R.string.url_privacy), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same busy guard as the legal link, closing with the privacy operation
						// code.
						if (!Working.get().isWorking()) {
							Working.get().setWorking(true);
							IMSDialog.get().closeDialog(SpecialOps.OP_SHOW_PRIVACY);
						}
					}
				}));

		imsPanelItems.add(new IMSCustomItem(urlColor, backgroundColor,
				highliteTextColor, highliteBackColor, 0, IMSMsg.get().getMsg(
						R.string.url_website), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same busy guard, closing with the website operation code.
						if (!Working.get().isWorking()) {
							Working.get().setWorking(true);
							IMSDialog.get().closeDialog(SpecialOps.OP_SHOW_WEBSITE);
						}
					}
				}));
		imsPanelItems.add(new IMSCustomItem("BLANK_SEPARATOR"));

		// Version lines: app version from the current activity, device id, SDK version and the
		// server name shortened by stripServer.
		imsPanelItems
				.add(new IMSCustomItem(
						textColor,
						IMSMsg.get().getMsg(R.string.client_version)
								+ " "
								+ IMSHelper
										.getAppVersion(ActivityHelper.activity)));
		imsPanelItems.add(new IMSCustomItem(textColor, IMSMsg.get().getMsg(
				R.string.device_id)
				+ " " + SDK.get().getDeviceId()));
		imsPanelItems.add(new IMSCustomItem(textColor, IMSMsg.get().getMsg(
				R.string.sdk_version)
				+ " " + APIVersionInfo.getVersionName()));
		
		imsPanelItems.add(new IMSCustomItem(textColor, IMSMsg.get().getMsg(
				R.string.server)
				+ " " + stripServer(Prefs.get().getServerURL())));

		panels.add(new IMSCustomParent(imsPanelItems));

		// The close button's listener closes the dialog with the help operation code rather than a
		// plain close.
		IMSDialog.get().showPanelDialog(
				IMSMsg.get().getMsg(R.string.about_gvid),
				IMSHelper.getColor(R.color.blue),
				R.drawable.gvid_dialog_info_82px,
				panels,
				null,
				"",
				0,
				IMSMsg.get().getMsg(R.string.btn_close),
				"",
				"",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IMSDialog.get().closeDialog(SpecialOps.OP_SHOW_HELP);
					}
				}, null, null, null, null, null);
	}

	public void showPalmEnrollDialog(View.OnClickListener cancelListener,
			View.OnClickListener beginListener) {
		// Cancel left and Begin right, with cancelListener and beginListener in matching slots.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_info_82px,
				IMSHelper.getColor(R.color.blue),
				IMSMsg.get().getMsg(R.string.title_palm_enroll),
				IMSMsg.get().getMsg(R.string.palm_enroll),
				IMSMsg.get().getMsg(R.string.btn_cancel),
				"",
				IMSMsg.get().getMsg(R.string.btn_begin),
				cancelListener, null,
				beginListener, null, null, null);
	}

	public void showPalmSelectDialog(View.OnClickListener leftListener,
			View.OnClickListener rightListener) {
		// Left and Right labels map to leftListener and rightListener; the middle slot is empty.
		IMSDialog.get().showDialog(
				R.drawable.gvid_dialog_info_82px,
				IMSHelper.getColor(R.color.blue),
				IMSMsg.get().getMsg(R.string.title_palm_choose),
				IMSMsg.get().getMsg(R.string.palm_choose),
				IMSMsg.get().getMsg(R.string.btn_left),
				"",
				IMSMsg.get().getMsg(R.string.btn_right),
				leftListener, null,
				rightListener, null, null, null);
	}
}
