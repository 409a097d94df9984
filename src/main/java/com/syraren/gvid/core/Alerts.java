/*
 * Drives the app's alert, registration and enrollment screens: it counts and shows messages,
 * registers a user id, checks for pending enrollments, and offers dialogs to stop, skip, hide or
 * restart enrollments. Click handlers act only when Working reports no job in progress, and they
 * mark it busy before acting. SDK work runs on new background threads, and failures are handed to
 * Working.setWorking(ex). Per-user Prefs flags such as show_check_email_dialog,
 * show_reg_complete_dialog and show_begin_enrollment_dialog carry state from one step to the next.
 * A typical path is registration dialog, registerUser, then showMailDialog or checkEnrollments,
 * and from there processEnrollments or checkMessages, ending in showMsg or showNoMsgs; many
 * branches finish with SpecialOps.setProceed(true) followed by an op code.
 */
package com.syraren.gvid.core;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.ToastBack;
import com.syraren.gvid.ui.ToastHelper;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMSException;
import com.syraren.ims.api.IMSMessage;
import com.syraren.ims.api.IMSMessageInfo;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.dialog.IMSCanCloseListener;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.preview.palm.rrpalm.PalmRRPreview;
import com.syraren.ims.listeners.IMSGetMessagesListener;
import com.syraren.ims.listeners.IMSResponseListener;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * The four listener callbacks below are empty, so this object reacts to none of those events; the
 * flows here query SDK directly instead.
 */
public class Alerts implements IMSGetMessagesListener {
  /**
   * Shared instance; the constructor overwrites it, so get() returns whichever Alerts was
   * constructed most recently.
   */
  protected static Alerts ah = null;

  public Alerts() {
    ah = this;
  }

  /**
   * Creates the instance on first use; later calls return the same object unless another Alerts is
   * constructed.
   */
  public static Alerts get() {
    if (ah == null)
      ah = new Alerts();
    return ah;
  }

  /**
   * Palm-choice callbacks assigned in processEnrollments when the palm-select dialog opens;
   * palmDialogLeft and palmDialogRight run one of them and then clear both.
   */
  protected OnClickListener leftListener = null;
  protected OnClickListener rightListener = null;

  @Override
  public void onMessagePullFailed(String messageId, IMSException exception) {

  }

  @Override
  public void onMessagePulled(IMSMessage message) {

  }

  @Override
  public void onMessageReceivedFailed(String messageId, IMSException exception) {

  }

  @Override
  public void onMessagesReceived(List<String> messageIds, String userId) {
  }

