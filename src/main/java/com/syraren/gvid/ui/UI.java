/*
 * Keeps a shared UI helper that drives the splash-to-main transition, shows or hides the progress
 * bar and wait spinner, and colors, wires and labels the alert, help, settings and warning
 * buttons. animateLogo scales the logo, then animateColor fades the background and, when the fade
 * ends, loads the main layout, installs a crash handler, binds the spinner and calls
 * updateButtons. Touch and click handlers go through handleClick, which highlights the touched
 * views, shows progress and then runs the supplied listener. Most view changes are posted through
 * runOnUiThread, so these methods can be called from any thread once MainActivity exists.
 */
package com.syraren.gvid.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSDisableTextWatcher;
import com.syraren.ims.api.dialog.IMSHelper;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

@SuppressLint("ResourceAsColor")
public class UI {
    /**
     * Set false while a color fade runs and true once the main layout has been loaded at its end.
     */
    public static boolean animDone = false;
    /**
     * Guards animateLogo so the intro animation runs at most once per process.
     */
    public static boolean aniShown = false;
    /**
     * Last count passed to updateAlertText; updateButtons reuses it to refresh button labels after
     * views are rebound.
     */
    public static int alertCount = 0;

    /**
     * Shared instance; the constructor overwrites it, so the most recently built UI is the one
     * get() returns.
     */
    protected static UI ui = null;

    public static UI get() {
	if (ui == null) {
	    ui = new UI();
	}
	return ui;
    }

