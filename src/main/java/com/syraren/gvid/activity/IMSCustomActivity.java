/*
 * Base screen for other screens: it sets up an action-bar window with a custom title and fills a
 * scrollable panel area while a progress bar shows. onCreate calls invalidate, which refreshes the
 * layout and buttons and then calls createPanels. A subclass builds its panel list and calls
 * addPanels. addPanels lays out the panels and, after a delay on a shared scheduler thread, swaps
 * the progress bar for the scroll view. Closing resets the rendering and working flags, records
 * the requested operation and finishes the activity.
 */
package com.syraren.gvid.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syraren.gvid.R;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.dialog.IMSCustomItem;
import com.syraren.ims.api.dialog.IMSCustomParent;
import com.syraren.ims.api.dialog.IMSCustomView;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IMSCustomActivity extends Activity implements IMSCustomView {
    /**
     * Default delay in milliseconds before the progress bar is shown or hidden; hideWait does
     * nothing for zero or less.
     */
    static public final long WAIT_MILLIS = 10;

    /**
     * One thread is shared by every instance, so delayed show and hide tasks run one at a time in
     * order of their due times.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Set true when an instance is constructed and back to false once invalidate's UI-thread task
     * has run.
     */
    static public boolean loading = false;

    protected List<IMSCustomParent> panels = null;
    protected View.OnClickListener closeListener = null;
    protected boolean alertPressed = false;
    protected boolean helpPressed = false;
    protected boolean settingsPressed = false;
    protected int titleLayoutId = R.layout.custom_title;
    protected int VIEW = R.layout.custom_layout;

    /**
     * Listener for the title bar's custom button: it clears the working flag and closes with no
     * operation, which close may turn into the registration dialog.
     */
    protected View.OnClickListener closeMasterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Working.get().setWorking(false);
            close(v, SpecialOps.OP_NONE);
        }
    };

    /**
     * Registers this instance as the current activity as soon as it is constructed, before
     * onCreate runs.
     */
    public IMSCustomActivity() {
        loading = true;
        ActivityHelper.setActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(VIEW);
        UI.get().addUncaughtExceptionHandler();
        invalidate();
    }

    /**
     * Variant used by subclasses: unlike the one-argument form it does not lock portrait
     * orientation, but it sets the title and schedules the progress bar. Any exception is handed
     * to Working instead of propagating.
     */
    public void onCreate(Bundle savedInstanceState, int title, View.OnClickListener backListener) {
        try {
            super.onCreate(savedInstanceState);
            ActivityHelper.setActivity(this);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            setContentView(VIEW);
            UI.get().addUncaughtExceptionHandler();
            setTitle(IMSMsg.get().getMsg(title), backListener);
            // With WAIT_MILLIS of 10, the progress bar becomes visible and the scroll view hidden
            // about 10 ms later.
            addProgress(this, WAIT_MILLIS);
            invalidate();
        } catch (Exception ex) {
            Working.get().setWorking(ex);
        }
    }

    public void invalidate() {
        // Posts to whichever activity is registered in ActivityHelper, not necessarily this one,
        // while views are still looked up on this instance.
        ActivityHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup parentView = (ViewGroup) ActivityHelper.findViewById(IMSCustomActivity.this, R.id.layoutView);
                if (parentView != null) {
                    UI.get().invalidate(IMSCustomActivity.this, parentView);
                }
                UI.get().updateButtons(alertPressed, helpPressed, settingsPressed);
                // Subclasses receive WAIT_MILLIS, so their addPanels call hides the progress bar
                // about 10 ms after laying out the panels.
                createPanels(WAIT_MILLIS);
                loading = false;
            }
        });
    }

    /**
     * Shows progress through UI at once, then schedules the progress bar to become visible and the
     * scroll view hidden after hideWaitMillis.
     */
    public void setProgress(long hideWaitMillis) {
        UI.get().setProgress(true);
        hideWait(hideWaitMillis, true);
    }

    public void createPanels(long hideWaitMillis) {
        // subclasses build and add their panels here
    }

    @Override
    public View getCustomView(String parentName, IMSCustomItem imsPanelItem) {
        return null;
    }

    /**
     * Schedules a UI-thread swap between the progress bar and the scroll view. true shows the bar
     * and hides the list; false does the reverse and clears the working flag. A missing view is
     * skipped, but the progress calls still run.
     */
    public void hideWait(final long hideWaitMillis, final boolean showProgress) {
        if (hideWaitMillis > 0) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    ActivityHelper.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ProgressBar progressView = (ProgressBar) ActivityHelper.findViewById(IMSCustomActivity.this, R.id.progressView);
                            if (progressView != null) {
                                progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                            }
                            final ScrollView scrollView = (ScrollView) ActivityHelper.findViewById(IMSCustomActivity.this, R.id.scrollView);
                            if (scrollView != null) {
                                scrollView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
                            }
                            if (showProgress) {
                                UI.get().setProgressBar(progressView);
                                UI.get().showProgress();
                            } else {
                                Working.get().setWorking(false);
                                UI.get().hideProgress();
                            }
                        }
                    });
                }
            }, hideWaitMillis, TimeUnit.MILLISECONDS);
        }
    }

    public void setTitle(String title, View.OnClickListener backListener) {
        // A zero or negative layout id skips the custom title entirely and leaves the default
        // action bar.
        if (titleLayoutId > 0) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);

                View view = IMSHelper.get().inflateView(IMSCustomActivity.this, titleLayoutId);
                if (view != null) {
                    actionBar.setCustomView(view);
                    actionBar.setDisplayShowCustomEnabled(true);

                    final TextView tv = (TextView) ActivityHelper.findViewById(this, R.id.customTitle);
                    UI.get().setTitleText(tv, title);
                    UI.get().setOnClickListener((ImageView) ActivityHelper.findViewById(this, R.id.customButton), closeMasterListener);

                    // The back button is made visible only when a listener is given; otherwise it
                    // keeps its layout visibility.
                    if (backListener != null) {
                        final ImageButton bb = (ImageButton) ActivityHelper.findViewById(this, R.id.backButton);
                        bb.setVisibility(View.VISIBLE);
                        UI.get().setOnClickListener(bb, backListener);
                    }
                }
            }
        }
    }

    /**
     * setProgress schedules a delayed show, the panels are rebuilt into a cleared layout, and then
     * a hide is scheduled with the same delay. With a delay of 10, the hide is due no earlier than
     * the show, so the single scheduler thread leaves the list visible at the end.
     */
    public void addPanels(final IMSCustomView customView, final long hideWaitMillis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgress(hideWaitMillis);
                final LinearLayout customPanelParent = (LinearLayout) ActivityHelper.findViewById(IMSCustomActivity.this, R.id.customPanelParent);
                final ScrollView scrollView = (ScrollView) ActivityHelper.findViewById(IMSCustomActivity.this, R.id.scrollView);
                UI.get().clearLayout(IMSCustomActivity.this, customPanelParent);
                IMSDialog.get().addPanels(customPanelParent, panels, customView, scrollView, IMSHelper.getColor(R.color.blue),
                        IMSHelper.getColor(R.color.black), IMSHelper.getColor(R.color.white));
                if (hideWaitMillis > 0) {
                    hideWait(hideWaitMillis, false);
                }
            }
        });
    }

    /**
     * Posts the delayed show of the progress bar from the UI thread; a delay of zero or less does
     * nothing.
     */
    public void addProgress(IMSCustomView customView, final long hideWaitMillis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hideWaitMillis > 0) {
                    hideWait(hideWaitMillis, true);
                }
            }
        });
    }

    public void close(View v, int screen) {
        close(this, v, screen, closeListener);
    }

    /**
     * Flags are reset and the operation is recorded before finish, and the extra listener runs
     * last. For example, OP_NONE with no stored users becomes OP_SHOW_REG_DIALOG and is recorded,
     * while OP_NONE with users records nothing. A null activity skips finish, and a failing finish
     * is passed to Working.
     */
    static public void close(Activity activity, View v, int screen, View.OnClickListener closeme) {
        ActivityHelper.setRendering(false);
        Working.get().setWorking(false);
        SpecialOps.setProceed(true);
        if (screen == SpecialOps.OP_NONE && !Prefs.get().hasUsers()) {
            // without users, closing leads to the settings screen
            screen = SpecialOps.OP_SHOW_REG_DIALOG;
        }
        if (screen != SpecialOps.OP_NONE) {
            SpecialOps.setSpecialOp(screen);
        }
        if (activity != null) {
            try {
                activity.finish();
            } catch (Exception ex) {
                Working.get().setWorking(ex);
            }
        }
        if (closeme != null) {
            closeme.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        // A null view is passed, so closeListener, if set, receives null; the screen comes from
        // SpecialOps.getScreen().
        close(null, SpecialOps.getScreen());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here, so the default back handling never runs; other keys go to
            // Activity.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