  /**
   * Offers three choices for one alert: cancel through the given listener, skip, or delete.
   * Nothing is shown when msgId is empty. Skip and delete each run on a new thread, and only when
   * no other work is in progress.
   */
  public void handleAbandonMessage(final String userId, final String msgId, final String rejectReason, final OnClickListener cancelListener) {
    if (IMSHelper.notEmpty(msgId)) {
      DialogHelper.get().showAlertReturnSkipDeleteDialog(R.string.title_delete_alert, R.string.abandon_msg,
          cancelListener,
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // The Working flag guards against double taps: a second tap while the first job is
              // still running is ignored.
              if (!Working.get().isWorking()) {
                Working.get().setWorking(true);
                Thread th = new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // Skips the alert, drops the user's cached infos and refreshes warnings
                      // before the toast; the registration-check op runs only after the toast
                      // ends. Any exception in these steps goes to Working and no toast is shown.
                      SDK.get().skipAlert(msgId);
                      SDK.get().clearMsgInfos(userId);
                      BtnHelper.get().updateWarnings(null);
                      ToastHelper.get().show(IMSMsg.get().getMsg(R.string.title_alert_skipped), new ToastBack() {
                        @Override
                        public void doneToasting() {
                          SpecialOps.setProceed(true);
                          SpecialOps.doOpBack(SpecialOps.OP_CHECK_REGISTRATION);
                        }
                      });
                    } catch (Exception ex) {
                      Working.get().setWorking(ex);
                    }
                  }
                });
                th.start();
              }
            }
          },
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!Working.get().isWorking()) {
                Working.get().setWorking(true);
                final Thread th = new Thread(new Runnable() {
                  @Override
                  public void run() {
                    // deleteMsg clears or reports the working flag itself, so this thread needs no
                    // handling of its own.
                    deleteMsg(userId, msgId, rejectReason);
                  }
                });
                th.start();
              }
            }
          });

    }
  }

  /**
   * Removes the alert, clears cached infos, then marks it read with the reason. Only a successful
   * mark shows the toast and navigates back; if marking returns false the working flag is cleared
   * and nothing further happens here.
   */
  public void deleteMsg(final String userId, final String msgId, final String rejectReason) {
    try {
      // The alert is removed before markAsRead, so an exception during removal means the mark is
      // never attempted.
      SDK.get().alertRemove(msgId);
      SDK.get().clearMsgInfos(userId);
      boolean marked = SDK.get().markAsRead(userId, msgId, rejectReason);
      if (marked)
        ToastHelper.get().show(IMSMsg.get().getMsg(R.string.title_alert_deleted), new ToastBack() {
          @Override
          public void doneToasting() {
            SpecialOps.setProceed(true);
            SpecialOps.doOpBack(SpecialOps.OP_CHECK_REGISTRATION);
          }
        });
      else
        Working.get().setWorking(false);
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  /**
   * Renders the message through SDK, with the main activity as the response listener, and returns
   * its id, or "" for null. An exception while rendering is passed to Working, but the id is still
   * returned.
   */
  public String showMsg(IMSMessage msg) {
    if (msg != null)
      try {
        msg.getId();

        String userId = Prefs.get().getUserId();

        SDK.get().isEnrolled(userId, msg);

        SDK.get().renderMessage("showMsg", msg, ActivityHelper.activity, MainActivity.get(), true);
      } catch (Exception ex) {
        Working.get().setWorking(ex);
      }
    return msg != null ? msg.getId() : "";
  }

  /**
   * Adds up the counts for every stored user and pushes the total to the alert badge. With no
   * users list the badge shows 0; users with 2 and 0 messages give 2.
   */
  public int getMessageCount() {
    int msgCount = 0;
    List<String> users = Prefs.get().getUsers();
    if (users != null)
      for (String userId : users)
        msgCount += getMessageCount(userId);
    UI.get().setAlertText(msgCount);
    return msgCount;
  }

  /**
   * Only a registered device is queried. An unregistered user, an IOException or a null result
   * each give 0 for that user.
   */
  public int getMessageCount(String userId) {
    IMSMessageInfo[] msgInfos = null;
    try {
      if (SDK.get().isDeviceRegistered(userId))
        msgInfos = SDK.get().getMessagesForUser(userId, false);
    } catch (IOException ex) {
    }
    int msgCount = 0;
    if (msgInfos != null)
      msgCount += msgInfos.length;
    return msgCount;
  }

  /**
   * Runs registration on a new thread. An already registered device goes straight to
   * checkEnrollments with both hide flags true. Otherwise the person is looked up and an email is
   * sent, and the mail dialog opens only when sending succeeds.
   */
  public void registerUser(final String userId, final String errorMsg, final int msgColor,
      final OnClickListener renderMessageListener, final boolean registered) {
    final Thread th = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The timed-out flag is reset only for a new registration; the already-registered path
          // leaves it as it was.
          if (!registered)
            CheckDeviceRegistration.setTimedOut(false);
          Prefs.get().addUser(userId);
          BtnHelper.get().updateWarnings(null);
          // The current dialog is closed before either branch may open the next one.
          DialogHelper.get().closeDialog(true);
          if (registered)
            checkEnrollments(userId, renderMessageListener, true, true);
          else {
            // When no person matches the id, this branch does nothing further.
            IMSPerson person = SDK.get().getPersonWithUserId(userId);
            if (person != null)
              try {
                Prefs.get().addUser(userId);
                CheckDeviceRegistration.setTimedOut(false);
                boolean emailSent = SDK.get().sendEmailToUser(userId);
                if (emailSent) {
                  // Arms the completion toast and marks it as not yet shown, so
                  // showRegCompleteToast shows it once registration is confirmed.
                  Prefs.get().setPref("reg_complete_dialog_shown", userId, false);
                  Prefs.get().setPref("show_reg_complete_dialog", userId, true);
                  showMailDialog(userId, errorMsg, msgColor, renderMessageListener, false, registered);
                } else {
                  Working.get().setWorking(false);
                  // When the email is not sent, the working flag is cleared and the user is stored
                  // as neither registered nor registering.
                  Prefs.get().setPref("registered", userId, false);
                  Prefs.get().setPref("registering", userId, false);
                }
              } catch (Exception ex) {
                // A failure here marks the registration check as timed out before the exception is
                // reported.
                CheckDeviceRegistration.setTimedOut(true);
                Working.get().setWorking(ex);
              }
          }
        } catch (Exception ex) {
          Working.get().setWorking(ex);
          // An outer failure also shows an unexpected-error dialog whose tag includes the user's
          // name.
          DialogHelper.get().showUnexpectedError("checkDeviceRegistration" + Prefs.getUserName(userId), ex);
        }
      }
    });
    th.start();
  }

  /**
   * Shows the check-email dialog only while show_check_email_dialog is set for the user. The flag
   * is cleared as the dialog opens and set again only by the resend button or a network failure.
   * With the flag off, warnings are updated with false and no dialog appears.
   */
  public void showMailDialog(final String userId, String msg, final int msgColor,
      final OnClickListener renderMessageListener, boolean closeDialog, final boolean registered) {
    if (closeDialog)
      DialogHelper.get().closeDialog();
    BtnHelper.get().updateWarnings(null);
    boolean showIt = Prefs.get().getPref("show_check_email_dialog", userId, false);
    if (showIt) {
      Prefs.get().setPref("show_check_email_dialog", userId, false);
      // Re-arms the registration-complete toast each time the dialog opens.
      Prefs.get().setPref("show_reg_complete_dialog", userId, true);
      DialogHelper.get().showMailDialog(userId, msg, msgColor,
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Resend button: with the network up and no job running, it re-arms the dialog flag,
              // shows a mail wait dialog, and reruns registerUser with a green email-sent message
              // and no render listener.
              if (Working.get().isNetworkAvailable(false)) {
                if (!Working.get().isWorking()) {
                  Working.get().setWorking(true);
                  Prefs.get().setPref("show_check_email_dialog", userId, true);
                  DialogHelper.get().setCloseDialog(true);
                  IMSDialog.get().showWaitDialog(R.drawable.gvid_dialog_mail_icon_82px, IMSHelper.getColor(R.color.highlight));
                  DialogHelper.get().setCloseDialog(true);
                  registerUser(userId, IMSMsg.get().getMsg(R.string.info_email_sent), R.color.green,
                      null, registered);
                }
              } // if network is up
              else {// prepare to re-load this dialog
                // Without a network the flag is re-armed and this dialog reopens at once, showing
                // a red network error.
                Prefs.get().setPref("show_check_email_dialog", userId, true);
                showMailDialog(userId, IMSMsg.get().getMsg(R.string.title_network_error), R.color.red, renderMessageListener, closeDialog, registered);
              }
              BtnHelper.get().updateWarnings(null);
            }
          },
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Second button: starts the device-registration check and moves to the user-status
              // op. It is ignored when offline or while a job is running.
              if (Working.get().isNetworkAvailable(false) && !Working.get().isWorking()) {
                Working.get().setWorking(true);
                CheckDeviceRegistration.startCheckingDeviceRegistration(userId);
                BtnHelper.get().updateWarnings(null);
                SpecialOps.setProceed(true);
                SpecialOps.doOpBack(SpecialOps.OP_CHECK_USER_STATUS);
              }
            }
          });
    }
    else
      BtnHelper.get().updateWarnings(false);
  }

  /**
   * The device counts as registered only for a non-empty userId that SDK confirms, and that result
   * is stored through setRegistered. The already-registered warning appears only when the device
   * is registered and a person was found; otherwise the error text is "".
   */
  public void showRegistrationDialog(final String userId, boolean error, IMSPerson person) {
    boolean personFound = person != null;
    boolean registered = IMSHelper.notEmpty(userId) && SDK.get().isDeviceRegistered(userId, true);
    SDK.get().setRegistered(userId, registered);
    showRegistrationDialog((registered && personFound ? IMSMsg.get().getMsg(R.string.warn_already_registered) : ""), userId, error, person);
  }

  /**
   * Shows no dialog itself: it arms the email-dialog flag, queues the registration-check op and
   * resumes the main activity. When no main activity exists, only the flags are set.
   */
  public void showEmailDialog(final String user) {
    SpecialOps.setProceed(true);
    Prefs.get().setPref("show_check_email_dialog", user, true);
    SpecialOps.setSpecialOp(SpecialOps.OP_CHECK_REGISTRATION);
    if (MainActivity.get() != null)
      MainActivity.get().resume(false);
  }

  /**
   * The user-id dialog is built only when useError is true; the error text is shown in red.
   */
  public void showRegistrationDialog(final String error, final String userId, boolean useError, final IMSPerson person) {
    if (useError) {
      try {
        DialogHelper.get().showUserDialog(R.string.title_register_user,
            R.string.user_id, userId, error, IMSHelper.getColor(R.color.red),
            null,
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                // Cancel asks the user to confirm stopping registration. Its first button reopens
                // registration through the three-argument overload, which re-checks the device;
                // its second button only refreshes warnings.
                if (!Working.get().isWorking()) {
                  Working.get().setWorking(true);
                  DialogHelper.get().showAlertDialog(R.string.title_stop_registration, 0, R.string.btn_cancel, R.string.btn_ok,
                      new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          if (!Working.get().isWorking())
                            showRegistrationDialog(userId, true, person);
                        }
                      },
                      new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          BtnHelper.get().updateWarnings(null);
                        }
                      });
                }
              }
            },
            new OnClickListener() {
              @Override
              public void onClick(View v) {
                // Submit shows a wait dialog and does the lookup on a new thread, so the network
                // calls stay off the click thread.
                if (!Working.get().isWorking()) {
                  Working.get().setWorking(true);
                  DialogHelper.get().showWaitDialog();
                  DialogHelper.get().setCloseDialog(true);
                  Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        ActivityHelper.setActivity(MainActivity.get());
                        if (v instanceof EditText) {
                          final String userId = ((EditText) v).getText().toString().trim();
                          boolean registered = SDK.get().isDeviceRegistered(userId, true);
                          IMSPerson person = SDK.get().getPersonWithUserId(userId);
                          // A device registered on the server whose id is already stored locally
                          // gets the already-registered warning again. Any other case continues to
                          // registration when the person exists.
                          if (registered && Prefs.get().hasUserId(userId)) {
                            showRegistrationDialog(IMSMsg.get().getMsg(R.string.warn_already_registered), userId, true, person);
                          } else {
                            try {
                              if (person != null) {
                                // For an unregistered device the email and completion flags are
                                // set to true. For a registered one they are false, and
                                // registerUser goes straight to checkEnrollments. The
                                // enrollment-start dialog is armed in both cases.
                                Prefs.get().setPref("show_reg_complete_dialog", userId, !registered);
                                Prefs.get().setPref("show_check_email_dialog", userId, !registered);
                                Prefs.get().setPref("show_begin_enrollment_dialog", userId, true);
                                registerUser(userId, "", R.color.green, null, registered);
                              } else {
                                // An unknown id reopens the dialog with an invalid-id warning and
                                // no person.
                                showRegistrationDialog(IMSMsg.get().getMsg(R.string.warn_invalid_user_id), userId, true, null);
                              }
                              BtnHelper.get().updateWarnings(null);
                            } catch (Exception ex) {
                              DialogHelper.get().closeDialog();
                              Working.get().setWorking(ex);
                            }
                          }
                        } else {
                          DialogHelper.get().closeDialog();
                        }
                      } catch (Exception ex) {
                        DialogHelper.get().closeDialog();
                        Working.get().setWorking(ex);
                      }
                    }
                  });
                  th.start();
                }
              }
            },
            null,
            new IMSCanCloseListener() {
              @Override
              public Boolean canClose(View v) {
                Boolean canClose = true;
                if (v instanceof EditText) {
                  String userId = ((EditText) v).getText().toString().trim();
                  if (!IMSHelper.isValidEmail(userId)) {
                    DialogHelper.get().setError(R.string.warn_invalid_email, IMSHelper.getColor(R.color.red));
                    canClose = false;
                  }
                }
                return canClose;
              }
            });
      } catch (Exception ex) {
        Working.get().setWorking(ex);
      }
    }
  }

  /**
   * Works on a new thread. A registered device stops the registration check; if the completion
   * toast is armed, checkEnrollments runs on another thread after the toast, otherwise it runs at
   * once. A device that is not registered gets the mail dialog instead.
   */
  public void checkRegistration(final String userId, final OnClickListener processMsgsListener, final boolean hideSkippedEnrollments,
      final boolean hideSkippedAlerts) {
    Thread th = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          SpecialOps.enrolling = false;
          // Boxed result: a null answer is treated the same as not registered.
          Boolean registered = SDK.get().isDeviceRegistered(userId, true);
          if (registered != null && registered) {
            CheckDeviceRegistration.stopChecking();
            // The toast check uses the current user from Prefs, while the enrollment check that
            // follows uses userId.
            if (!Alerts.get().showRegCompleteToast(Prefs.get().getCurrentUser(), new ToastBack() {
              @Override
              public void doneToasting() {
                Thread th = new Thread(new Runnable() {
                  @Override
                  public void run() {
                    checkEnrollments(userId, processMsgsListener, hideSkippedEnrollments, hideSkippedAlerts);
                  }
                });
                th.start();
              }
            }))
              checkEnrollments(userId, processMsgsListener, hideSkippedEnrollments, hideSkippedAlerts);
          }
          else
            showMailDialog(userId, "", R.color.green, processMsgsListener, false, registered);
        } catch (Exception ex) {
          Working.get().setWorking(ex);
        }
      }
    });
    th.start();
  }

  /**
   * Chooses between enrolling and showing messages. A user with zero pending enrollments counts as
   * enrolled. When findUnenrolledUser is set and this user is enrolled, an unenrolled user from
   * SDK is used instead. Unenrolled users go to the start dialog or to processEnrollments;
   * enrolled users go to checkMessages.
   */
  public void checkEnrollments(final String enrolledUserId, final OnClickListener processMsgsListener, boolean hideSkippedEnrollments,
      boolean hideSkippedAlerts) {
    String user = enrolledUserId;
    boolean enrolled = false;

    try {
      SDK.get().getAllPendingEnrollments(user);

      boolean shown = Prefs.get().getPref("reg_complete_dialog_shown", user, false);
      if (shown)
        BtnHelper.get().updateWarnings(null);

      int enrollmentCount = SDK.get().getPendingEnrollmentCount(user, hideSkippedEnrollments);

      // A count of 0 leads to checkMessages; a count of 2 leads to the enrollment path.
      enrolled = enrollmentCount == 0;

      if (SpecialOps.findUnenrolledUser && enrolled) {
        String newUser = SDK.get().getUnEnrolledUser();
        if (IMSHelper.notEmpty(newUser)) {
          user = newUser;
          enrolled = false;
          SDK.get().getPendingEnrollmentCount(user, hideSkippedEnrollments);
        }
      }
      String userId = user;
      // Cleared on every pass, so the switch to another user happens at most once for each time
      // the flag is set.
      SpecialOps.findUnenrolledUser = false;
      Prefs.get().addUser(userId);
      if (!enrolled) {
        boolean showEnrollStart = Prefs.get().getPref("show_begin_enrollment_dialog", userId, false);
        // The start dialog is shown at most while show_begin_enrollment_dialog is set. Working is
        // cleared first so either button can act. The first button opens the stop-enrollment
        // dialog with no enroll id, and the second processes enrollments on a new thread.
        if (showEnrollStart) {
          Working.get().setWorking(false);
          DialogHelper dh = DialogHelper.get();
          dh.showInfoCancelStartDialog(R.string.title_enrollment_start,
              IMSMsg.get().getMsg(R.string.enrollment_start),
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (!Working.get().isWorking()) {
                    Working.get().setWorking(true);
                    Thread th = new Thread(new Runnable() {
                      @Override
                      public void run() {
                        Alerts.get().stopEnrollments(null, userId, true);
                      }
                    });
                    th.start();
                  }
                }
              },
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (!Working.get().isWorking()) {
                    Working.get().setWorking(true);
                    Thread th = new Thread(new Runnable() {
                      @Override
                      public void run() {
                        processEnrollments(MainActivity.get(), hideSkippedEnrollments, hideSkippedAlerts);
                      }
                    });
                    th.start();
                  }
                }
              });
        } else {
          processEnrollments(MainActivity.get(), hideSkippedEnrollments, hideSkippedAlerts);
        }
      } else {
        checkMessages(MainActivity.get(), hideSkippedAlerts);
      }
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  /**
   * Shows the registration-complete toast once each time it is armed, clearing the show flag and
   * setting the shown flag before toasting. It returns true only when the toast is shown, and then
   * the caller's continuation runs from back. An empty userId or an unarmed flag returns false
   * without calling back.
   */
  public boolean showRegCompleteToast(String userId, ToastBack back) {
    boolean shown = false;
    BtnHelper.get().updateWarnings(null);
    if (IMSHelper.notEmpty(userId)) {
      if (Prefs.get().getPref("show_reg_complete_dialog", userId, false)) {
        Prefs.get().setPref("reg_complete_dialog_shown", userId, true);
        Prefs.get().setPref("show_reg_complete_dialog", userId, false);
        shown = true;
        ToastHelper.get().show(R.string.title_registration_complete, R.drawable.round_corner_green, R.drawable.round_corner_green,
            back);
      }
    }
    return shown;
  }

  public boolean showEnrollmentCompleteDialog(String userId, boolean hideSkippedEnrollments) {
    boolean shown = false;
    if (IMSHelper.notEmpty(userId)) {
      shown = Prefs.get().getPref("show_enrollment_complete_msg" + userId, false);
      if (shown) {
        Prefs.get().setPref("show_enrollment_complete_msg" + userId, false);
        // show_no_msgs_dialog is set to true, and set back to false only while the completion
        // dialog is open with zero enrollments left; both buttons set it to true again. The method
        // returns true even when enrollments remain and no dialog appears.
        Prefs.get().setPref("show_no_msgs_dialog", true);
        if (SDK.get().getPendingEnrollmentCount(userId, hideSkippedEnrollments) == 0) {
          Prefs.get().setPref("show_no_msgs_dialog", false);
          DialogHelper.get().showCheckDialog(R.string.title_enrollment_complete, "", new OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (!Working.get().isWorking()) {
                    Working.get().setWorking(true);
                    Prefs.get().setPref("show_no_msgs_dialog", true);
                    SpecialOps.setProceed(true);
                    SpecialOps.doOpBack(SpecialOps.OP_SHOW_HOW_TO);
                  }
                }
              },
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  // if clicking ok when not working, we proceed to checkMessages
                  if (!Working.get().isWorking()) {
                    Working.get().setWorking(true);
                    Thread th = new Thread(new Runnable() {
                      @Override
                      public void run() {
                        Prefs.get().setPref("show_no_msgs_dialog", true);
                        checkMessages(MainActivity.get(), true);
                      }
                    });
                    th.start();
                  }
                  else {
                    // When busy, it logs and clears the working flag, so the next tap can go
                    // ahead.
                    Log.w(Alerts.this.getClass().getSimpleName(), ".showEnrollmentCompleteDialog().closeListener.onClick: Working.get().isWorking!  Cannot proceed. ");
                    Working.get().setWorking(false);
                  }
                }
              });
        }
      }
    }
    return shown;
  }

  // looks through the users for a pending enrollment and renders the first one found
  public void processEnrollments(IMSResponseListener responseListener, boolean hideSkippedEnrollments, boolean hideSkippedAlerts) {
    boolean done = false;
    boolean checkEnrollments = false;
    boolean checkMsgs = false;
    IMSMessage[] msgs = null;
    IMSMessage enrollment = null;
    String userId = "";
    int numUsers, msgNum, userPos;
    JSONObject metadata = new JSONObject();
    List<String> users;

    try {
      users = Prefs.get().getUsers();
      numUsers = users != null && users.size() > 0 ? users.size() : 0;
    } catch (Exception ex) {
      Working.get().setWorking(ex);
      return;
    }

    // Walks the users in stored order. The first non-null pending enrollment of a registered user
    // ends both loops. A null entry shows a toast and moves to the next entry. An exception for
    // one user is reported and the walk goes on with the next user.
    if (numUsers > 0) {
      userPos = 0;
      while (!done) {
        try {
          userId = users.get(userPos);
          if (IMSHelper.notEmpty(userId)) {
            metadata.put("response_path", SDK.get().getServerURL(false));
            boolean registered = SDK.get().isDeviceRegistered(userId);
            if (registered) {
              msgs = SDK.get().getPendingEnrollments(userId, hideSkippedEnrollments);
              if (msgs != null && msgs.length > 0) {
                msgNum = 0;
                while (!done && msgNum < msgs.length) {// check every pending enrollment
                  enrollment = msgs[msgNum];
                  if (enrollment != null) {
                    done = true;
                    checkEnrollments = true;
                    checkMsgs = false;
                    IMSMessageInfo.EnrollInfo ei = enrollment.getEnrollInfo();
                    if (ei != null) {
                      // For a passphrase enrollment, digits are shown only when voiceDigits is
                      // non-null and non-empty.
                      if (SDK.get().matchCaptureType(ei.captureType, "passphrase")) {
                        boolean showDigits = ei.voiceDigits != null && ei.voiceDigits.length > 0;
                        Prefs.get().setShowDigits(userId, showDigits);
                      }
                    }
                    break;
                  }
                  else {  //check the next pending enrollment
                    ToastHelper.get().show("Template not found!");
                    msgNum++;
                  }
                }
                if (checkMsgs) {
                  SpecialOps.enrolling = false;
                  SpecialOps.enrollingPalm = false;
                  SDK.get().clearMsgInfos(userId);
                }
              }
            }
          }
        } catch (Exception ex) {
          // If reporting the exception throws in turn, that second error is reported and the
          // method returns without rendering.
          try {
            Working.get().setWorking(ex);
          } catch (Exception e) {
            Working.get().setWorking(e);
            return;
          }
        }

        // The walk ends after the last user or once an enrollment is found. With three users and
        // an enrollment at index 1, it stops after userPos becomes 2.
        userPos++;
        if (userPos >= numUsers || done) {
          done = true;
        }
      }
    }
    try {
      BtnHelper.get().updateWarnings(null);
      // A palm enrollment goes through the palm dialogs and returns early; any other enrollment is
      // rendered directly.
      if (checkEnrollments && enrollment != null) {// render the pending enrollment found
        final IMSMessage palmEnrollment = enrollment;
        final IMSMessageInfo.EnrollInfo ei = palmEnrollment.getEnrollInfo();
        final String user = userId;
        if (ei != null && SDK.get().matchCaptureType(ei.captureType, "palm")) {
          SpecialOps.enrollingPalm = true;
          // The right palm is the default until Left is chosen.
          PalmRRPreview.setLeftPalm(false);
          DialogHelper.get().showPalmEnrollDialog(
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  try {
                    // The first button stops enrollments using this palm enrollment's id, for the
                    // user it belongs to.
                    Alerts.get().stopEnrollments(SDK.get().getEnrollId(palmEnrollment), user, true);
                  } catch (Exception ex) {
                    Working.get().setWorking(ex);
                  }
                }
              },
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  // When SDK.getBioId returns 0, setBioId stores 2 under palm_bio_type for the
                  // user before the palm choice opens.
                  int bioId = SDK.getBioId(user, 0);
                  if (bioId == 0)
                    setBioId(user, 2);
                  // The palm to enroll is chosen (the right one unless Left is tapped), then its
                  // tutorial shows.
                  final OnClickListener tutorial = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      SpecialOps.setProceed(true);
                      SpecialOps.doOpBack(SpecialOps.OP_TUTORIAL_PALM);
                    }
                  };
                  // Left sets the left-palm flag and then runs the tutorial; Right is the tutorial
                  // itself, so setLeftPalm(false) from above still holds.
                  leftListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      PalmRRPreview.setLeftPalm(true);
                      tutorial.onClick(v);
                    }
                  };
                  rightListener = tutorial;
                  DialogHelper.get().showPalmSelectDialog(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      palmDialogLeft(v);
                    }
                  }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      palmDialogRight(v);
                    }
                  });
                }
              });
          return;
        } else {
          renderEnrollMessage(enrollment);
        }
      }
      else if (checkMsgs) {//no enrollment to render, check the messages instead
        SpecialOps.enrolling = false;
        SpecialOps.enrollingPalm = false;
        checkMessages(MainActivity.get(), hideSkippedAlerts);
      }
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  /**
   * Looks up the user's enrollment for the palm algorithm's bio type and renders it; a null
   * enrollment renders nothing.
   */
  public void renderPalm(String user) {
    try {
      SpecialOps.enrollingPalm = true;
      SDK.getBioId(user, 0);
      CaptureAlgorithm palmAlgo = CaptureAlgorithm.get("palm");
      IMSMessage enrollment = SDK.get().getEnrollmentMsg(user, palmAlgo.getBioType());
      renderEnrollMessage(enrollment);
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  /**
   * Marks enrolling and turns off the start dialog for the current Prefs user before rendering. A
   * null enrollment changes nothing.
   */
  public void renderEnrollMessage(IMSMessage enrollment) {
    if (enrollment != null) {
      try {
        SpecialOps.enrolling = true;
        Prefs.get().setPref("show_begin_enrollment_dialog", Prefs.get().getCurrentUser(), false);
        SDK.get().renderMessage("renderEnrollMessage", enrollment, ActivityHelper.activity, MainActivity.get(), true);
      } catch (Exception ex) {
        Working.get().setWorking(ex);
      }
    }
  }

  /**
   * Clears notification 1 first, then finds the first registered user who has a message, stores
   * that user and processes the message. When there is none, every user's messages are recounted
   * into UI.alertCount and the no-messages path runs.
   */
  public void checkMessages(IMSResponseListener responseListener, boolean hideSkippedAlerts) {
    try {
      SpecialOps.enrolling = false;
      IMSMessage msg = null;
      IMSHelper.get().removeNotification(1);
      List<String> users = Prefs.get().getUsers();
      if (users != null && users.size() > 0) {
        for (String user : users)
          if (IMSHelper.notEmpty(user) && SDK.get().isDeviceRegistered(user)) {
            msg = SDK.get().getFirstMessageForUser(user, hideSkippedAlerts);
            if (msg != null) {
              Prefs.get().addUser(user);
              break;
            }
          }
      }
      if (msg != null)
        processMsg(msg);
      else {
        UI.alertCount = get().getMessageCount();
        showNoMsgs(UI.alertCount);
      }
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  /**
   * getMessageCount already sets the badge, and the count is set again here before showing the
   * message or the no-messages toast.
   */
  public void processMsg(IMSMessage msg) {
    int mc = getMessageCount();
    UI.get().setAlertText(mc);
    if (msg != null)
      showMsg(msg);
    else {
      showNoMsgs(mc);
    }
  }

  /**
   * The toast appears once each time show_no_msgs_dialog is armed, and the flag is cleared first;
   * Working is cleared after the toast ends. When the flag is off, only the badge is updated and
   * Working is left untouched.
   */
  public void showNoMsgs(int msgCount) {
    UI.get().setAlertText(msgCount);
    if (Prefs.get().getPref("show_no_msgs_dialog", false)) {
      Prefs.get().setPref("show_no_msgs_dialog", false);
      ToastHelper.get().show(IMSMsg.get().getMsg(R.string.title_no_alerts), new ToastBack() {
        @Override
        public void doneToasting() {
          Working.get().setWorking(false);
        }
      });
      // A pending alert-press timer is ended and cleared; without one, only an info line is
      // logged.
      if (SDK.alertPressedTime != null) {
        SDK.end("showNoMsgs", SDK.alertPressedTime, "Time to No Alerts");
        SDK.alertPressedTime = null;
      }
      else
        SDK.info("showNoMsgs: No Alerts");
    }
  }

  /**
   * Builds three listeners and shows one of two dialogs. With no enroll id the dialog offers
   * restart and close; with one it offers restart, hide and close.
   */
  public void stopEnrollments(final String lastEnrollId, final String userId, final boolean checkReg) {
    SpecialOps.enrolling = false;
    SpecialOps.enrollingPalm = false;
    OnClickListener restartListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Working.get().isWorking()) {
          Working.get().setWorking(true);
          Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // Restart: for a palm enrollment it stores bio id 2 and un-skips the hidden palm
                // enrollments among all pending ones, then rechecks registration when checkReg is
                // set. A failure returns before the recheck.
                IMSMessage enrollment = SDK.get().getEnrollmentMsg(userId, lastEnrollId);
                if (enrollment != null && "palm".equals(SDK.getCaptureType(enrollment))) {
                  // re-enable hidden enrollments
                  Alerts.get().setBioId(userId, 2);
                  SDK.get().unSkipHideEnrollments(SDK.get().getAllPendingEnrollments(userId), "palm");
                }
              } catch (Exception ex) {
                Working.get().setWorking(ex);
                return;
              }

              if (checkReg)
                Alerts.this.checkRegistration(userId, null, true, true);
            }
          });
          th.start();
        }
      }
    };
    OnClickListener hideListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Working.get().isWorking()) {
          Working.get().setWorking(true);
          // Hide: the SDK calls run on the click thread, hiding the palm capture type for palm and
          // then the enrollment itself. This happens only when there is an enroll id; without one
          // it goes straight to the info dialog.
          if (IMSHelper.notEmpty(lastEnrollId)) {
            try {
              IMSMessage enrollment = SDK.get().getEnrollmentMsg(userId, lastEnrollId);
              if ("palm".equals(SDK.getCaptureType(enrollment))) {
                SDK.get().hideCaptureType(userId, "palm");
              }
              SDK.get().hideEnrollment(lastEnrollId);
            } catch (Exception ex) {
              Working.get().setWorking(ex);
            }
            BtnHelper.get().updateWarnings(null);
          }
          Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // OK on the info dialog runs the user-status op through doOp on a new thread.
                DialogHelper.get().showInfoDialog(R.string.title_enrollment_hidden, R.string.enrollment_hidden, new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if (!Working.get().isWorking()) {
                      Working.get().setWorking(true);
                      Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                          try {
                            SpecialOps.setProceed(true);
                            SpecialOps.doOp(SpecialOps.OP_CHECK_USER_STATUS);
                          } catch (Exception ex) {
                            Working.get().setWorking(ex);
                          }
                        }
                      });
                      th.start();
                    }
                  }
                });
              } catch (Exception ex) {
                Working.get().setWorking(ex);
              }
            }
          });
          th.start();
        }
      }
    };
    OnClickListener closeListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Working.get().isWorking()) {
          Working.get().setWorking(true);
          Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // Close: a palm enrollment skips the whole palm capture type and stores 2; any
                // other skips that enrollment; with no id, all of the user's enrollments are
                // skipped.
                if (IMSHelper.notEmpty(lastEnrollId)) {
                  if ("palm".equals(SDK.get().getCaptureType(userId, lastEnrollId))) {
                    SDK.get().skipCaptureType(userId, "palm");
                    Prefs.get().setPref("palm_bio_type", userId, 2);
                  }
                  else
                    SDK.get().skipEnrollment(lastEnrollId);
                }
                else
                  SDK.get().skipEnrollments(userId, null);

                // The start dialog is re-armed only when no enroll id was given, meaning
                // everything was skipped.
                Prefs.get().setPref("show_begin_enrollment_dialog", userId, IMSHelper.isEmpty(lastEnrollId));

                BtnHelper.get().updateWarnings(null);
                SpecialOps.setProceed(true);
                if (checkReg)
                  checkRegistration(userId, null, true, true);
              } catch (Exception ex) {
                Working.get().setWorking(ex);
              }
            }
          });
          th.start();
        }
      }
    };
    if (IMSHelper.isEmpty(lastEnrollId))
      DialogHelper.get().showAlertRestartOKDialog(R.string.title_stop_enrollment, R.string.enrollment_stop, restartListener, closeListener);
    else
      DialogHelper.get().showAlertRestartHideOKDialog(R.string.title_stop_enrollment, R.string.enrollment_close, restartListener, hideListener, closeListener);
  }

  /**
   * A positive id is stored and zero or a negative id removes the pref; the argument is returned
   * unchanged. setBioId(u, 2) stores 2, and setBioId(u, 0) removes it.
   */
  public int setBioId(String userId, int bioId) {
    if (bioId > 0)
      Prefs.get().setPref("palm_bio_type", userId, bioId);
    else
      Prefs.get().removePref("palm_bio_type", userId);
    return bioId;
  }

  /**
   * Closes the palm dialog, then opens the stop dialog for the current user's palm message id, or
   * null when no palm message exists, which gives the dialog without a hide button.
   */
  public void stopPalmEnrollments(View v) {
    get().palmDialogClosing(v);
    try {
      String userId = Prefs.get().getUserId();
      IMSMessage pm = SDK.get().getCaptureTypeMsg(userId, "palm");
      stopEnrollments(pm != null ? SDK.get().getEnrollId(pm) : null, userId, true);
    } catch (Exception ex) {
      Working.get().setWorking(ex);
    }
  }

  public void palmDialogClosing(View v) {
    IMSDialog.get().closeDialog();
  }

  /**
   * Runs the stored callback at most once; both are then cleared, so a later tap does nothing
   * until processEnrollments sets them again.
   */
  public void palmDialogLeft(View v) {
    palmDialogClosing(v);
    if (leftListener != null)
      leftListener.onClick(v);
    leftListener = null;
    rightListener = null;
  }

  public void palmDialogRight(View v) {
    palmDialogClosing(v);
    if (rightListener != null)
      rightListener.onClick(v);
    leftListener = null;
    rightListener = null;
  }

}
