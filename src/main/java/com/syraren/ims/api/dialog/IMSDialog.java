/*
 * Builds and shows the app's styled dialogs: message, text input, wait and panel dialogs, each
 * with up to three buttons. All of them share one static Dialog and the title of the last message
 * dialog, and the constructor stores the instance in dh so callers work through one instance via
 * get(). Each show method first asks showDlg whether the open dialog may be replaced, then builds
 * the dialog on the UI thread, wires its buttons through configureButtons and finishes with
 * showDialog(), which installs the back-key handler and sizes the window. Closing runs through
 * closeDialog into closeDialogUI, which dismisses the dialog, clears the shared reference and
 * resets autoClose, so the next show starts from an empty state.
 */
package com.syraren.ims.api.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.ui.MaxHeightScrollView;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;

import java.util.List;

/**
 * Contains functions for showing various styled dialogs
 */
public class IMSDialog {

    /**
     * When true, showDlg lets the next show method through whatever is open, and that method
     * closes the open dialog before building its own; every show on the UI thread and every close
     * sets it back to false.
     */
    public static boolean autoClose = false;

    /**
     * Divides the raw message length in the message dialog to estimate how many lines it needs.
     */
    public static final int CHARS_PER_LINE = 40;

    /**
     * Line cap for long messages: a message of 440 characters gives 440 / 40 = 11, which is above
     * 10, so the text view is fixed at 10 lines; 439 characters gives 10 and keeps the layout's
     * own height.
     */
    public static final int DEFAULT_MSG_LINES = 10;

    public static final int MAX_WIDTH = 500;

    /**
     * The single dialog shared by all show methods; null means nothing is open, which showDlg and
     * showWaitDialog treat as free to show.
     */
    protected static Dialog dialog = null;

    /**
     * Title of the open message dialog; panel, wait and input dialogs set it to null, so
     * sameDialog never matches them.
     */
    protected static String oldTitle = null;

    /**
     * Root view of the open dialog's content, set when a layout is inflated and again by
     * configureButtons; showDialog() gives it a minimum height.
     */
    protected ViewGroup dialogView = null;

    /**
     * Every construction replaces the instance that get() returns.
     */
    public IMSDialog() {
        dh = this;
    }

    /**
     * Creates the instance on first use only; the check is not synchronized.
     */
    public static IMSDialog get() {
        if (dh == null) {
            dh = new IMSDialog();
        }
        return dh;
    }

    /**
     * Setting true makes the next show method replace the open dialog instead of being refused.
     */
    public void setCloseDialog(boolean b) {
        autoClose = b;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog d) {
        dialog = d;
    }

    public ViewGroup getDialogView() {
        return dialogView;
    }

    /**
     * Closes the dialog, then hands specialOp to SpecialOps with proceed set and runs doOpBack;
     * the cancel and back-key handlers pass the current screen here.
     */
    public void closeDialog(int specialOp) {
        closeDialog();
        SpecialOps.setProceed(true);
        SpecialOps.setSpecialOp(specialOp);
        SpecialOps.doOpBack();
    }

    /**
     * Closes without turning on the working indicator.
     */
    synchronized public void closeDialog() {
        closeDialog(false);
    }

    /**
     * Besides dismissing, clears the rendering flag and resets the SpecialOps location to OP_NONE;
     * working is passed on to the Working indicator.
     */
    synchronized public void closeDialog(boolean working) {
        ActivityHelper.setRendering(false);
        autoClose = false;
        SpecialOps.setLoc(SpecialOps.OP_NONE);
        closeDialogUI(working);
    }

    synchronized public void closeDialogUI() {
        closeDialogUI(false);
    }

