package com.syraren.gvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syraren.gvid.core.SDK;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.IMSHtmlActivity;
import com.syraren.ims.api.IMSMessage;
import com.syraren.ims.api.IMSPerson;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the app as a user runs it from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Phone phone;

    private String s(int id, Object... args) {
        return phone.top().getString(id, args);
    }

    /** Registers the user from the launcher's registration dialog and confirms the mailed link. */
    private void register(String user) throws Exception {
        assertTrue(phone.shows(s(R.string.title_register_user)));
        phone.type(user);
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.confirm_email, user)));
        phone.tap(s(R.string.btn_ok));
        assertTrue(Phone.server.openMailedLink(user).contains("registered"));
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_registration_complete)), 30000));
    }

    @Test
    public void startShowsTheMainScreenAndAsksAFreshPhoneToRegister() throws Exception {
        phone = Phone.start();
        assertTrue(phone.shows(s(R.string.title_register_user)));
        assertTrue(phone.texts().containsAll(java.util.Arrays.asList("Alerts", "Help", "Settings")));
        assertTrue(SDK.get().areCredsSet());
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), IMS.getThisDevice().getPushToken());
    }

    @Test
    public void registerAnEmailId() throws Exception {
        phone = Phone.start();
        assertTrue(phone.shows(s(R.string.title_register_user)));
        phone.type("not an email");
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.warn_invalid_email)));
        phone.type("ann@example.com");
        phone.tap(s(R.string.btn_submit));
        assertTrue(phone.shows(s(R.string.confirm_email, "ann@example.com")));
        phone.tap(s(R.string.btn_resend));
        assertTrue(phone.shows(s(R.string.info_email_sent)));
        phone.tap(s(R.string.btn_ok));
        assertTrue(Phone.server.openMailedLink("ann@example.com").contains("registered"));
        assertTrue(phone.until(() -> phone.toasts.contains(s(R.string.title_registration_complete)), 30000));
        IMSPerson person = IMS.getPersonWithUserId("ann@example.com", IMS.getServer());
        assertEquals(IMS.getThisDevice().getPushToken(),
                IMS.getDeviceRegisteredWithPerson(person, IMS.getThisDevice().getDeviceId()).getPushToken());
    }

    @Test
    public void alerts() throws Exception {
        phone = Phone.start();
        register("ben@example.com");
        System.out.println("A " + phone.texts());
        phone.tap(s(R.string.btn_cancel));
        System.out.println("B " + phone.texts());
        phone.tap(s(R.string.btn_ok));
        phone.turn(3000);
        System.out.println("C " + phone.texts() + phone.toasts);
        phone.tap(R.id.alertBtn);
        phone.turn(3000);
        System.out.println("D " + phone.texts() + phone.toasts);
        String first = Phone.server.requestVerification("ben@example.com", "pin", "Sign in to the bank?");
        Phone.server.requestVerification("ben@example.com", "pin", "Pay 10 EUR?");
        phone.tap(R.id.alertBtn);
        assertTrue(phone.until(() -> phone.top() instanceof com.syraren.ims.api.IMSHtmlActivity, 20000));
        Activity page = phone.top();
        System.out.println("E " + phone.texts() + phone.page("getMetadata"));
        com.google.gson.JsonObject meta = com.google.gson.JsonParser.parseString(phone.page("getMetadata")).getAsJsonObject();
        phone.page("verify", "{\"modalities\":" + meta.getAsJsonArray("captureTypeList").get(0).getAsJsonObject().get("captureSequence") + "}");
        phone.turn(2000);
        System.out.println("F " + phone.top() + phone.texts());
        phone.type("1234");
        String result = phone.pageResult(page);
        System.out.println("G " + result);
        phone.page("endMessage", "{\"data\":" + result + "}");
        phone.turn(5000);
        System.out.println("H " + phone.top() + phone.texts() + phone.toasts);
    }

    /** Enrolls the biometric the shown enrollment page asks for, as its script does. */
    private void enrollOnPage() {
        assertTrue(phone.until(() -> phone.top() instanceof IMSHtmlActivity, 20000));
        Activity page = phone.top();
        JsonObject meta = JsonParser.parseString(phone.page("getMetadata")).getAsJsonObject();
        phone.page("enroll", meta.getAsJsonObject("enrollData").get("captureType").toString());
        phone.tap(R.id.template_view);
        phone.page("endMessage", "{\"data\":" + phone.pageResult(page) + "}");
    }

    @Test
    public void enrollThePendingBiometrics() throws Exception {
        phone = Phone.start();
        register("cat@example.com");
        phone.tap(s(R.string.btn_next));
        enrollOnPage();
        assertTrue(phone.shows(s(R.string.title_enrollment_complete)));
        IMSPerson person = IMS.getPersonWithUserId("cat@example.com", IMS.getServer());
        for (IMSMessage pending : IMS.getPendingEnrollments(person)) {
            assertTrue(!"face".equals(pending.getEnrollInfo().captureType));
        }
    }
}
