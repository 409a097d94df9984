package com.syraren.gvid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.RegisterGCM;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMSMessage;
import com.syraren.ims.api.IMSMessageInfo;
import com.syraren.ims.listeners.IMSResponseListener;
import com.syraren.ims.response.IMSResponse;

/**
 * The launcher. It shows the logo, then the main screen with the alert, help and settings buttons,
 * and runs the pending SpecialOps operation each time it comes back to the front. The messages it
 * renders report back to it in onResponse.
 */
public class MainActivity extends Activity implements IMSResponseListener {
    /** The standard flavour: the server address comes from the asset properties. */
    public static final String FLAVOR_STANDARD = "std";
    /** The app's OAuth client, as the identity server knows it (stubs/server/identity-server.json). */
    protected static final String CLIENT_ID = "gvid-android";
    protected static final String CLIENT_SECRET = "5f1c2a7e-gvid-stand-in";
    protected static final String TENANT_ID = "syraren";
    protected static final String APP_ID = "gvid";
    /** The push sender id. */
    protected static final String PROJECT_NUMBER = "0";

    /**
     * Set only in onCreate and never cleared here, so get() returns null before the first
     * onCreate.
     */
    protected static MainActivity mainActivity = null;

    public static MainActivity get() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefs reads and writes through get(), so it is set before anything else runs.
        mainActivity = this;
        super.onCreate(savedInstanceState);
        // The SDK reads its client settings from these statics, so they are set before any thread
        // below calls checkCreds.
        SDK.sClientId = CLIENT_ID;
        SDK.sClientSecret = CLIENT_SECRET;
        SDK.sUserManagerUrl = "";
        SDK.sFlavor = FLAVOR_STANDARD;
        ActivityHelper.setActivity(this);
        setContentView(R.layout.activity_splash);
        // activity_main replaces the splash when the logo's fade ends; the zoom before the fade is
        // shown once a process.
        AnimatorListenerAdapter started = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.alertBtn).setOnClickListener(BtnHelper.alertListener);
                findViewById(R.id.helpBtn).setOnClickListener(BtnHelper.helpListener);
                findViewById(R.id.settingsBtn).setOnClickListener(BtnHelper.settingsListener);
                // checkCreds and registration run off the UI thread, one after the other, and the
                // user status check starts only after both.
                new Thread(new Runnable() {
                    public void run() {
                        SDK.get().checkCreds();
                        RegisterGCM.register();
                        // Every doOp call in this class follows a setProceed(true).
                        SpecialOps.setProceed(true);
                        SpecialOps.doOp(SpecialOps.OP_CHECK_USER_STATUS);
                    }
                }).start();
            }
        };
        // Both branches end in the same listener, so the buttons and the first operation are set
        // up either way.
        if (UI.aniShown) {
            UI.get().animateColor(started);
        } else {
            UI.get().animateLogo(started);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.setActivity(this);
        // Until the logo is done, the start above runs the first operation.
        if (UI.animDone) {
            resume(true);
        }
    }

    /**
     * Runs the pending SpecialOps operation off the UI thread; with checkCreds the SDK credentials
     * are fetched first when they are still missing.
     */
    public void resume(final boolean checkCreds) {
        ActivityHelper.setActivity(this);
        // A new thread on each call, so the caller returns at once.
        new Thread(new Runnable() {
            public void run() {
                if (checkCreds) {
                    SDK.get().checkCreds();
                }
                _resume();
            }
        }).start();
    }

    /** Runs the pending SpecialOps operation on the calling thread. */
    public void _resume() {
        SpecialOps.doOp();
    }

    public String getTenantId() {
        return TENANT_ID;
    }

    public String getAppId() {
        return APP_ID;
    }

    public String getProjectNumber() {
        return PROJECT_NUMBER;
    }

    @Override
    public void onResponse(final IMSResponse response) {
        // Rendering is cleared on the calling thread, while the handling runs on a new thread. An
        // exception there goes to Working instead of ending that thread.
        ActivityHelper.setRendering(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    handleResponse(response);
                } catch (Exception ex) {
                    Working.get().setWorking(ex);
                }
            }
        }).start();
    }

    /**
     * A finished enrollment leaves the pending list and a finished alert is marked read; both then
     * go on to the next one, or to the enrollment-complete notice. An abandoned enrollment offers
     * restart, hide or stop, an abandoned alert going back, skipping or deleting; an alert the page
     * rejected is already rejected on the server. A page that is neither (help, tutorials) returns
     * to the main screen, except the palm tutorial, which goes on to the palm enrollment.
     */
    protected void handleResponse(IMSResponse response) throws Exception {
        IMSMessageInfo info = response.getMessageInfo();
        // The response's person wins. Without one, the user id kept in Prefs is used.
        String userId = response.getPerson() != null ? response.getPerson().getUserId() : null;
        if (userId == null) {
            userId = Prefs.get().getUserId();
        }
        String msgId = info != null ? info.getMessageId() : null;
        // The step taken when no branch below changes it.
        int next = SpecialOps.OP_CHECK_REGISTRATION;
        if (info != null && info.isEnrollMessage()) {
            String enrollId = SDK.get().getEnrollId(response);
            if (response.wasMessageAbandoned()) {
                Alerts.get().stopEnrollments(enrollId, userId, true);
                next = SpecialOps.OP_NONE;
            } else {
                SDK.get().removePendingEnrollment(userId, enrollId);
                // The complete dialog is tried only once no pending enrollment is left. When it
                // shows, it takes over and no operation runs here.
                if (SDK.get().getPendingEnrollmentCount(userId, true) == 0
                        && Alerts.get().showEnrollmentCompleteDialog(userId, true)) {
                    next = SpecialOps.OP_NONE;
                }
            }
        } else if (msgId == null || IMSMessage.DIRECT_MESSAGE_ID.equals(msgId)) {
            next = SpecialOps.enrollingPalm && SpecialOps.getLoc() == SpecialOps.OP_TUTORIAL_PALM
                    ? SpecialOps.OP_RENDER_PALM : SpecialOps.OP_NONE;
        } else if (!response.wasMessageAbandoned()) {
            SDK.get().markAsRead(userId, msgId, null);
        } else if (response.wasMessageRejected()) {
            // The page has already rejected it on the server, so only the cached copy is dropped.
            SDK.get().removeCachedMessage(userId, msgId);
        } else {
            Alerts.get().handleAbandonMessage(userId, msgId, response.getRejectionString(), new View.OnClickListener() {
                public void onClick(View v) {
                    // back to the alert
                    SpecialOps.setProceed(true);
                    SpecialOps.doOpBack(SpecialOps.OP_CHECK_ALL_MSGS);
                }
            });
            // The abandon dialog's listener carries on later, so nothing runs now.
            next = SpecialOps.OP_NONE;
        }
        // Reached from every branch; OP_NONE is passed when a dialog has taken over.
        SpecialOps.setProceed(true);
        SpecialOps.doOp(next);
    }
}
