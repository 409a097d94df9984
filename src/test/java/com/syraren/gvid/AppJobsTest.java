/*
 * Drives the app end to end under Robolectric through a Phone object: each test starts the app,
 * taps and types as a user would, waits on screens, toasts and pages, then checks what the server
 * holds through IMS calls. Private helpers chain the common steps: register runs the mailed-link
 * sign-up, enrollOnPages answers every enrollment page with the capture it asks for, and openPage
 * walks Help to a template page. Tests that add capture types to the server remove them in
 * finally, so tests running later do not meet them.
 */
package com.syraren.gvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syraren.gvid.activity.WebActivity;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.ui.DialogHelper;
import com.syraren.gvid.util.Prefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.IMSHtmlActivity;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.IMSCaptureActivity;
import com.syraren.ims.capture.preview.palm.rrpalm.PalmRRPreview;
import com.syraren.ims.api.IMSPerson;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.api.dialog.IMSHelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the app as a user runs it from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Set by each test from Phone.start() before anything else; s and the helpers that use it
     * cannot run earlier.
     */
    private Phone phone;

    /**
     * Resolves a string resource, formatting args into it, through the activity on top, so tests
     * match the text the app actually shows.
     */
    private String s(int id, Object... args) {
        return phone.top().getString(id, args);
    }

    /** Registers the user from the launcher's registration dialog and confirms the mailed link. */
    private void register(String user) throws Exception {
        // Cleared first so a completion toast left from an earlier registration cannot satisfy the
        // wait at the end.
        phone.toasts.clear();
        assertTrue(phone.shows(s(R.string.title_register_user)));
        phone.type(user);
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.confirm_email, user)));
        phone.tap(s(R.string.btn_ok));
        // The mailed link is opened on the server's side; its reply must report the user
        // registered before the app is expected to learn of it.
        assertTrue(Phone.server.openMailedLink(user).contains("registered"));
        // Registration completes in the background, so the test waits up to 30 seconds for the
        // completion toast rather than checking at once.
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_registration_complete)), 30000));
    }

    @Test
    public void startShowsTheMainScreenAndAsksAFreshPhoneToRegister() throws Exception {
        phone = Phone.start();
        assertTrue(phone.shows(s(R.string.title_register_user)));
        // the logo's fade has swapped in the main screen
        assertNull(phone.top().findViewById(R.id.logoLayout));
        assertTrue(phone.texts().containsAll(Arrays.asList("Alerts", "Help", "Settings")));
        // The SDK holds its credentials right after start, before any user is registered.
        assertTrue(SDK.get().areCredsSet());
        // The token the device should register is the Firebase instance id token, the same value
        // GCMUtil.register awaits and returns.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The token reaches the device record in the background, hence the 20 second wait until
        // this device carries it.
        assertTrue(phone.until(() -> token.equals(IMS.getThisDevice().getPushToken()), 20000));
        // started again in the same process, it comes to the main screen too
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        phone.relaunch();
        // With no user registered yet, the registration prompt returns on the relaunch as well.
        assertTrue(phone.shows(s(R.string.title_register_user)));
        assertNull(phone.top().findViewById(R.id.logoLayout));
    }

    @Test
    public void registerAnEmailId() throws Exception {
        phone = Phone.start();
        assertTrue(phone.shows(s(R.string.title_register_user)));
        // An address without the email form is refused with a warning and the dialog takes another
        // try.
        phone.type("not an email");
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.warn_invalid_email)));
        phone.type("ann@example.com");
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.confirm_email, "ann@example.com")));
        // Resend must give its own confirmation before the link is used.
        phone.tap(s(R.string.btn_resend));
        assertTrue(phone.shows(s(R.string.info_email_sent)));
        phone.tap(s(R.string.btn_ok));
        assertTrue(Phone.server.openMailedLink("ann@example.com").contains("registered"));
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_registration_complete)), 30000));
        // After registration, the server's record of this device for the person must carry the
        // same push token the device reports.
        IMSPerson person = IMS.getPersonWithUserId("ann@example.com", IMS.getServer());
        assertEquals(IMS.getThisDevice().getPushToken(),
                IMS.getDeviceRegisteredWithPerson(person, IMS.getThisDevice().getDeviceId()).getPushToken());
    }

    /** Enrolls each biometric the enrollment pages ask for, as their script does. */
    private void enrollOnPages() {
        // Loops over pages until none appears within 10 seconds; that timeout, returning false, is
        // what ends the enrollments.
        while (phone.until(() -> phone.top() instanceof IMSHtmlActivity, 10000)) {
            Activity page = phone.top();
            // The page's metadata names the capture type under enrollData, which picks both the
            // enroll argument and how the capture is answered below.
            JsonObject meta = JsonParser.parseString(phone.page("getMetadata")).getAsJsonObject();
            String captureType = meta.getAsJsonObject("enrollData").get("captureType").getAsString();
            // The capture type goes to the page's enroll call as a JSON string literal, hence the
            // added quotes.
            phone.page("enroll", "\"" + captureType + "\"");
            assertTrue(phone.until(() -> phone.top() instanceof IMSCaptureActivity, 20000));
            phone.turn(1000);
            if (captureType.equals("pin")) {
                // The PIN capture takes the same six digits twice, with a pause between the two
                // entries.
                phone.type("246813");
                phone.turn(500);
                phone.type("246813");
            } else if (captureType.equals("fingerprint")) {
                // The fingerprint capture goes through the platform's BiometricPrompt; the
                // shadow's current prompt is waited for, then answered as a success.
                assertTrue(phone.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10000));
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                // Any other capture type, face and face+voice included, is taken by tapping the
                // template view.
                phone.tap(R.id.template_view);
            }
            // The capture's result, as the page received it, is handed back as the data of
            // endMessage so the page ends with it.
            phone.page("endMessage", "{\"data\":" + phone.pageResult(page) + "}");
            // Not asserted: the next loop pass does its own wait for a page.
            phone.until(() -> phone.top() != page, 10000);
        }
    }

    @Test
    public void enrollThePendingBiometrics() throws Exception {
        phone = Phone.start();
        // besides face and PIN, the tenant asks for face+voice and a fingerprint verified on the phone
        Phone.server.addCaptureType(JsonParser.parseString("{\"captureType\": \"facevoice\", \"code\": \"facevoice\","
                + " \"bioType\": 8000, \"scoreThreshold\": 50, \"livenessChecks\": []}").getAsJsonObject());
        Phone.server.addCaptureType(JsonParser.parseString("{\"captureType\": \"fingerprint\", \"code\": \"fingerprint\","
                + " \"bioType\": 9001, \"scoreThreshold\": 100, \"livenessChecks\": []}").getAsJsonObject());
        // The added capture types are removed in finally even on failure.
        try {
            register("cat@example.com");
            // Next leads on to the pending enrollments.
            phone.tap(s(R.string.btn_next));
            // back out of the first enrollment and restart it
            assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
            Activity first = phone.top();
            phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            phone.tap(s(R.string.btn_restart));
            // The restarted enrollment must be a new activity, so the check compares against the
            // first page's instance.
            assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity && phone.top() != first, 20000));
            enrollOnPages();
            assertTrue(phone.shows(s(R.string.title_enrollment_complete)));
            phone.tap(s(R.string.btn_ok));
            phone.tap(R.id.settingsBtn);
            assertTrue(phone.shows(s(R.string.enrolled)));
            IMSPerson person = IMS.getPersonWithUserId("cat@example.com", IMS.getServer());
            // Zero pending enrollments on the server proves every page, face+voice and fingerprint
            // included, was answered.
            assertEquals(0, IMS.getPendingEnrollments(person).length);
        } finally {
            Phone.server.removeCaptureType("facevoice");
            Phone.server.removeCaptureType("fingerprint");
        }
    }

    @Test
    public void aPalmEnrollmentEndsWithTheEnginesLicenceRefusal() throws Exception {
        phone = Phone.start();
        // the tenant asks for a palm first, enrolled with a palm of the user's choice
        Phone.server.addCaptureType(JsonParser.parseString("{\"captureType\": \"palm\", \"code\": \"rrpalm\","
                + " \"bioType\": 150, \"scoreThreshold\": 90, \"livenessChecks\": []}").getAsJsonObject());
        try {
            register("gus@example.com");
            phone.tap(s(R.string.btn_next));
            // The palm capture type leads through an introduction, a choice of side and a tutorial
            // page before the enrollment page itself.
            assertTrue(phone.shows(s(R.string.title_palm_enroll)));
            phone.tap(s(R.string.btn_begin));
            assertTrue(phone.shows(s(R.string.title_palm_choose)));
            // Left is chosen although bio type 150 is the right palm's; the guidance checked below
            // follows this choice, since PalmRRPreview's isLeftPalm ignores the bio type.
            phone.tap(s(R.string.btn_left));
            assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
            // The rrpalm code leads to the palmrr tutorial among the server's templates.
            assertEquals("https://localhost:8443/universaltemplates/tutorial_palmrr.html", loadedUrl());
            Activity tutorial = phone.top();
            // Ending the tutorial with empty data moves on to the enrollment page.
            phone.page("endMessage", "{}");
            // the tutorial read, the palm enrollment page
            assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity && phone.top() != tutorial, 20000));
            Activity page = phone.top();
            phone.page("enroll", "\"palm\"");
            assertTrue(phone.until(() -> phone.top() instanceof IMSCaptureActivity, 20000));
            // The capture screen hosts the preview as a fragment; for the rrpalm code it must be
            // PalmRRPreview.
            Fragment preview = phone.top().getFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(preview instanceof PalmRRPreview);
            // PalmRRPreview shows the left-palm prompt from onCreateView, before any frame
            // arrives.
            assertTrue(phone.shows(s(R.string.palm_place_left)));
            // the camera's first frame reaches the engine, which refuses the licence
            assertTrue(phone.until(() -> ReflectionHelpers.getField(preview, "mCamera") != null, 20000));
            // The shadow calls onPreviewFrame with a buffer sized for a 640 by 480 frame at 12
            // bits a pixel: 307200 luminance bytes plus 153600 more, 460800 in all; ProcessFrame's
            // status goes through engineError and finish cancels the capture.
            shadowOf(ReflectionHelpers.<Camera>getField(preview, "mCamera")).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            String result = phone.pageResult(page);
            // engineError puts the status name in the exception's second argument, which the page
            // result carries as the message.
            assertTrue(result.contains("\"status\":\"cancelled\"") && result.contains("\"message\":\"InvalidLicense\""));
            // finish posts to the main thread, so the return to the page is waited for.
            assertTrue(phone.until(() -> phone.top() == page, 20000));
            // backing out of the page offers to restart, hide or stop the palm enrollment
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(phone.shows(s(R.string.title_stop_enrollment)));
        } finally {
            // Both the server's palm type and the client's palm algorithm entry are removed, so
            // later tests start without palm.
            Phone.server.removeCaptureType("palm");
            CaptureAlgorithm.getCaptureTypeAlgorithms().remove("palm");
        }
    }

    private String alertCount() {
        // Read from the main activity even while a page is on top; the alerts button's text is the
        // alert count.
        return ((TextView) MainActivity.get().findViewById(R.id.alertBtn)).getText().toString();
    }

    @Test
    public void alertsAreVerifiedRejectedOrSkipped() throws Exception {
        phone = Phone.start();
        register("ben@example.com");
        phone.tap(s(R.string.btn_next));
        enrollOnPages();
        phone.tap(s(R.string.btn_ok));
        // With nothing pending yet, the no-alerts toast confirms the empty state before the
        // requests are made.
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_no_alerts)), 20000));
        // Three face verifications are queued in order; the pages must show them first to last.
        String first = Phone.server.requestVerification("ben@example.com", "face", "Sign in to the bank?");
        String second = Phone.server.requestVerification("ben@example.com", "face", "Pay 10 EUR?");
        String third = Phone.server.requestVerification("ben@example.com", "face", "Pay 20 EUR?");
        phone.tap(R.id.alertBtn);
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
        // Count and launcher badge both include the alert now on screen.
        assertEquals("3", alertCount());
        assertEquals(3, phone.badge());
        Activity page = phone.top();
        JsonObject meta = JsonParser.parseString(phone.page("getMetadata")).getAsJsonObject();
        assertEquals("Sign in to the bank?", meta.get("text").getAsString());
        // The first capture type's captureSequence goes to verify as its modalities, so the page
        // verifies with the sequence the alert asks for.
        phone.page("verify", "{\"modalities\":" + meta.getAsJsonArray("captureTypeList").get(0).getAsJsonObject().get("captureSequence") + "}");
        String result = phone.pageResult(page);
        assertTrue(result.contains("\"success\":true"));
        phone.page("endMessage", "{\"data\":" + result + "}");
        // marked read, the next alert comes up
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity && phone.top() != page, 20000));
        IMSPerson person = IMS.getPersonWithUserId("ben@example.com", IMS.getServer());
        // A handled alert is gone from the server: getInfoFromId returns null for it.
        assertNull(IMS.getInfoFromId(first, person.getId()));
        // the page rejects it on the server, the next one comes up
        Activity secondPage = phone.top();
        // abandonMessage carries a rejection string, which rejects the alert rather than skipping
        // it.
        phone.page("abandonMessage", "{\"data\":null,\"rejectionString\":\"Rejected by user\"}");
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity && phone.top() != secondPage, 20000));
        // A rejected alert is gone from the server too.
        assertNull(IMS.getInfoFromId(second, person.getId()));
        // back out of it, cancel (back to it), back out again and skip it: it stays on the server
        Activity thirdPage = phone.top();
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Cancel on the back-out dialog reopens the same alert as a new page, so it is checked by
        // its text, not its instance.
        phone.tap(s(R.string.btn_cancel));
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity && phone.top() != thirdPage, 20000));
        assertTrue(phone.page("getMetadata").contains("Pay 20 EUR?"));
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Skip leaves the alert unanswered: still on the server, and counted in the button and
        // badge with one left.
        phone.tap(s(R.string.btn_skip));
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_alert_skipped)), 20000));
        assertNotNull(IMS.getInfoFromId(third, person.getId()));
        assertTrue(phone.until(() -> alertCount().equals("1"), 20000));
        assertEquals(1, phone.badge());
    }

    private String loadedUrl() {
        // The URL the web view of the top activity last loaded, read through Robolectric's shadow.
        return shadowOf(Phone.webView(phone.top())).getLastLoadedUrl();
    }

    /** Opens a template page of the server from Help, through the items given, and leaves it. */
    private void openPage(String page, String... items) {
        phone.tap(R.id.helpBtn);
        // Each item is tapped by its shown text, in order, to reach the page.
        for (String item : items) {
            phone.tap(item);
        }
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
        // Template pages come from the server's universaltemplates path.
        assertEquals("https://localhost:8443/universaltemplates/" + page, loadedUrl());
        // Ending the page returns to the main screen, ready for the next openPage.
        phone.page("endMessage", "{}");
        assertTrue(phone.until(() -> phone.top() instanceof MainActivity, 20000));
    }

    @Test
    public void helpHowToTutorialsAboutAndLegal() throws Exception {
        phone = Phone.start();
        // Cancel and OK put away the fresh phone's registration prompt first, as several tests
        // below do.
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        // a template page from the server, from Help and from its tutorials
        openPage("howto.html", s(R.string.how_to));
        openPage("tutorial_face.html", s(R.string.view_tut), s(R.string.tutorial_face));
        phone.tap(R.id.helpBtn);
        // About shows this device's id and the server address the SDK uses.
        phone.tap(s(R.string.about_gvid));
        assertTrue(phone.shows(s(R.string.device_id) + " " + IMS.getThisDevice().getDeviceId()));
        assertTrue(phone.shows(s(R.string.server) + " https://localhost:8443/gmiserver"));
        phone.tap(s(R.string.url_legal));
        assertTrue(phone.until(() -> phone.top() instanceof WebActivity, 20000));
        // The legal link opens in the app's own WebActivity, on its fixed legal URL.
        assertEquals(WebActivity.URL_CONSTANT_LEGAL, loadedUrl());
    }

    /** Taps the button on the row that shows the text (a user's trash can, a biometric's switch). */
    private void tapBeside(String text) {
        assertTrue(phone.shows(text));
        // The row is the shown text's parent view; every ImageButton in it is clicked, so a row
        // must hold just the one button meant.
        ViewGroup row = (ViewGroup) phone.find(text).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageButton) {
                row.getChildAt(i).performClick();
            }
        }
        phone.turn(300);
    }

    @Test
    public void settings() throws Exception {
        phone = Phone.start();
        register("dan@example.com");
        phone.tap(s(R.string.btn_next));
        // each enrollment page: back out of it and hide it
        while (phone.until(() -> phone.top() instanceof IMSHtmlActivity, 10000)) {
            phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Hide then OK leaves the enrollment pending but hidden, as the face switch later
            // shows.
            phone.tap(s(R.string.btn_hide));
            phone.tap(s(R.string.btn_ok));
        }
        phone.tap(R.id.settingsBtn);
        // A second user is added from Settings through the same registration flow.
        phone.tap(s(R.string.add_user_id));
        register("eve@example.com");
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        phone.tap(R.id.settingsBtn);
        assertTrue(phone.shows(s(R.string.bio_pin)));
        // The newest registered user becomes the current one.
        assertEquals("eve@example.com", Prefs.get().getCurrentUser());
        phone.tap("dan@example.com");
        // The switch back to the first user reaches Prefs in the background, hence the wait.
        assertTrue(phone.until(() -> "dan@example.com".equals(Prefs.get().getCurrentUser()), 20000));
        // remove eve: unregistered on the server
        tapBeside("eve@example.com");
        phone.tap(s(R.string.btn_ok));
        assertTrue(phone.until(() -> phone.find("eve@example.com") == null, 20000));
        IMSPerson eve = IMS.getPersonWithUserId("eve@example.com", IMS.getServer());
        // Removal reaches the server: no registration of this phone remains for the removed user.
        assertNull(IMS.getDeviceRegisteredWithPerson(eve, IMS.getThisDevice().getDeviceId()));
        // the hidden face enrollment: its switch brings it back
        tapBeside(s(R.string.bio_face));
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
        // The reopened page is the face enrollment hidden earlier.
        assertTrue(phone.page("getMetadata").contains("\"captureType\":\"face\""));
    }

    @Test
    public void networkAndAirplaneWarnings() throws Exception {
        phone = Phone.start();
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        // With the network off, opening alerts shows both the error dialog and the warning line.
        phone.network(false);
        phone.tap(R.id.alertBtn);
        assertTrue(phone.shows(s(R.string.warn_network_error_msg)));
        assertTrue(phone.shows(s(R.string.warn_network_error)));
        phone.tap(s(R.string.btn_settings));
        // The settings button leaves the app with the system settings intent, the first one
        // phone.outside records.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, phone.outside.get(0).getAction());
        phone.network(true);
        phone.returnToApp();
        // Back online and returned to, the app drops the warning on its own.
        assertTrue(phone.until(() -> phone.find(s(R.string.warn_network_error)) == null, 20000));
        phone.airplaneMode(true);
        phone.tap(R.id.alertBtn);
        assertTrue(phone.shows(s(R.string.airplane_on)));
        assertTrue(phone.shows(s(R.string.warn_airplane_on)));
        phone.tap(s(R.string.btn_ok));
        phone.airplaneMode(false);
        // With airplane mode off again, tapping the warning line clears it.
        phone.tap(s(R.string.warn_airplane_on));
        assertTrue(phone.until(() -> phone.find(s(R.string.warn_airplane_on)) == null, 20000));
    }

    @Test
    public void aUserRemovedOnTheServerRegistersAgain() throws Exception {
        phone = Phone.start();
        register("fay@example.com");
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        // the tenant's administrator removes the phone from the user
        IMS.unregisterApplicationForDevice(IMS.getPersonWithUserId("fay@example.com", IMS.getServer()));
        // The app learns of the removal at its next server call, here opening alerts.
        phone.tap(R.id.alertBtn);
        assertTrue(phone.shows(s(R.string.user_removed, "fay@example.com")));
        phone.tap(s(R.string.btn_register));
        // The register dialog comes prefilled with the removed user id.
        assertTrue(phone.shows("fay@example.com"));
        phone.tap(s(R.string.btn_submit));
        // Submitting starts a fresh registration, ending at the mailed-confirmation prompt.
        assertTrue(phone.shows(s(R.string.confirm_email, "fay@example.com")));
    }

    /** Shows a message dialog through the SDK, as the app's DialogHelper does. */
    private void showMessage(String title, String message, DialogInterface.OnDismissListener onDismiss) {
        // Only icon, colour, title, message and the OK label are set; the other labels stay empty,
        // their handlers null, and onDismiss is the last argument.
        IMSDialog.get().showDialog(R.drawable.gvid_dialog_info_82px, IMSHelper.getColor(R.color.blue), title, message, "",
                s(R.string.btn_ok), "", null, null, null, null, null, null, onDismiss);
    }

    @Test
    public void sdkDialogsTellTheirDismissalAndAnInputDialogTakesThePlaceOfTheOpenOne() throws Exception {
        phone = Phone.start();
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        boolean[] dismissed = {false};
        // The listener flips a one-element array, since a lambda cannot assign a local variable.
        showMessage("Backup", "Saved.", dialog -> dismissed[0] = true);
        phone.tap(s(R.string.btn_ok));
        showMessage("Backup", "Saved again.", null);
        // getDialog gives the dialog IMSDialog has open, here the second message.
        Dialog message = IMSDialog.get().getDialog();
        IMSDialog.get().showInputDialog("", "", 20, R.drawable.gvid_dialog_info_82px, IMSHelper.getColor(R.color.blue), "Backup",
                "Name", "", 0, s(R.string.btn_cancel), "", s(R.string.btn_ok), null, null, null, null);
        phone.turn(300);
        // Expected: the first dialog's dismissal reached its listener, and the input dialog closed
        // the second message.
        assertEquals(Arrays.asList(true, false), Arrays.asList(dismissed[0], message.isShowing()));
    }

    @Test
    public void aMessageDialogLeavesAnOpenWaitDialogAlone() throws Exception {
        phone = Phone.start();
        phone.tap(s(R.string.btn_cancel));
        phone.tap(s(R.string.btn_ok));
        showMessage("Backup", "Saved.", null);
        phone.tap(s(R.string.btn_ok));
        // A wait dialog opened through the app's DialogHelper becomes the dialog IMSDialog reports
        // open.
        DialogHelper.get().showWaitDialog();
        Dialog wait = IMSDialog.get().getDialog();
        showMessage("Backup", "Saved again.", null);
        phone.turn(300);
        // The message dialog yields to the open wait dialog: the wait stays and the message text
        // never appears.
        assertTrue(wait.isShowing());
        assertFalse(phone.texts().contains("Saved again."));
    }
}
