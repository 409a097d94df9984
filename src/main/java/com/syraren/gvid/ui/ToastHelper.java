/*
 * Shows a short text banner over the current activity and can notify a caller once the banner is
 * gone. Each overload turns a message id, an exception or plain text into a string, chooses two
 * background drawables and an optional ToastBack, and hands off until it reaches the four-argument
 * String version. That method finds an activity, then on the UI thread puts the customToastLayout
 * view into a PopupWindow, sizes it and shows it above layoutView. A two-second CountDownTimer
 * changes the text's look, dismisses the popup and then calls the listener.
 */
package com.syraren.gvid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

@SuppressLint("DefaultLocale")
public class ToastHelper {
  /**
   * Holds only the most recent countdown; each show overwrites it, and earlier timers keep running
   * on their own.
   */
  public static CountDownTimer timer = null;
  /**
   * Set by the constructor as well as by get(), so get() returns whichever instance was built
   * last.
   */
  protected static ToastHelper th    = null;

  public static ToastHelper get() {
    if (th == null) {
      th = new ToastHelper();
    }
    return th;
  }

  public ToastHelper() {
    th = this;
  }

  public void show(int msgId, Object obj) {
    show(msgId, obj, null);
  }

  public void show(int msgId, Object obj, ToastBack tm) {
    show(IMSMsg.get().getMsg(msgId, obj), tm);
  }

  public void show(int msgId, Object[] objs) {
    show(msgId, objs, null);
  }

  public void show(int msgId, Object[] objs, ToastBack tm) {
    show(IMSMsg.get().getMsg(msgId, objs), tm);
  }

  public void show(int msgId) {
    show(msgId, (ToastBack) null);
  }

  public void show(int msgId, ToastBack tm) {
    show(IMSMsg.get().getMsg(msgId), tm);
  }

  public void show(Exception e) {
    show(e, null);
  }

  public void show(Exception e, ToastBack tm) {
    show(IMSHelper.getCause(e), tm);
  }

  public void show(String txt) {
    show(txt, null);
  }

  /**
   * Plain text uses the dark blue drawable for the start look and the lighter blue one for the
   * full look.
   */
  public void show(String txt, ToastBack tm) {
    show(txt, R.drawable.round_corner_blue_dark, R.drawable.round_corner_blue, tm);
  }

  public void show(int msgId, int startDrawable, int fullDrawable) {
    show(msgId, startDrawable, fullDrawable, null);
  }

  public void show(int msgId, int startDrawable, int fullDrawable, ToastBack tm) {
    show(IMSMsg.get().getMsg(msgId), startDrawable, fullDrawable, tm);
  }

  public void show(String txt, int startDrawable, int fullDrawable) {
    show(txt, startDrawable, fullDrawable, null);
  }

  /**
   * If no activity is found or the text is empty, nothing is shown and the listener is never
   * called.
   */
  public void show(String txt, final int startDrawable, final int fullDrawable, final ToastBack toastBackListener) {
    final Activity currentActivity;
    if (MainActivity.get() != null) {
      currentActivity = MainActivity.get();
    } else {
      currentActivity = ActivityHelper.getActivity();
    }
    if (currentActivity != null && IMSHelper.notEmpty(txt)) {
      final Activity activity = currentActivity;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // If the toast layout cannot be obtained, no popup or timer is created and the listener
          // is never called.
          ViewGroup customToastLayout = (ViewGroup) IMSHelper.get().detachView(activity, R.id.customToastLayout);
          if (customToastLayout != null) {
            final PopupWindow popupWindow = new PopupWindow(customToastLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            final TextView textView = (TextView) customToastLayout.findViewById(R.id.customToastText);
            // These defaults, a height of 30, margins of 10 and a y offset of 0, are kept only
            // when alertView is absent.
            int alertHeight = 30;
            int alertMargin = 10;
            int yLoc = 0;

            ViewGroup alertView = (ViewGroup) ActivityHelper.findViewById(activity, R.id.alertView);
            if (alertView != null) {
              Rect layoutRect = new Rect();
              ViewGroup layoutView = (ViewGroup) ActivityHelper.findViewById(activity, R.id.layoutView);
              if (layoutView != null) {
                layoutView.getGlobalVisibleRect(layoutRect);
              }

              Rect alertViewRect = new Rect();
              alertView.getGlobalVisibleRect(alertViewRect);
              // The side margins are 20% of alertView's width each. For example, a width of 1000
              // and a height of 80 give margins of 200 and a yLoc of 280.
              alertMargin = ((alertViewRect.width() * 20) / 100);
              yLoc = (int) (alertViewRect.height() * 3.5);

              // Measure specs of zero mean UNSPECIFIED, so the text view reports its natural
              // height, which is then tripled.
              textView.measure(0, 0);
              alertHeight = textView.getMeasuredHeight() * 3;
            }

            textView.setHeight(alertHeight);
            textView.setText(txt);
            MarginLayoutParams mlp = (MarginLayoutParams) textView.getLayoutParams();
            mlp.setMargins(alertMargin, 0, alertMargin, 0);

            ViewGroup layoutView = (ViewGroup) ActivityHelper.findViewById(activity, R.id.layoutView);
            if (layoutView != null) {
              // Without layoutView the popup is never shown, but the timer below still runs,
              // dismisses the popup and notifies the listener.
              popupWindow.showAtLocation(layoutView, Gravity.FILL_HORIZONTAL, 0, yLoc);
            }

            // Counts down 2000 ms and fires onTick about every 250 ms.
            timer = new CountDownTimer(2000, 250) {
              @SuppressWarnings("deprecation")
              @Override
              public void onTick(long msLeft) {
                // First and last half second use the start look, the rest the full look
                if ((msLeft < 500) || (msLeft > 1500)) {
                  // For example, a tick with 1750 ms or 250 ms left lands here, while a tick with
                  // 1000 ms left takes the full look.
                  textView.setBackground(activity.getResources().getDrawable(startDrawable));
                  textView.setTextColor(IMSHelper.getColor(R.color.dark_gray));
                } else {
                  textView.setBackground(activity.getResources().getDrawable(fullDrawable));
                  textView.setTextColor(IMSHelper.getColor(R.color.white));
                }
              }

              @Override
              public void onFinish() {
                popupWindow.dismiss();

                if (toastBackListener != null) {
                  // The Handler binds to the looper of the thread running onFinish, so the
                  // listener is called 666 ms after the popup is dismissed.
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      toastBackListener.doneToasting();
                    }
                  }, 666);
                }
              };

            }.start();
          }
        }
      });
    }
  }
}
