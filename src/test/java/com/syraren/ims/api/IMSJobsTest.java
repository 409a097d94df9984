/*
 * Drives the SDK end to end through IMS's static calls, against an IdentityServer started on a
 * free port before each test and stopped after it. Setup reads the app's server address from
 * assets and swaps in that port, then starts IMS with the tenant and application from a JSON file
 * and fetches OAuth credentials. Most tests first register the device for USER and open the mailed
 * link, then exercise messages, enrollments, push tokens, token expiry, error answers and
 * biometric probes. The page tests render a message from a plain activity and build the
 * IMSHtmlActivity from the started intent. They then call the GMIInternal bridge directly and turn
 * the main looper until the answer arrives.
 */
package com.syraren.ims.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syraren.ims.IMSR;
import com.syraren.ims.capture.IMSCaptureActivity;
import com.syraren.ims.listeners.IMSRegisterDeviceListener;
import com.syraren.ims.response.IMSResponse;
import com.syraren.stub.IdentityServer;

import org.apache.http.entity.ContentType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The SDK's jobs against the stand-in identity server, through IMS's public calls as the app makes
 * them, with the server address the app reads from assets/ant.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class IMSJobsTest {
    /**
     * User id for every registration and verification request made in these tests.
     */
    static final String USER = "alice@example.com";

    /**
     * A new instance is created in startIMS and stopped in stopServer, so each test talks to its
     * own server.
     */
    IdentityServer server;

    @Before
    public void startIMS() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fixes the ANDROID_ID that the registration test expects back as the device id from
        // onDeviceRegistered.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0c3a9b7e4268");
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("ant.properties")) {
            properties.load(in);
        }
        // the address the app reads, on a free port: other runs on this machine may hold 8443
        server = IdentityServer.start(0);
        // encodedAuthority replaces only host and port, so the scheme and path of serverurl are
        // kept while calls go to the local server's port.
        String url = Uri.parse(properties.getProperty("serverurl")).buildUpon()
                .encodedAuthority("localhost:" + server.getPort()).build().toString();
        // The path is relative to the test's working directory.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/identity-server.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // IMS is started before the credentials are acquired, so every test begins with a token
        // already in place.
        IMS.startIMS(context, url, data.get("tenant").getAsString(), data.get("application").getAsString());
        // the app's tests may have left a user manager of their own on the shared server object
        IMS.getServer().setUserManagerUrl(null);
        IMS.acquireOAuthCredentials(data.get("clientId").getAsString(), data.get("clientSecret").getAsString());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Registers this device for USER and confirms it through the mailed link. */
    IMSPerson registeredPerson() throws Exception {
        // Registration stays pending until the link is opened; without openMailedLink the device
        // would not count as registered for the person.
        IMS.registerDeviceWithUserId(USER);
        server.openMailedLink(USER);
        // Before any registration this lookup gives null, as findsThePersonAndTheDeviceOwners
        // shows.
        return IMS.getPersonWithUserId(USER, IMS.getServer());
    }

    @Test
    public void oauthTokenAuthorizesTheCalls() throws Exception {
        // Passes only if a request made with the acquired token is accepted; a null device with no
        // registration gives an empty owner list.
        assertEquals(0, IMS.getDeviceOwners((IMSDevice) null).length);
    }

    @Test
    public void registrationIsPendingUntilTheMailedLinkIsOpened() throws Exception {
        final List<Object> registered = new ArrayList<>();
        // The listener gets regCode, user id and this device's ANDROID_ID on success, or the
        // exception on failure; join waits for the registration to finish so the list is complete
        // before the assert.
        IMS.registerDeviceWithUserId(USER, new IMSRegisterDeviceListener() {
            @Override
            public void onDeviceRegistered(int regCode, String userId, String deviceId) {
                registered.addAll(Arrays.asList(regCode, userId, deviceId));
            }

            @Override
            public void onDeviceRegistrationError(IMSException exception) {
                registered.add(exception);
            }
        }).join();
        // A regCode of 1 marks a registration still awaiting confirmation; the repeat at the end
        // returns 0 once it is confirmed.
        assertEquals(Arrays.asList(1, USER, "5d1f0c3a9b7e4268"), registered);
        IMSPerson person = IMS.getPersonWithUserId(USER, IMS.getServer());
        // Before the link is opened, the device is not yet registered for the person.
        assertFalse(IMS.checkAndUpdateDeviceRegistration(person));

        assertTrue(server.openMailedLink(USER).contains("registered"));
        assertTrue(IMS.checkAndUpdateDeviceRegistration(person));
        // Registering a confirmed device again returns 0 rather than 1.
        assertEquals(0, IMS.registerDeviceWithUserId(USER));
    }

    @Test
    public void findsThePersonAndTheDeviceOwners() throws Exception {
        // Before registration the server has no person for USER, so the lookup gives null.
        assertNull(IMS.getPersonWithUserId(USER, IMS.getServer()));
        IMSPerson person = registeredPerson();
        assertEquals(USER, person.getUserId());
        // Owners are looked up by this device's id; exactly one, the registered person, matches by
        // id.
        IMSPerson[] owners = IMS.getDeviceOwners(new IMSDevice(IMS.getThisDevice().getDeviceId()));
        assertEquals(1, owners.length);
        assertEquals(person.getId(), owners[0].getId());
    }

    @Test
    public void pullsAMessageWithItsTemplate() throws Exception {
        IMSPerson person = registeredPerson();
        // requestVerification returns the new message's id; the capture type and the prompt text
        // go into the message.
        String id = server.requestVerification(USER, "face", "Sign in to Example?");
        IMSMessageInfo[] infos = IMS.getMessagesForPerson(person);
        assertEquals(1, infos.length);
        assertEquals(id, infos[0].getMessageId());

        IMSMessage message = IMS.getMessageFromId(id, person.getId());
        // The subject is built from the capture type, so face gives face verification.
        assertEquals("face verification", message.getSubject());
        assertTrue(message.getRequiredTypes(true).contains("face"));
        // The template body is a page that calls the GMIInternal bridge's verify, the same bridge
        // the page tests drive.
        assertTrue(message.getTemplate().get("body").getAsString().contains("GMIInternal.verify"));
    }

    @Test
    public void listsPendingEnrollments() throws Exception {
        IMSMessage[] enrollments = IMS.getPendingEnrollments(registeredPerson());
        // A new registration starts with two pending enrollments, face first and then pin; the pin
        // one at index 1 is the one pagesEnrollAndVerifyThroughTheCaptureScreen renders.
        assertEquals(2, enrollments.length);
        assertEquals("face", enrollments[0].getEnrollInfo().captureType);
        assertEquals("pin", enrollments[1].getEnrollInfo().captureType);
        assertTrue(enrollments[1].isEnroll());
    }

    @Test
    public void markingAsReadRemovesTheMessage() throws Exception {
        IMSPerson person = registeredPerson();
        String id = server.requestVerification(USER, "pin", "Pay 20 EUR?");
        // getInfoFromId fetches the info by message and person id; marking it read removes it on
        // the server, so the later lookup gives null.
        IMS.markMessageAsRead(IMS.getInfoFromId(id, person.getId()));
        assertEquals(0, IMS.getMessagesForPerson(person).length);
        assertNull(IMS.getInfoFromId(id, person.getId()));
    }

    @Test
    public void unregisterRemovesTheDevice() throws Exception {
        IMSPerson person = registeredPerson();
        // Unregistering detaches this device from the person, so the device has no owners and the
        // registration check fails.
        IMS.unregisterApplicationForDevice(person);
        assertEquals(0, IMS.getDeviceOwners(new IMSDevice(IMS.getThisDevice().getDeviceId())).length);
        assertFalse(IMS.checkAndUpdateDeviceRegistration(person));
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        IMSPerson person = registeredPerson();
        // The token update completes asynchronously, so the loop turns the main looper every 50
        // ms, up to 400 times (20 s), until the server holds the instance token.
        IMS.updateGmiFirebaseToken();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        for (int i = 0; i < 400 && !token.equals(IMS.getDeviceRegisteredWithPerson(person, null).getPushToken()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(token, IMS.getDeviceRegisteredWithPerson(person, null).getPushToken());

        final boolean[] started = new boolean[1];
        // startGCM runs on a separate thread that is joined before the result is read; afterwards
        // getGCMAppId returns the same instance token.
        Thread registerGCM = new Thread(() -> started[0] = IMS.startGCM("731062587014", RuntimeEnvironment.getApplication(), false));
        registerGCM.start();
        registerGCM.join();
        assertTrue(started[0]);
        assertEquals(token, IMS.getGCMAppId());
    }

    @Test
    public void expiredTokenIsFetchedAgainAndTheCallRetried() throws Exception {
        IMSPerson person = registeredPerson();
        // The first expired token is met by the message list call and the second by a
        // registration; each must fetch a new token and retry, so both return their normal
        // answers.
        server.expireTokens();
        assertEquals(0, IMS.getMessagesForPerson(person).length);
        server.expireTokens();
        assertEquals(0, IMS.registerDeviceWithUserId(USER));
    }

    @Test
    public void jsonErrorBodyBecomesIMSServerException() throws Exception {
        IMSPerson person = registeredPerson();
        // An info for a message id the server does not know; marking it read gets a JSON error
        // body, which arrives as IMSServerException with the code gmi.notfound.
        IMSMessageInfo info = new IMSMessageInfo("verify_face", new JsonObject(), "no-such-message", person.getId());
        try {
            IMS.markMessageAsRead(info);
            // Reached only if no exception was thrown.
            fail();
        } catch (IMSServerException e) {
            assertEquals("gmi.notfound", e.getError().code);
        }
    }

    @Test
    public void notFoundAnswersGiveNull() throws Exception {
        IMSPerson person = registeredPerson();
        // Unlike markMessageAsRead, these lookups turn a not-found answer into null instead of
        // throwing.
        assertNull(IMS.getInfoFromId("no-such-message", person.getId()));
        assertNull(IMS.getDeviceRegisteredWithPerson(person, "another-device"));
        assertNull(IMS.getPersonWithUserId("bob@example.com", IMS.getServer()));
    }

    /** A PIN probe whose sample is read from a stream. */
    static IMSBiometricProbe pinProbe(String pin) {
        IMSBiometricProbe probe = new IMSBiometricProbe();
        // The PIN's UTF-8 bytes are wrapped in a stream and sent as application/octet-stream.
        probe.add(new IMSBiometricData(new ByteArrayInputStream(pin.getBytes(StandardCharsets.UTF_8)), ContentType.APPLICATION_OCTET_STREAM, 70));
        return probe;
    }

    @Test
    public void probesCarryTheSamplesReadFromAStream() throws Exception {
        IMSPerson person = registeredPerson();
        // the tenant's algorithms, which map the PIN's bio type to its capture type
        IMS.getPersonTenantData(person.getId(), IMS.getServer());
        // Enrolls 246810, then a different PIN fails and the enrolled one passes, so the stream's
        // bytes must reach the server on each call.
        assertTrue(IMS.enrollPerson(person, pinProbe("246810")).wasSuccessful());
        assertFalse(IMS.verifyPerson(person, pinProbe("135790")).wasSuccessful());
        assertTrue(IMS.verifyPerson(person, pinProbe("246810")).wasSuccessful());
    }

    /** Keeps the main looper turning, for at most 20 s, until the condition holds. */
    static void turnUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first turn, so a condition that already holds costs
        // no wait; 400 rounds of 50 ms give the 20 s bound.
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 400 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            held = condition.getAsBoolean();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(held);
    }

    /** Renders the message from an activity of the app, as the app does, and opens the page. */
    static IMSHtmlActivity render(IMSMessage message, List<IMSResponse> responses) throws Exception {
        Activity app = Robolectric.setupActivity(Activity.class);
        // The page's responses go to the given list; the intent renderMessage starts from app is
        // then taken from the app's shadow and used to build and set up the real IMSHtmlActivity.
        IMS.renderMessage(message, app, responses::add);
        Intent page = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IMSHtmlActivity.class, page).setup().get();
    }

    /** Waits for the capture screen the page's call opens and types the PIN, once or twice. */
    static void typePin(IMSHtmlActivity page, String... entries) throws Exception {
        Intent[] capture = new Intent[1];
        // The capture screen is started only after the page's bridge call has run on the looper,
        // so it is polled for; getNextStartedActivity also removes the intent it returns.
        turnUntil(() -> (capture[0] = shadowOf(page).getNextStartedActivity()) != null);
        IMSCaptureActivity screen = Robolectric.buildActivity(IMSCaptureActivity.class, capture[0]).setup().get();
        for (String pin : entries) {
            ((EditText) screen.findViewById(IMSR.getRID(screen, "pin_input_view"))).setText(pin);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page's answer from the bridge, as GMI._eventCompleted would get it. */
    static JsonObject eventCompleted(IMSHtmlActivity page) throws Exception {
        String prefix = "javascript:GMI._eventCompleted(";
        // The bridge answers by loading a javascript: URL, so the wait lasts until the last loaded
        // URL is a call to GMI._eventCompleted.
        turnUntil(() -> String.valueOf(shadowOf(page.mWebView).getLastLoadedUrl()).startsWith(prefix));
        String call = shadowOf(page.mWebView).getLastLoadedUrl();
        // The JSON is everything after the first comma, minus the closing parenthesis:
        // javascript:GMI._eventCompleted("x",{"success":true}) yields {"success":true}, which
        // assumes the first argument holds no comma.
        return JsonParser.parseString(call.substring(call.indexOf(',') + 1, call.length() - 1)).getAsJsonObject();
    }

    @Test
    public void pagesEnrollAndVerifyThroughTheCaptureScreen() throws Exception {
        IMSPerson person = registeredPerson();
        List<IMSResponse> responses = new ArrayList<>();
        // Index 1 is the pin enrollment, as listsPendingEnrollments shows.
        IMSHtmlActivity page = render(IMS.getPendingEnrollments(person)[1], responses);
        IMSJavascriptInterface bridge = (IMSJavascriptInterface) shadowOf(page.mWebView).getJavascriptInterface("GMIInternal");
        // The bridge methods take JSON text, so the capture type is passed as a quoted JSON
        // string.
        bridge.enroll("\"pin\"");
        typePin(page, "246810", "246810");
        JsonObject enrolled = eventCompleted(page);
        assertTrue(enrolled.toString(), enrolled.get("success").getAsBoolean());
        // endMessage wraps the capture result as data; the response reaches the callback
        // asynchronously, hence the wait.
        bridge.endMessage("{\"data\":" + enrolled + "}");
        turnUntil(() -> responses.size() == 1);
        assertFalse(responses.get(0).wasMessageAbandoned());
        // The finished pin enrollment is no longer pending, which leaves only face.
        assertEquals(1, IMS.getPendingEnrollments(person).length);

        String id = server.requestVerification(USER, "pin", "Pay 20 EUR?");
        page = render(IMS.getMessageFromId(id, person.getId()), responses);
        bridge = (IMSJavascriptInterface) shadowOf(page.mWebView).getJavascriptInterface("GMIInternal");
        // verify takes the modalities to capture as a JSON object.
        bridge.verify("{\"modalities\":[\"pin\"]}");
        typePin(page, "246810");
        JsonObject verified = eventCompleted(page);
        assertTrue(verified.toString(), verified.get("success").getAsBoolean());
        bridge.endMessage("{\"data\":" + verified + "}");
        turnUntil(() -> responses.size() == 2);
        // The second response belongs to the verification message just requested.
        assertEquals(id, responses.get(1).getMessageInfo().getMessageId());
    }

    @Test
    public void abandoningAPagePostsTheReject() throws Exception {
        IMSPerson person = registeredPerson();
        String id = server.requestVerification(USER, "pin", "Pay 20 EUR?");
        List<IMSResponse> responses = new ArrayList<>();
        IMSHtmlActivity page = render(IMS.getMessageFromId(id, person.getId()), responses);
        IMSJavascriptInterface bridge = (IMSJavascriptInterface) shadowOf(page.mWebView).getJavascriptInterface("GMIInternal");
        // The rejection text is carried back in the response, and abandoning also removes the
        // message on the server.
        bridge.abandonMessage("{\"data\":null,\"rejectionString\":\"Rejected by user\"}");
        turnUntil(() -> responses.size() == 1);
        assertTrue(responses.get(0).wasMessageAbandoned());
        assertEquals("Rejected by user", responses.get(0).getRejectionString());
        assertEquals(0, IMS.getMessagesForPerson(person).length);
    }

    /** The server's how-to page as the app's help renders it: a url template, loading for up to 15 s. */
    static IMSMessage howTo() throws Exception {
        JsonObject template = new JsonObject();
        template.addProperty("type", "url");
        template.addProperty("body", IMS.getServer().getUri() + "/universaltemplates/howto.html");
        // The person and the info are built locally rather than fetched, so this test needs no
        // registration.
        IMSPerson person = new IMSPerson("IWSPerson", IMS.getServer());
        IMSMessageInfo info = new IMSMessageInfo("/tenant/ImageWare");
        info.personId = person.getId();
        return IMSMessage.constructMessage(info, person, template);
    }

    @Test
    public void backOnALoadingPageAnswersOnceBeforeItCloses() throws Exception {
        List<IMSResponse> responses = new ArrayList<>();
        IMSHtmlActivity page = render(howTo(), responses);
        // A full back press, down then up, does not close the page while it is still loading.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        // the page's load timer runs out just after the back press
        page.new LoaderTask().run();
        Thread.sleep(200);
        turnUntil(() -> responses.size() == 1);
        // Exactly one response, marked abandoned, comes back despite both the back press and the
        // timer; the result intent names the Back Event.
        assertTrue(responses.get(0).wasMessageAbandoned());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getStringExtra(IMSResponse.EXTRA_IMS_RESPONSE).contains("Back Event"));
    }

    @Test
    public void aPageRecreatedFromItsSavedStateStillEndsTheMessage() throws Exception {
        IMSPerson person = registeredPerson();
        String id = server.requestVerification(USER, "pin", "Pay 20 EUR?");
        List<IMSResponse> responses = new ArrayList<>();
        Activity app = Robolectric.setupActivity(Activity.class);
        IMS.renderMessage(IMS.getMessageFromId(id, person.getId()), app, responses::add);
        // recreate destroys the activity and rebuilds it from its saved state; the new instance
        // must still expose the GMIInternal bridge and route endMessage to the same callback.
        IMSHtmlActivity page = Robolectric.buildActivity(IMSHtmlActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().recreate().get();
        IMSJavascriptInterface bridge = (IMSJavascriptInterface) shadowOf(page.mWebView).getJavascriptInterface("GMIInternal");
        assertNotNull(bridge);
        bridge.endMessage("{\"data\":null}");
        turnUntil(() -> responses.size() == 1);
        assertFalse(responses.get(0).wasMessageAbandoned());
    }

    @Test
    public void pingerServiceGoesForegroundOnANotificationChannel() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Under Robolectric startService only records the intent; the service is then built from
        // that intent and created, and must post its foreground notification on a channel that the
        // NotificationManager knows.
        GCMPingerService.startService(context, new Intent());
        GCMPingerService service = Robolectric.buildService(GCMPingerService.class, shadowOf(context).getNextStartedService()).create().get();
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(channel));
    }
}