    public UI() {
	super();
	ui = this;
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public void create(boolean working) {
    }

    /**
     * Wait spinner, rebound to the main layout's waitCursor view when the color fade ends.
     */
    public ProgressBar spinner = null;

    public ProgressBar getSpinner() {
	return spinner;
    }

    public void setSpinner(ProgressBar spinner) {
	this.spinner = spinner;
    }

    /**
     * Optional bar shown and hidden by showProgress and hideProgress; while null, both do nothing.
     */
    public ProgressBar customProgressBar = null;

    public void setProgressBar(ProgressBar progress) {
	customProgressBar = progress;
    }

    /**
     * Pairs the progress bar with the spinner so both switch together.
     */
    public void setProgress(boolean show) {
	if (show) {
	    showProgress();
	    showWaitCursor();
	} else {
	    hideProgress();
	    hideWaitCursor();
	}
    }

    public void showProgress() {
	if (customProgressBar != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    customProgressBar.setVisibility(View.VISIBLE);
		}
	    });
	}
    }

    public void hideProgress() {
	if (customProgressBar != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    // GONE removes the bar from layout, unlike hideWaitCursor, which keeps the spinner's
		    // space with INVISIBLE.
		    customProgressBar.setVisibility(View.GONE);
		}
	    });
	}
    }

    public void showWaitCursor() {
	if (MainActivity.get() != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    // showWaitCursorNow posts a second runnable, so the spinner appears one queue turn
		    // after this one runs.
		    showWaitCursorNow();
		}
	    });
	}
    }

    public void showWaitCursorNow() {
	if (spinner != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    spinner.setVisibility(View.VISIBLE);
		}
	    });
	}
    }

    public void hideWaitCursor() {
	if (MainActivity.get() != null) {
	    if (spinner != null) {
		MainActivity.get().runOnUiThread(new Runnable() {
		    public void run() {
			spinner.setVisibility(View.INVISIBLE);
		    }
		});
	    }
	}
    }

    public void animateLogo(Animator.AnimatorListener done) {
	// Later calls, including any made before the first one finishes, are ignored once aniShown is
	// set.
	if (!aniShown) {
	    aniShown = true;
	    animDone = false;
	    View imageButton = ActivityHelper.findViewById(ActivityHelper.activity, R.id.imageButton);

	    // Scales from 4x down to 1x on both axes, pivoting on the parent's center, so the logo
	    // appears to shrink into place.
	    final ScaleAnimation iconLogoAnim = new ScaleAnimation(4, 1, 4, 1,
		    Animation.RELATIVE_TO_PARENT, 0.5f, // Pivot X
		    Animation.RELATIVE_TO_PARENT, 0.5f); // Pivot Y
	    iconLogoAnim.setDuration(1000);
	    imageButton.startAnimation(iconLogoAnim);

	    iconLogoAnim.setAnimationListener(new AnimationListener() {
		public void onAnimationStart(Animation arg0) {
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationEnd(Animation arg0) {
		    // The color fade starts only after the scale ends, passing the caller's listener
		    // along.
		    animateColor(done);
		}
	    });
	}
    }

    public void animateColor(final Animator.AnimatorListener done) {
	animDone = false;
	ImageView image = (ImageView) ActivityHelper.findViewById(ActivityHelper.activity, R.id.imageButton);
	// Swaps in the white logo so it stays visible while the background fades from white.
	image.setImageResource(R.drawable.main_white_logo);

	final ViewGroup layoutView = (ViewGroup) ActivityHelper.findViewById(ActivityHelper.activity,
		R.id.layoutView);

	final ViewGroup logoLayout = (ViewGroup) ActivityHelper.findViewById(ActivityHelper.activity,
		R.id.logoLayout);
	final int colorFrom = IMSHelper.getColor(R.color.white);
	final int colorTo = IMSHelper.getColor(R.color.back_color);
	// ArgbEvaluator blends each color channel separately, so halfway through the fade the
	// background is a mix of white and back_color.
	final ValueAnimator colorAnimation = ValueAnimator.ofObject(
		new ArgbEvaluator(), colorFrom, colorTo);

	colorAnimation.setDuration(1000); // milliseconds
	colorAnimation.addUpdateListener(new AnimatorUpdateListener() {

	    public void onAnimationUpdate(ValueAnimator animator) {
		// Each frame recolors both layouts with the same value, so they change together; a layout
		// missing from the view is skipped.
		Object val = colorAnimation.getAnimatedValue();
		if (val instanceof Integer) {
		    int color = (int) val;
		    if (layoutView != null) {
			setBackgroundColor(layoutView, color);
		    }
		    if (logoLayout != null) {
			setBackgroundColor(logoLayout, color);
		    }
		}
	    }

	});
	colorAnimation.addListener(new AnimatorListenerAdapter() {

	    public void onAnimationEnd(Animator animator) {
	    	try {
		    animDone = true;
		    // Replacing the content view discards the splash views, so the spinner and buttons
		    // have to be looked up again afterward.
		    ActivityHelper.activity.setContentView(R.layout.activity_main);
		    addUncaughtExceptionHandler();
		    ActivityHelper.setActivity(ActivityHelper.activity);
		    setSpinner(
			    (ProgressBar) ActivityHelper.findViewById(ActivityHelper.activity, R.id.waitCursor));
		    // Called only after setContentView so the button lookups find views in the new layout.
		    updateButtons();
		    if (done != null) {
			// The caller's listener gets the color animator, not the earlier scale animation.
			done.onAnimationEnd(colorAnimation);
		    }
		} catch (Exception e) {
				// Any failure while switching layouts is handed to Working instead of propagating
				// out of the animator callback.
				Working.get().setWorking(e);
		}
	    }
	});
	try {
	    // Pauses 500 ms before the fade starts; if the thread is interrupted, the fade is skipped
	    // and the main layout is never loaded.
	    Thread.sleep(500);
	    colorAnimation.start();
	} catch (InterruptedException e1) {
	}
    }

    public void addUncaughtExceptionHandler() {
	// Replaces the process-wide default handler, so uncaught throwables on any thread reach
	// Working wrapped in an Exception.
	Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

	    public void uncaughtException(Thread t, Throwable e) {
		Working.get().setWorking(new Exception(e));
	    }
	});
    }

    /**
     * Progress appears first, then the listener runs at once on the calling thread with v as its
     * clicked view.
     */
    public void setProgressNow(View v, OnClickListener listener) {
	showProgress();
	showWaitCursor();
	if (listener != null) {
	    listener.onClick(v);
	}
    }

    /**
     * For each direct child, recolors both parent and child, so the parent gets the same colors
     * once per child; iconResId of zero or less leaves icons unchanged.
     */
    public void setChildrenBackgrounds(final ViewGroup parent,
	    final int textColor, final int backColor, final int iconResId) {
	if (MainActivity.get() != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    if (parent != null) {
			for (int kid = 0; kid < parent.getChildCount(); kid++) {
			    View btn = parent.getChildAt(kid);
			    setTextAndBackgroundColor(parent, btn, null,
				    textColor, backColor);
			    if (btn instanceof TextView) {
				setBackgroundIcon((TextView) btn, iconResId);
			    }
			}
		    }
		}
	    });
	}
    }

    /**
     * Null views are skipped; only TextView-derived views get the text color, while every non-null
     * view gets the background.
     */
    public void setTextAndBackgroundColor(final ViewGroup parent,
	    final View btn, final View custom, final int textColor,
	    final int backColor) {
	if (parent != null) {
	    setTextColor(parent, textColor);
	    setBackgroundColor(parent, backColor);
	}
	if (btn != null) {
	    setTextColor(btn, textColor);
	    setBackgroundColor(btn, backColor);
	}
	if (custom != null) {
	    setTextColor(custom, textColor);
	    setBackgroundColor(custom, backColor);
	}
    }

    public void setBackgroundColor(View view, int color) {
	view.setBackgroundColor(color);
    }

    public void setTextColor(View view, int color) {
	if (view instanceof TextView) {
	    ((TextView) view).setTextColor(color);
	}
    }

    /**
     * Places the icon on the left side; zero or negative ids leave the current drawables
     * unchanged.
     */
    public static void setBackgroundIcon(TextView view, int iconResId) {
	if (iconResId > 0) {
	    view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
	}
    }

    /**
     * Cached buttons, rebound by updateButtons from whichever activity ActivityHelper currently
     * holds.
     */
    public Button alertButton = null;
    public Button alertButtonMain = null;
    public Button settingsButton = null;
    public Button helpButton = null;

    /**
     * Rewires the buttons without highlighting any of them.
     */
    public void updateButtons() {
	updateButtons(false, false, false);
    }

    public void updateButtons(boolean hiliteAlert, boolean hiliteHelp,
	    boolean hiliteSettings) {
	alertButton = (Button) ActivityHelper.findViewById(ActivityHelper.activity, R.id.alertBtn);
	helpButton = (Button) ActivityHelper.findViewById(ActivityHelper.activity, R.id.helpBtn);
	settingsButton = (Button) ActivityHelper.findViewById(ActivityHelper.activity, R.id.settingsBtn);
	// On MainActivity the highlight flags are ignored and the alert button is also cached as
	// alertButtonMain, which setAlertText updates later.
	if (ActivityHelper.activity instanceof MainActivity) {
	    alertButtonMain = (Button) ActivityHelper.findViewById(ActivityHelper.activity, R.id.alertBtn);
	    updateButtons(ActivityHelper.activity, alertButtonMain, false, false, false);
	} else {
	    updateButtons(ActivityHelper.activity, alertButton, hiliteAlert, hiliteHelp,
		    hiliteSettings);
	}
	// Reapplies the stored count so the freshly bound alert buttons show the current number.
	setAlertText(alertCount);
    }

    /**
     * Highlighting help or settings uses the cached helpButton and settingsButton fields rather
     * than the activity argument, so updateButtons must bind those fields first.
     */
    public void updateButtons(Activity activity, Button alertBtn,
	    boolean hiliteAlert, boolean hiliteHelp, boolean hiliteSettings) {
	if (hiliteAlert) {
	    setTextAndBackgroundColor(
		    (ViewGroup) ActivityHelper.findViewById(activity, R.id.alertView),
		    alertBtn, null,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}

	if (hiliteHelp) {
	    ViewGroup helpView = (ViewGroup) ActivityHelper.findViewById(activity,
		    R.id.helpView);
	    setTextAndBackgroundColor(
		    helpView,
		    helpButton,
		    null,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}

	if (hiliteSettings) {
	    ViewGroup settingsView = (ViewGroup) ActivityHelper.findViewById(activity,
		    R.id.settingsView);
	    setTextAndBackgroundColor(
		    settingsView,
		    settingsButton,
		    null,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}

	// The alert image, its parent, the text view and the button each get the same touch handler,
	// so touching any of them highlights the image and button and opens alerts.
	if (alertBtn != null) {
	    ViewGroup alertParent = (ViewGroup) ActivityHelper.findViewById(activity,
		    R.id.alertParent);
	    ViewGroup alertView = (ViewGroup) ActivityHelper.findViewById(activity,
		    R.id.alertView);
	    ImageView alertImage = (ImageView) ActivityHelper.findViewById(activity,
		    R.id.alertImage);
	    addTouchListener(
		    alertView,
		    alertImage,
		    alertImage,
		    alertBtn,
		    BtnHelper.alertListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	    addTouchListener(
		    alertView,
		    alertParent,
		    alertImage,
		    alertBtn,
		    BtnHelper.alertListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	    addTouchListener(
		    alertView,
		    ActivityHelper.findViewById(activity, R.id.alertTextBtn),
		    alertImage,
		    alertBtn,
		    BtnHelper.alertListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	    addTouchListener(
		    alertView,
		    alertBtn,
		    alertImage,
		    alertBtn,
		    BtnHelper.alertListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}

	// Help and settings highlight only their own button, since target2 is null.
	if (helpButton != null) {
	    addTouchListener(
		    (ViewGroup) ActivityHelper.findViewById(activity, R.id.helpView),
		    helpButton,
		    helpButton,
		    null,
		    BtnHelper.helpListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}
	if (settingsButton != null) {
	    addTouchListener(
		    (ViewGroup) ActivityHelper.findViewById(activity, R.id.settingsView),
		    settingsButton,
		    settingsButton,
		    null,
		    BtnHelper.settingsListener,
		    IMSHelper.getColor(R.color.btn_highlite_text_color),
		    IMSHelper.getColor(R.color.btn_highlite_back_color));
	}
    }

    /**
     * Updates the current activity's alert button; when that is not MainActivity, MainActivity's
     * button is also updated so both show the same count.
     */
    public void setAlertText(final int newAlertCount) {
	if (MainActivity.get() != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    Activity activity = ActivityHelper.getActivity();
		    boolean isMain = activity instanceof MainActivity;
		    if (activity != null) {
			updateAlertText(activity, newAlertCount,
				isMain ? alertButtonMain : alertButton);
		    }
		    if (!isMain) {
			activity = MainActivity.get();
			if (activity != null) {
			    updateAlertText(activity, newAlertCount,
				    alertButtonMain);
			}
		    }
		}
	    });
	}
    }

    /**
     * The label shows the count only when positive, for example 3 gives "3" while 0 or -2 gives
     * "0", but the launcher badge receives the raw count.
     */
    public static void updateAlertText(Context context, int newAlertCount,
	    Button btn) {
	alertCount = newAlertCount;
	String alertText = "0";
	if (alertCount > 0) {
	    alertText = Integer.toString(alertCount);
	}
	// With no context, the badge falls back to MainActivity; if that is also null, only the button
	// text changes.
	if (context != null) {
	    ShortcutBadger.applyCount(context, alertCount);
	} else if (context == null && MainActivity.get() != null) {
	    ShortcutBadger.applyCount(MainActivity.get(), alertCount);
	}
	if (btn != null) {
	    btn.setText(alertText);
	}
    }

    /**
     * Looks up the error text view in the currently shown IMSDialog and applies the error on the
     * UI thread.
     */
    public void setDialogError(final String error, final int errorColor) {
	if (MainActivity.get() != null && IMSDialog.get() != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    ViewGroup dialogView = IMSDialog.get().getDialogView();
		    TextView errorView = (TextView) dialogView
			    .findViewById(R.id.errorText);
		    setDialogError(errorView, error, errorColor);
		}
	    });
	}
    }

    /**
     * Empty titles are skipped, so the view keeps its existing text.
     */
    public void setTitleText(final TextView tv, final String title) {
	if (MainActivity.get() != null && tv != null
		&& IMSHelper.notEmpty(title)) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    tv.setText(title);
		}
	    });
	}
    }

    public void setOnClickListener(final ImageView customButton,
	    final OnClickListener listener) {
	if (MainActivity.get() != null && customButton != null
		&& listener != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    customButton.setOnClickListener(listener);
		}
	    });
	}
    }

    /**
     * requestLayout and invalidate follow removeAllViews so the emptied group is measured and
     * redrawn.
     */
    public void clearLayout(Activity activity, final ViewGroup vg) {
	if (activity != null && vg != null) {
	    activity.runOnUiThread(new Runnable() {
		public void run() {
		    vg.removeAllViews();
		    vg.requestLayout();
		    vg.invalidate();
		}
	    });
	}
    }

    public void invalidate(Activity activity, final ViewGroup vg) {
	if (activity != null && vg != null) {
	    activity.runOnUiThread(new Runnable() {
		public void run() {
		    vg.invalidate();
		}
	    });
	}
    }

    /**
     * Colors are applied only when the dialog has an iconView; an iconId of zero or less keeps the
     * current image. dialogView must be non-null.
     */
    public void setDialogIcon(final ViewGroup dialogView, final int bgColor,
	    final int iconId) {
	ActivityHelper.activity.runOnUiThread(new Runnable() {
	    public void run() {
		View iconView = dialogView.findViewById(R.id.iconView);
		if (iconView != null) {
		    setBackgroundColor(iconView, bgColor);
		    ImageButton msgIcon = (ImageButton) dialogView
			    .findViewById(R.id.icon);
		    if (msgIcon != null) {
			setBackgroundColor(msgIcon, bgColor);
			if (iconId > 0) {
			    msgIcon.setImageResource(iconId);
			}
		    }
		}
	    }
	});
    }

    /**
     * An empty title, or an exception while checking or setting it, hides the title view with GONE
     * so it takes no space.
     */
    public void setDialogTitle(final TextView titleView, final String titleText) {
	ActivityHelper.activity.runOnUiThread(new Runnable() {
	    public void run() {
		if (titleView != null) {
		    boolean showTitle = false;
		    try {
			showTitle = IMSHelper.notEmpty(titleText);
			if (showTitle) {
			    titleView.setText(titleText);
			}
		    } catch (Exception e) {
			showTitle = false;
		    }
		    titleView.setVisibility(showTitle ? View.VISIBLE
			    : View.GONE);
		}
	    }
	});
    }

    /**
     * Enabled buttons get black text on the custom drawable; disabled ones get light gray text on
     * the disabled drawable.
     */
    public void enableBtn(Button btn, boolean enable) {
	btn.setEnabled(enable);
	btn.setTextColor(IMSHelper.getColor(enable ? R.color.black
		: R.color.lt_gray));
	btn.setBackgroundResource(enable ? R.drawable.gvid_btn_custom
		: R.drawable.gvid_btn_disabled);
    }

    /**
     * Without a button or edit text, only the error view's visibility, text and color change.
     */
    public void setDialogError(TextView errorText, String error, int errorColor) {
	setDialogError(errorText, error, errorColor, null, null, null, null,
		null, 0);
    }

    public void setDialogError(TextView errorText, String error,
	    int errorColor, Button btn, EditText editText, TextWatcher tw,
	    String text, String hint, int maxLength) {
	if (errorText != null) {
	    // With no error, the view is hidden and cleared, and the button is enabled only when the
	    // supplied text is non-empty; with an error, the button is enabled.
	    if (IMSHelper.isEmpty(error)) {
		errorText.setVisibility(View.GONE);
		errorText.setText("");
		if (btn != null) {
		    enableBtn(btn, IMSHelper.notEmpty(text));
		}
	    } else {
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(error);
		if (btn != null) {
		    enableBtn(btn, true);
		}
	    }
	    errorText.setTextColor(errorColor);
	    // This cast requires any non-null tw to be an IMSDisableTextWatcher.
	    if (tw != null) {
		((IMSDisableTextWatcher) tw).setClearText(errorText);
	    }
	    if (editText != null) {
		editText.setHint(hint);
		// The text is set before the watcher is attached, so this initial value does not reach tw.
		editText.setText(IMSHelper.isEmpty(text) ? "" : text);
		InputFilter[] FilterArray = new InputFilter[1];
		// Replaces any existing filters; a LengthFilter of 0 accepts no typed characters, so
		// maxLength must be positive for input to be possible.
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		editText.setFilters(FilterArray);
		if (tw != null && tw instanceof IMSDisableTextWatcher
			&& btn != null) {
		    ((IMSDisableTextWatcher) tw).setEnableDisableBtn(btn);
		}
		if (tw != null) {
		    editText.addTextChangedListener(tw);
		}
	    }
	}
    }

    /**
     * Highlights btn1 and btn2 along with parent and custom, recolors every child of parent, then
     * shows progress and runs the listener with btn1 as its view. Always returns true.
     */
    public boolean handleClick(final ViewGroup parent, final View btn1,
	    final View btn2, final View custom, final OnClickListener listener,
	    final int textColor, final int backColor) {
	if (btn1 != null) {
	    setTextAndBackgroundColor(parent, btn1, custom, textColor, backColor);
	}
	if (btn2 != null) {
	    setTextAndBackgroundColor(parent, btn2, custom, textColor, backColor);
	}
	setChildrenBackgrounds(parent, textColor, backColor, 0);
	setProgressNow(btn1, listener);
	return true;
    }

    /**
     * Only btn1 responds; btn2 and custom are highlighted when it is clicked.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addClickListener(final ViewGroup parent, final View btn1,
	    final View btn2, final View custom, final OnClickListener listener,
	    final int textColor, final int backColor) {
	if (btn1 != null) {
	    btn1.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    handleClick(parent, btn1, btn2, custom, listener,
			    textColor, backColor);
		}
	    });
	}
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addTouchListener(final ViewGroup parent, final View btn,
	    final View target1, final View target2,
	    final OnClickListener listener, final int textColor,
	    final int backColor) {
	// One listener instance is shared by parent and btn, so touching either highlights target1 and
	// target2 and runs the same click listener.
	OnTouchListener tlistener = new OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		boolean handleClick = true;
		// While Working reports busy, touches are consumed without acting.
		if (!Working.get().isWorking()) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
			handleClick = handleClick(parent, target1, target2, null,
				listener, textColor, backColor);
			// This Handler uses the touch thread's looper, so after 555 ms the targets and
			// children return to back_color on that thread while keeping the highlight text color.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
				int backColor = IMSHelper
					.getColor(R.color.back_color);
				setTextAndBackgroundColor(parent, target1, null,
					textColor, backColor);
				setTextAndBackgroundColor(parent, target2, null,
					textColor, backColor);
				setChildrenBackgrounds(parent, textColor,
					backColor, 0);
			    }
			}, 555);
		    }
		}
		// Always true, so the touch is consumed and the views' own click handling does not also
		// fire.
		return handleClick;
	    }
	};
	if (parent != null) {
	    parent.setOnTouchListener(tlistener);
	}
	if (btn != null) {
	    btn.setOnTouchListener(tlistener);
	}
    }

    /**
     * Rebuilds the warnings bar from the map: each key becomes a button label, and its value is
     * the action run when that button is pressed.
     */
    public synchronized void refreshWarningsQueue(
	    final Map<String, OnClickListener> warnings) {
	if (MainActivity.get() != null) {
	    MainActivity.get().runOnUiThread(new Runnable() {
		public void run() {
		    ViewGroup queue = (ViewGroup) ActivityHelper.findViewById(
			    ActivityHelper.activity, R.id.warningsQueue);
		    if (queue != null) {
			queue.removeAllViews();
			// A null or empty map clears the queue and hides it.
			boolean hasWarnings = warnings != null
				&& warnings.size() > 0;
			if (hasWarnings) {
			    Set<String> ws = warnings.keySet();
			    // Keys are copied to an array first, and buttons are added in the map's iteration
			    // order.
			    for (final String warn : ws
				    .toArray(new String[ws.size()])) {
				// Each warning gets its own view from detachView; if none is returned, that
				// warning is left out.
				final Button warningsBtn = (Button) IMSHelper.get()
					.detachView(ActivityHelper.activity,
						R.id.warningsBtn);
				if (warningsBtn != null) {
				    warningsBtn.setText(warn);
				    final OnClickListener callback = warnings
					    .get(warn);
				    warningsBtn
					    .setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
						    // Clicks are ignored while busy or when the key maps to a null
						    // listener; otherwise the button flashes white on orange through
						    // handleClick.
						    if (!Working.get()
							    .isWorking()) {
							if (callback != null) {
							    int textColor = IMSHelper
								    .getColor(R.color.white);
							    int backColor = IMSHelper
								    .getColor(R.color.orange);
							    handleClick(null,
								    warningsBtn,
								    null, null,
								    callback,
								    textColor,
								    backColor);
							}
						    }
						}
					    });
				    queue.addView(warningsBtn);
				}
			    }
			}
			// The bar is shown only when at least one warning was given, even if no button was
			// added.
			queue.setVisibility(hasWarnings ? View.VISIBLE
				: View.GONE);
		    }
		}
	    });
	}
    }

}