    /**
     * Dismisses only a dialog that is still showing, but drops the shared reference in every case,
     * so a dialog dismissed elsewhere does not block later shows.
     */
    synchronized public void closeDialogUI(boolean working) {
        autoClose = false;
        try {
            Working.get().setWorking(working);
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                setDialog(null);
            }

        } catch (Exception ex) {
            // A failure while dismissing is handed to the working indicator and the reference is
            // still cleared.
            Working.get().setWorking(ex);
            setDialog(null);
        }
        dialog = null;
    }

    /**
     * Message dialog on the current activity with an empty error, error colour 0 and no close
     * listeners, so each visible button closes the dialog before its listener runs.
     */
    public void showDialog(int iconId, int colorId, String title, String message, String btn1Text, String btn2Text, String btn3Text,
            OnClickListener btn1Listener, OnClickListener btn2Listener, OnClickListener btn3Listener) {
        showDialog(ActivityHelper.activity, iconId, colorId, title, message, "", 0, btn1Text, btn2Text, btn3Text, btn1Listener,
                btn2Listener, btn3Listener, null, null, null);

    }

    /**
     * Same as above but each button may veto or keep the dialog open through its close listener;
     * no dismiss listener is attached.
     */
    public void showDialog(int iconId, int colorId, String title, String message, String btn1Text, String btn2Text, String btn3Text,
            OnClickListener btn1Listener, OnClickListener btn2Listener, OnClickListener btn3Listener, IMSCanCloseListener btn1CloseListener,
            IMSCanCloseListener btn2CloseListener, IMSCanCloseListener btn3CloseListener) {
        showDialog(iconId, colorId, title, message, btn1Text, btn2Text, btn3Text, btn1Listener, btn2Listener, btn3Listener,
                btn1CloseListener, btn2CloseListener, btn3CloseListener, null);
    }

    /**
     * Shows the message dialog, then attaches onDismissListener in a second UI-thread task once
     * the dialog exists.
     */
    public void showDialog(int iconId, int colorId, final String title, String message, String btn1Text, String btn2Text, String btn3Text,
            OnClickListener btn1Listener, OnClickListener btn2Listener, OnClickListener btn3Listener, IMSCanCloseListener btn1CloseListener,
            IMSCanCloseListener btn2CloseListener, IMSCanCloseListener btn3CloseListener, final DialogInterface.OnDismissListener onDismissListener) {
        showDialog(ActivityHelper.activity, iconId, colorId, title, message, "", 0, btn1Text, btn2Text, btn3Text, btn1Listener,
                btn2Listener, btn3Listener, btn1CloseListener, btn2CloseListener, btn3CloseListener);
        // Queued after the show above, so it reaches the message dialog shown with this title.
        ActivityHelper.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is attached only while the shared dialog still carries this exact
                // title; a null title, a refused show, or a panel, wait or input dialog (whose
                // oldTitle is null) leaves it unattached.
                if (dialog != null && title != null && title.equals(oldTitle)) {
                    dialog.setOnDismissListener(onDismissListener);
                }
            }
        });
    }

    /**
     * Tells whether the given title belongs to the dialog currently shown (true when no dialog is shown).
     */
    public static boolean sameDialog(String titleText) {
        // No dialog gives true; with a dialog open, both titles must be non-empty and equal,
        // otherwise the result stays false, so an open panel dialog matches no title.
        boolean res = dialog == null;
        if (dialog != null && IMSHelper.notEmpty(titleText) && IMSHelper.notEmpty(oldTitle)) {
            res = oldTitle.equals(titleText);
        }
        return res;
    }

    /**
     * Tells whether a dialog with the given title may be shown now.
     */
    public static boolean showDlg(String title) {
        // Order of checks: autoClose first, then an empty slot, then a matching title; for example
        // showDlg("") with a dialog open and autoClose false returns false.
        boolean res = autoClose;
        if (!res) {
            res = dialog == null;
            if (!res) {
                res = sameDialog(title);
            }
        }
        return res;
    }

    /**
     * API 24 and later use the flags overload with legacy mode; older releases fall back to the
     * single-argument call.
     */
    public static Spanned fromHtml(String source) {
        Spanned res = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            res = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            res = Html.fromHtml(source);
        }
        return res;
    }

    /**
     * Input dialog whose buttons have no close listeners, so each visible button closes it before
     * its listener runs.
     */
    public void showInputDialog(String s, String hint, int size, int iconId, int colorId, String title, String editPrompt, String error,
            int errorColor, String btn1Text, String btn2Text, String btn3Text, TextWatcher textChangedListener, OnClickListener btn1Listener,
            OnClickListener btn2Listener, OnClickListener btn3Listener) {
        showInputDialog(s, hint, size, iconId, colorId, title, editPrompt, error, errorColor, btn1Text, btn2Text, btn3Text,
                textChangedListener, btn1Listener, btn2Listener, btn3Listener, null, null, null);
    }

    /**
     * Returns a detached separator view when title ends in _SEPARATOR, else null; LARGE_SEPARATOR
     * and SMALL_SEPARATOR pick their own views and any other such title, such as WHITE_SEPARATOR,
     * gets the white one; title must not be null.
     */
    public View getSeparator(String title) {
        View result = null;
        if (title.endsWith("_SEPARATOR")) {
            int id = R.id.whiteSeparator;
            if ("LARGE_SEPARATOR".equals(title)) {
                id = R.id.largeSeparator;
            } else if ("SMALL_SEPARATOR".equals(title)) {
                id = R.id.smallSeparator;
            }
            result = IMSHelper.get().detachView(MainActivity.get(), id);
        }
        return result;
    }

    /**
     * Adds one panel to customKidsView: a separator title adds only the separator, any other title
     * adds a detached panelParentLayout holding the title text and one row per item.
     */
    public void addPanelParent(ViewGroup customKidsView, IMSCustomParent panelParent, IMSCustomView customView, ScrollView masterScrollView,
            int effectiveTitleColor, int effectiveTextColor, int effectiveBackgroundColor) {
        if (customKidsView != null) {
            View separator = getSeparator(panelParent.getPanelTitle());
            if (separator != null) {
                customKidsView.addView(separator);
            } else {
                UI.get().setBackgroundColor(customKidsView, effectiveBackgroundColor);
                ViewGroup panelParentLayout = (ViewGroup) IMSHelper.get().detachView(MainActivity.get(), R.layout.ims_components,
                        R.id.panelParentLayout);
                if (panelParentLayout != null) {
                    // The inner scroll view is given the dialog's outer scroll view and the
                    // panel's maximum height.
                    MaxHeightScrollView scroll = (MaxHeightScrollView) IMSHelper.get().getView(panelParentLayout, R.id.btnPanelsScroll);
                    if (scroll != null) {
                        scroll.setMasterScrollView(masterScrollView);
                        scroll.setMaxHeight(panelParent.getPanelMaxSize());
                    }
                    UI.get().setBackgroundColor(panelParentLayout, effectiveBackgroundColor);
                    if (panelParent != null) {
                        TextView panelText = (TextView) IMSHelper.get().getView(panelParentLayout, R.id.panelText);
                        if (panelText != null) {
                            UI.get().setDialogTitle(panelText, panelParent.getPanelTitle());
                            panelText.setTextColor(effectiveTitleColor);
                            UI.get().setBackgroundColor(panelText, effectiveBackgroundColor);
                        }

                        // Rows are built only when the panel has items; an empty or null item list
                        // leaves just the title.
                        if (panelParent.getImsPanelItems() != null && panelParent.getImsPanelItems().size() > 0) {
                            ViewGroup btnPanelsView = (ViewGroup) IMSHelper.get().getView(panelParentLayout, R.id.btnPanelsView);
                            if (btnPanelsView != null) {
                                UI.get().setBackgroundColor(btnPanelsView, effectiveBackgroundColor);
                                if (panelText != null) {
                                    // The title gets full width and 2-pixel margins only when rows
                                    // follow it.
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    lp.setMargins(2, 2, 2, 2);
                                    panelText.setLayoutParams(lp);
                                    UI.get().setBackgroundColor(panelText, effectiveBackgroundColor);
                                }
                                // Rows are added in list order, each through addPanelChild.
                                for (IMSCustomItem panelItem : panelParent.getImsPanelItems()) {
                                    addPanelChild(btnPanelsView, panelParent, panelItem, customView);
                                }
                            }
                        }
                    }
                    // The panel is appended after its rows are filled, so it appears below earlier
                    // panels.
                    customKidsView.addView(panelParentLayout);
                }
            }
        }
    }

    /**
     * Adds one row to a panel: a separator when the item's centre text names one, otherwise a
     * detached panelBtnParent with an optional custom view from customView and a left button.
     */
    public void addPanelChild(ViewGroup btnPanelsView, IMSCustomParent panelParent, IMSCustomItem panelItem, IMSCustomView customView) {
        if (btnPanelsView != null) {
            View separator = getSeparator(panelItem.getPanelCenterText());
            if (separator != null) {
                btnPanelsView.addView(separator);
            } else {
                int effectiveTextColor = panelItem.getTextColor();

                int effectiveBackgroundColor = panelItem.getBackColor();
                ViewGroup buttonPanel = (ViewGroup) IMSHelper.get().detachView(MainActivity.get(), R.layout.ims_components, R.id.panelBtnParent);
                if (buttonPanel != null) {
                    UI.get().setBackgroundColor(buttonPanel, effectiveBackgroundColor);
                    View customRightView = null;
                    if (customView != null && panelParent != null) {
                        // The custom view is looked up by the panel title and the item and is
                        // added only when one is returned.
                        customRightView = customView.getCustomView(panelParent.getPanelTitle(), panelItem);
                        if (customRightView != null) {
                            // With this flag set the custom view is dimmed to 20% opacity.
                            if (panelItem.isDisableLeftIfNoRight()) {
                                customRightView.setAlpha((float) .200);
                            }
                            customRightView.setVisibility(View.VISIBLE);
                            buttonPanel.addView(customRightView);
                        }
                    }

                    Button leftBtn = (Button) IMSHelper.get().getView(buttonPanel, R.id.leftPanelBtn);
                    if (leftBtn != null) {
                        // The left button is hidden when the item has no icon (id 0 or less) and
                        // no centre text; icon 0 with text "" gives GONE.
                        if (panelItem.getPanelLeftIconResId() <= 0 && !IMSHelper.notEmpty(panelItem.getPanelCenterText())) {
                            leftBtn.setVisibility(View.GONE);
                        } else {
                            UI.get().setBackgroundColor(leftBtn, effectiveBackgroundColor);
                            UI.setBackgroundIcon(leftBtn, panelItem.getPanelLeftIconResId());
                            leftBtn.setTextColor(effectiveTextColor);
                            UI.get().setBackgroundColor(leftBtn, effectiveBackgroundColor);
                            leftBtn.setText(panelItem.getPanelCenterText());
                            leftBtn.setVisibility(View.VISIBLE);
                            if (panelItem.getClickedLeft() != null) {
                                // The click handler is added only when the item has a left action;
                                // it is given the row, the button, the custom view and the
                                // highlight colours.
                                UI.get().addClickListener(buttonPanel, leftBtn, null, customRightView, panelItem.getClickedLeft(),
                                        panelItem.getHighliteTextColor(), panelItem.getHighliteBackColor());
                            }
                            // With this flag set the left button is dimmed to 20% opacity as well.
                            if (panelItem.isDisableLeftIfNoRight()) {
                                leftBtn.setAlpha((float) .200);
                            }
                        }
                    }
                    // The row is appended even when its left button is hidden.
                    btnPanelsView.addView(buttonPanel);
                }
            }
        }
    }

    /**
     * Paints the container once, then adds every panel in list order; panels must not be null.
     */
    public void addPanels(ViewGroup customKidsView, List<IMSCustomParent> panels, IMSCustomView customView, ScrollView masterScrollView,
            int effectiveTitleColor, int effectiveTextColor, int effectiveBackgroundColor) {
        if (customKidsView != null) {
            UI.get().setBackgroundColor(customKidsView, effectiveBackgroundColor);
            for (IMSCustomParent panelParent : panels) {
                addPanelParent(customKidsView, panelParent, customView, masterScrollView, effectiveTitleColor, effectiveTextColor,
                        effectiveBackgroundColor);
            }
        }
    }

    /**
     * Panel dialog with no listeners, so every visible button just closes it.
     */
    public void showPanelDialog(String title, int colorId, int iconId, List<IMSCustomParent> panels, IMSCustomView customView, String error,
            int errorColor, String btn1Text, String btn2Text, String btn3Text) {
        showPanelDialog(title, colorId, iconId, panels, customView, error, errorColor, btn1Text, btn2Text, btn3Text, null, null, null, null, null,
                null);
    }

    /**
     * Passes an empty title to showDlg, so this dialog is shown only when nothing is open or
     * autoClose is set.
     */
    public void showPanelDialog(final String title, final int colorId, final int iconId, final List<IMSCustomParent> panels,
            final IMSCustomView customView, final String error, final int errorColor, String leftBtnTxt, String centerBtnTxt, String rightBtnTxt,
            final OnClickListener leftListener, final OnClickListener centerListener, final OnClickListener rightListener,
            final IMSCanCloseListener onLeftBtnClick, final IMSCanCloseListener onCenterBtnClick, final IMSCanCloseListener onRightBtnClick) {
        boolean doShow = showDlg("");
        if (doShow) {
            ActivityHelper.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoClose) {
                        autoClose = false;
                        closeDialogUI();
                    }
                    // A new dialog is always built here, replacing the shared reference.
                    dialog = new Dialog(ActivityHelper.activity);
                    // Clearing the title keeps later message dialogs from matching this one in
                    // sameDialog.
                    oldTitle = null;
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialogView = (ViewGroup) IMSHelper.get().inflateView(ActivityHelper.activity, R.layout.custom_dialog);
                    UI.get().setDialogIcon(dialogView, colorId, iconId);

                    TextView titleText = (TextView) dialogView.findViewById(R.id.titleText);
                    TextView errorView = (TextView) dialogView.findViewById(R.id.errorText);
                    UI.get().setDialogTitle(titleText, title);
                    UI.get().setDialogError(errorView, error, errorColor);

                    // Panels always use fixed black text, blue titles and white backgrounds.
                    int effectiveTextColor = IMSHelper.getColor(R.color.black);
                    int effectiveTitleColor = IMSHelper.getColor(R.color.blue);
                    int effectiveBackgroundColor = IMSHelper.getColor(R.color.white);
                    ViewGroup customPanelParent = (ViewGroup) IMSHelper.get().getView(dialogView, R.id.customPanelParent);
                    if (customPanelParent != null) {
                        addPanels(customPanelParent, panels, customView, (ScrollView) dialogView.findViewById(R.id.scrollView), effectiveTitleColor,
                                effectiveTextColor, effectiveBackgroundColor);
                    }
                    // No message view is passed, so close listeners and click listeners receive
                    // the clicked button.
                    configureButtons(dialogView, null, errorView, dialog, leftBtnTxt, centerBtnTxt, rightBtnTxt, leftListener, centerListener,
                            rightListener, onLeftBtnClick, onCenterBtnClick, onRightBtnClick);

                    dialog.setContentView(dialogView);
                    showDialog();
                }
            });
        }
    }

    /**
     * Shows a buttonless wait dialog when nothing is open or autoClose is set; otherwise the call
     * does nothing.
     */
    public void showWaitDialog(final int iconId, final int colorId) {
        if (autoClose || dialog == null) {
            ActivityHelper.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoClose) {
                        autoClose = false;
                        closeDialogUI();
                    }
                    dialog = new Dialog(ActivityHelper.activity);
                    oldTitle = null;
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogView = (ViewGroup) new IMSHelper().inflateView(ActivityHelper.activity, R.layout.wait_dialog);
                    dialog.setContentView(dialogView);
                    // The dialog is not cancelable, so only the back-key handler from showDialog()
                    // or an explicit close removes it.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    UI.get().setDialogIcon(dialogView, colorId, iconId);
                    showDialog();
                }
            });
        }
    }

    /**
     * Counts the non-empty button texts, picks the matching button layout, moves texts, listeners
     * and close listeners into the slots that layout has, wires each visible button and appends
     * the panel to btnView; returns the third button found in the panel, or null when there is no
     * btnView.
     */
    public Button configureButtons(ViewGroup parentView, View msgText, View error, Dialog dlg, String btn1Text, String btn2Text,
            String btn3Text, OnClickListener btn1Listener, OnClickListener btn2Listener, OnClickListener btn3Listener,
            IMSCanCloseListener btn1AllowClose, IMSCanCloseListener btn2AllowClose, IMSCanCloseListener btn3AllowClose) {
        Button btn3 = null;
        // Sets the shared dialog and view so the close calls in the click handlers act on this
        // dialog.
        dialog = dlg;
        dialogView = parentView;
        int stubId = 0;
        int viewId = 0;
        int numButtons = 0;
        boolean hasBtn1Text = IMSHelper.notEmpty(btn1Text);
        boolean hasBtn2Text = IMSHelper.notEmpty(btn2Text);
        boolean hasBtn3Text = IMSHelper.notEmpty(btn3Text);

        if (hasBtn1Text) {
            numButtons++;
        }
        if (hasBtn2Text) {
            numButtons++;
        }
        if (hasBtn3Text) {
            numButtons++;
        }

        ViewGroup bv = (ViewGroup) parentView.findViewById(R.id.btnView);
        if (bv != null) {
            // Shift the given buttons into the slots the chosen layout provides
            switch (numButtons) {
                case 0:
                    stubId = R.layout.btns_none;
                    viewId = R.id.noneBtn;
                    break;
                case 1:
                    stubId = R.layout.btns_one;
                    viewId = R.id.oneBtn;
                    // With one button given only as the second or third, it moves into the first
                    // slot with its listeners; for ("", "", "OK") the first slot shows OK with the
                    // third listener.
                    if (!hasBtn1Text && hasBtn2Text) {
                        hasBtn1Text = true;
                        btn1Text = btn2Text;
                        btn2Text = "";

                        hasBtn2Text = false;
                        btn1Listener = btn2Listener;
                        btn1AllowClose = btn2AllowClose;

                    } else if (!hasBtn1Text && hasBtn3Text) {
                        btn1Text = btn3Text;
                        btn3Text = "";
                        hasBtn1Text = true;
                        hasBtn3Text = false;
                        btn1Listener = btn3Listener;
                        btn1AllowClose = btn3AllowClose;
                    }
                    break;
                case 2:
                    stubId = R.layout.btns_two;
                    viewId = R.id.twoBtn;
                    // Two buttons always end up in the first and third slots: ("", "A", "B") moves
                    // A to the first slot, and ("Yes", "No", "") moves No to the third slot.
                    if (hasBtn2Text && !hasBtn1Text) {
                        btn1Text = btn2Text;
                        btn2Text = "";
                        hasBtn1Text = true;
                        hasBtn2Text = false;
                        btn1Listener = btn2Listener;
                        btn1AllowClose = btn2AllowClose;
                    } else if (hasBtn2Text && !hasBtn3Text) {
                        btn3Text = btn2Text;
                        btn2Text = "";
                        hasBtn3Text = true;
                        hasBtn2Text = false;
                        btn3Listener = btn2Listener;
                        btn3AllowClose = btn2AllowClose;
                    }
                    break;
                case 3:
                    stubId = R.layout.btns_three;
                    viewId = R.id.threeBtn;
                    break;
            }
            // Final copies let the anonymous click handlers capture the shifted values.
            final OnClickListener listenerBtn1 = btn1Listener;
            final OnClickListener listenerBtn2 = btn2Listener;
            final OnClickListener listenerBtn3 = btn3Listener;
            final IMSCanCloseListener btn1AllowClose_ = btn1AllowClose;
            final IMSCanCloseListener btn2AllowClose_ = btn2AllowClose;
            final IMSCanCloseListener btn3AllowClose_ = btn3AllowClose;

            final boolean btn1Visible_ = hasBtn1Text;
            final boolean btn2Visible_ = hasBtn2Text;
            final boolean btn3Visible_ = hasBtn3Text;
            // Each call detaches a fresh button panel from the chosen layout.
            ViewGroup buttonPanel = (ViewGroup) IMSHelper.get().detachView(MainActivity.get(), stubId, viewId);
            Button btn1 = (Button) buttonPanel.findViewById(R.id.btn1);
            if (btn1 != null) {
                // Buttons without text are left as the layout defines them and get no click
                // handler.
                if (btn1Visible_) {
                    btn1.setVisibility(btn1Visible_ ? View.VISIBLE : View.GONE);

                    btn1.setText(btn1Text);
                    btn1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A missing close listener counts as true. True closes the dialog and
                            // then runs the listener, so the listener may open a new dialog. Null
                            // keeps the dialog open, clears the error text and still runs the
                            // listener. False does nothing. Both calls receive the message or edit
                            // view when one was given, else the button.
                            Boolean closeSuccess = true;
                            if (btn1AllowClose_ != null) {
                                closeSuccess = btn1AllowClose_.canClose(msgText != null ? msgText : v);
                            }

                            if (closeSuccess == null || closeSuccess) {
                                if (closeSuccess != null) {
                                    closeDialog();
                                } else if (error instanceof TextView) {
                                    ((TextView) error).setText("");
                                }
                                if (listenerBtn1 != null) {
                                    listenerBtn1.onClick(msgText != null ? msgText : v);
                                }
                            }
                        }
                    });
                }
            }
            Button btn2 = (Button) buttonPanel.findViewById(R.id.btn2);
            if (btn2 != null) {
                if (btn2Visible_) {
                    btn2.setVisibility(btn2Visible_ ? View.VISIBLE : View.GONE);

                    btn2.setText(btn2Text);

                    // Same close protocol as the first button.
                    btn2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Boolean closeSuccess = true;
                            if (btn2AllowClose_ != null) {
                                closeSuccess = btn2AllowClose_.canClose(msgText != null ? msgText : v);
                            }

                            if (closeSuccess == null || closeSuccess) {
                                if (closeSuccess != null) {
                                    closeDialog();
                                } else if (error instanceof TextView) {
                                    ((TextView) error).setText("");
                                }
                                if (listenerBtn2 != null) {
                                    listenerBtn2.onClick(msgText != null ? msgText : v);
                                }
                            }
                        }
                    });
                }
            }

            // Kept in the outer variable so the input dialog can attach its text validation to it.
            btn3 = (Button) buttonPanel.findViewById(R.id.btn3);
            if (btn3 != null) {
                if (btn3Visible_) {
                    btn3.setText(btn3Text);
                    btn3.setVisibility(btn3Visible_ ? View.VISIBLE : View.GONE);

                    // Same close protocol as the first button.
                    btn3.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Boolean closeSuccess = true;
                            if (btn3AllowClose_ != null) {
                                closeSuccess = btn3AllowClose_.canClose(msgText != null ? msgText : v);
                            }

                            if (closeSuccess == null || closeSuccess) {
                                if (closeSuccess != null) {
                                    closeDialog();
                                } else if (error instanceof TextView) {
                                    ((TextView) error).setText("");
                                }
                                if (listenerBtn3 != null) {
                                    listenerBtn3.onClick(msgText != null ? msgText : v);
                                }
                            }
                        }
                    });
                }
            }
            // The panel is added on every call, so calling this twice on one view adds two rows of
            // buttons.
            bv.addView(buttonPanel);
        }
        return btn3;
    }

    /**
     * Returns the visible display frame of the dialog's decor view and makes the window background
     * transparent; with no dialog or window the Rect stays empty, giving width 0.
     */
    public static Rect getWindowSize(Dialog dlg) {
        Rect displayRectangle = new Rect();
        if (dlg != null) {
            Window window = dlg.getWindow();
            if (window != null) {
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        return displayRectangle;
    }

    /**
     * Instance returned by get(); set by the constructor.
     */
    protected static IMSDialog dh = null;

    /**
     * Width is a share of the visible frame width, with the multiply done first in integer math: a
     * 1080-pixel frame gives 1080 * 54 / 100 = 583 on tablets and 972 on phones; dlg must not be
     * null.
     */
    public static void showDialog(Dialog dlg, ViewGroup vg) {
        Rect windowSize = getWindowSize(dlg);
        int width = windowSize.width();
        if (IMSHelper.isTablet(dlg.getContext())) {
            width = (width * 54 / 100);
        } else {
            width = (width * 90 / 100);
        }

        // Height wraps the content, and the same width value is passed as the content view's
        // minimum height.
        showDialog(dlg, vg, width, ViewGroup.LayoutParams.WRAP_CONTENT, width);
    }

    /**
     * Clears the working indicator, shows the dialog, then applies the window size and marks the
     * app as rendering; closeDialog clears that flag again.
     */
    public static void showDialog(final Dialog dlg, final ViewGroup vg, final int width, final int height, final int viewHeight) {
        Working.get().setWorking(false);

        dlg.show();
        dlg.getWindow().setLayout(width, height);
        if (vg != null) {
            vg.setMinimumHeight(viewHeight);
        }
        ActivityHelper.setRendering(true);

    }

    /**
     * Message dialog: a dialog that is already open is reused when showDlg let this title through,
     * otherwise a new msg_dialog is built. When the dialog is reused, only title, message and
     * error change and the first dialog's buttons and listeners stay.
     */
    public void showDialog(final Activity activity, final int iconId, final int colorId, final String title, final String message, final String error,
            final int errorColor, final String btn1Text, final String btn2Text, final String btn3Text, final OnClickListener btn1Listener,
            final OnClickListener btn2Listener, final OnClickListener btn3Listener, final IMSCanCloseListener btn1AllowClose,
            final IMSCanCloseListener btn2AllowClose, final IMSCanCloseListener btn3AllowClose) {
        boolean doShow = showDlg(title);
        if (doShow) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean newDialog = false;
                    // The title is recorded before any close, and closeDialogUI does not reset it,
                    // so it always describes the dialog shown by this task.
                    oldTitle = title;
                    if (autoClose) {
                        autoClose = false;
                        closeDialogUI();
                    }
                    if (dialog == null) {
                        newDialog = true;
                        dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialogView = (ViewGroup) IMSHelper.get().inflateView(activity, R.layout.msg_dialog);
                        dialog.setContentView(dialogView);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        UI.get().setDialogIcon(dialogView, colorId, iconId);
                        dialog.setCanceledOnTouchOutside(false);
                        // Cancelling closes the dialog and goes back to the screen SpecialOps
                        // reports.
                        dialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                closeDialog(SpecialOps.getScreen());
                            }
                        });
                    }
                    TextView titleText = (TextView) dialogView.findViewById(R.id.titleText);
                    TextView msgText = (TextView) dialogView.findViewById(R.id.msgText);
                    TextView errorText = (TextView) dialogView.findViewById(R.id.errorText);
                    // Lets text longer than the fixed line count scroll inside the view.
                    msgText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    msgText.setText(fromHtml(message));
                    // Length counts the raw string, markup included, not the rendered text.
                    int len = message.length();

                    if ((len / CHARS_PER_LINE) > DEFAULT_MSG_LINES) {
                        msgText.setLines(DEFAULT_MSG_LINES);
                    }

                    // Buttons are configured only on a new dialog; a reused one just makes its
                    // text views visible again.
                    if (newDialog) {
                        configureButtons(dialogView, msgText, errorText, dialog, btn1Text, btn2Text, btn3Text, btn1Listener, btn2Listener,
                                btn3Listener, btn1AllowClose, btn2AllowClose, btn3AllowClose);
                    } else {
                        titleText.setVisibility(View.VISIBLE);
                        msgText.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                    }

                    UI.get().setDialogTitle(titleText, title);
                    UI.get().setDialogError(errorText, error, errorColor);
                    showDialog();
                }
            });
        }
    }

    /**
     * Input dialog: builds input_dialog with an edit field whose text is checked by a text watcher
     * tied to the third button.
     */
    public void showInputDialog(final String inText, final String hint, final int size, final int iconId, final int colorId, final String title,
            final String editPrompt, final String error, final int errorColor, final String btn1Text, final String btn2Text, final String btn3Text,
            final TextWatcher textChangedListener, final OnClickListener btn1Listener, final OnClickListener btn2Listener,
            final OnClickListener btn3Listener, final IMSCanCloseListener btn1AllowClose, final IMSCanCloseListener btn2AllowClose,
            final IMSCanCloseListener btn3AllowClose) {
        boolean doShow = showDlg(title);
        if (doShow) {
            ActivityHelper.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The open dialog goes too when the title check let this one through.
                    if (autoClose || dialog != null) {
                        autoClose = false;
                        closeDialogUI();
                    }
                    dialog = new Dialog(ActivityHelper.activity);
                    // With the title cleared, another dialog with the same title is refused by
                    // showDlg while this one is open.
                    oldTitle = null;
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogView = (ViewGroup) new IMSHelper().inflateView(ActivityHelper.activity, R.layout.input_dialog);
                    dialog.setContentView(dialogView);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    EditText editText = (EditText) dialogView.findViewById(R.id.editText);

                    UI.get().setDialogIcon(dialogView, colorId, iconId);
                    TextView titleView = (TextView) dialogView.findViewById(R.id.titleText);
                    UI.get().setDialogTitle(titleView, title);
                    TextView editLabel = (TextView) dialogView.findViewById(R.id.editLabel);
                    editLabel.setText(editPrompt);
                    TextView errorText = (TextView) dialogView.findViewById(R.id.errorText);

                    // The edit field is passed as the message view, so close listeners and button
                    // listeners receive the EditText.
                    Button btn3 = configureButtons(dialogView, editText, errorText, dialog, btn1Text, btn2Text, btn3Text, btn1Listener, btn2Listener,
                            btn3Listener, btn1AllowClose, btn2AllowClose, btn3AllowClose);
                    // When the layout has a third button, the error view, that button, the edit
                    // field, the watcher (IMSDisableTextWatcherImpl when none is given), the
                    // initial text, the hint and the size all go to setDialogError; otherwise the
                    // error goes to DialogHelper.
                    if (btn3 != null) {
                        UI.get().setDialogError(errorText, error, errorColor, btn3, editText,
                                textChangedListener == null ? new IMSDisableTextWatcherImpl(ActivityHelper.activity) : textChangedListener, inText,
                                hint, size);
                    } else {
                        DialogHelper.get().setError(error);
                    }
                    showDialog();
                }
            });
        }
    }

    /**
     * Installs the back-key handler on the shared dialog, then sizes and shows it; nothing happens
     * when no dialog is set.
     */
    public void showDialog() {
        if (dialog != null) {

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Back is handled only while no work is running; otherwise the key is not
                    // consumed and falls through to the dialog's own handling.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && !Working.get().isWorking()) {
                        result = true;
                        // During palm enrollment the dialog closes with OP_NONE and enrollments
                        // are stopped; otherwise it returns to the current screen.
                        if (SpecialOps.enrollingPalm) {
                            closeDialog(SpecialOps.OP_NONE);
                            Alerts.get().stopPalmEnrollments(null);
                        } else {
                            closeDialog(SpecialOps.getScreen());
                        }
                    }
                    return result;
                }
            });
            setDialog(dialog);
            showDialog(dialog, dialogView);

        }
    }
}
