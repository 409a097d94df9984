package com.syraren.gvid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.BtnHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.UI;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.CheckDeviceRegistration;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.dialog.IMSDialog;
import com.syraren.ims.capture.preview.CapturePreviewFactory;
import com.syraren.stub.IdentityServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The phone around the app under Robolectric: the stand-in server, a device id, a front camera, a
 * microphone, a fingerprint sensor with a finger enrolled, the beep's media info and a home
 * screen; the network and airplane mode; the activity stack as Android keeps it (a started
 * activity is created on top, a finished one goes and hands its result back); the main looper kept
 * turning at the clock's pace; web views that finish loading their pages; what the screen shows
 * and the user's taps and typing.
 */
public class Phone {
    /**
     * Static: started once per JVM and shared by every test, since start() only makes it when it
     * is null.
     */
    public static IdentityServer server;
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Top activity at the head; requests keeps, at the same depth, the request that started each
     * activity, so both deques pop together.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private final Set<View> surfaces = new HashSet<>();
    private final Map<WebView, String> pages = new HashMap<>();
    /**
     * Wall-clock time of the last step; the looper is advanced by the real time since then.
     */
    private long lastStep = System.currentTimeMillis();
    /** Texts of the toasts seen so far. */
    public final List<String> toasts = new ArrayList<>();
    /** Intents that leave the app (system settings). */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Starts the server if need be, and the launcher as a new process on a phone with a device id,
     * the phone's hardware and a home screen.
     */
    public static Phone start() throws IOException {
        // Statics are reset before the launcher is built, so it starts from a new process's
        // values.
        newProcess();
        if (server == null) {
            server = IdentityServer.start(IdentityServer.DEFAULT_PORT);
        }
        // A random device id on each start, so every test is a new device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        hardware();
        homeScreen();
        Phone phone = new Phone();
        phone.stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        // A placeholder request for the launcher keeps requests as deep as the stack; its code -1
        // would deliver no result, and the bottom activity is never popped anyway.
        phone.requests.push(new ShadowActivity.IntentForResult(null, -1, null));
        return phone;
    }

    /**
     * What a phone has, with the app's permissions to use it: a front camera, a microphone that
     * hears a steady tone in real time, a fingerprint sensor with a finger enrolled, and the beep's
     * media info.
     */
    public static void hardware() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Degrees the front sensor is mounted at.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_BIOMETRIC);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // One enrolled finger.
        fingerprints.setDefaultFingerprints(1);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    // Blocks for as long as the samples last, e.g. 1600 samples at 16000 Hz take
                    // 100 ms, so reads come at the recorder's real pace.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    // A sine of amplitude 8000 out of 32767, one period per about 25 samples
                    // (about 637 Hz at 16000 Hz); each read starts again at phase 0.
                    audio[offset + i] = (short) (8000 * Math.sin(i * 0.25));
                }
                return size;
            }
        });
        // Every sound lasts 300 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * The app keeps its state in static fields, which one JVM keeps from test to test: they get
     * the values a new process of the app starts with.
     */
    private static void newProcess() {
        MainActivity.mainActivity = null;
        CheckDeviceRegistration.stopChecking();
        UI.aniShown = false;
        UI.animDone = false;
        UI.alertCount = 0;
        SDK.get().resetCreds();
        SDK.get().clearCache();
        new Prefs();
        new Working();
        new BtnHelper();
        new Alerts();
        IMSDialog.get().setDialog(null);
        ActivityHelper.setActivity(null);
        ActivityHelper.setRendering(false);
        SpecialOps.setSpecialOp(SpecialOps.OP_NONE);
        SpecialOps.setLoc(SpecialOps.OP_NONE);
        SpecialOps.setProceed(true);
        SpecialOps.findEnrolledUser = false;
        SpecialOps.findUnenrolledUser = false;
        SpecialOps.enrolling = false;
        SpecialOps.enrollingPalm = false;
        SpecialOps.updateWarnings = true;
        // The preview factory is cleared by reflection, so the next capture builds a new one.
        ReflectionHelpers.setStaticField(CapturePreviewFactory.class, "FACTORY", null);
        IMS.getServer().setUserManagerUrl(null);
    }

    /** The phone's home screen: a launcher that shows badge counts on the apps' icons. */
    private static void homeScreen() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A home activity and a badge receiver, so badge broadcasts resolve and badge() can read
        // them.
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        pm.addActivityIfNotPresent(home);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        // DEFAULT is added beside HOME, so implicit resolution of the home intent matches this
        // activity.
        main.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, main);
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter(BADGE_COUNT_UPDATE));
    }

    /** The count the launcher was last given for the app's icon, -1 for none. */
    public int badge() {
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The last badge broadcast wins; other intents keep the count, and a badge broadcast
            // without the extra reads as -1.
            count = BADGE_COUNT_UPDATE.equals(sent.getAction()) ? sent.getIntExtra("badge_count", -1) : count;
        }
        return count;
    }

    /** Turns the network off or on, as a phone without a connection. */
    public void network(boolean up) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is how ConnectivityManager reports no connection.
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Airplane mode, a global setting that a phone also shows under Settings.System's moved key. */
    public void airplaneMode(boolean on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        // The same key is written under Settings.System for code that reads the older location.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /** Leaves the app with Back and starts it again from its icon, in the same process. */
    public void relaunch() {
        // With only the launcher on the stack, its placeholder request stays and serves the new
        // launcher.
        stack.pop().pause().stop().destroy();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        turn(300);
    }

    /** Comes back to the app from another one (the system settings). */
    public void returnToApp() {
        // Only a resume, as step() paused the activity when the intent left the app.
        stack.peek().resume();
        turn(300);
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Turns the main looper for ms of real time while the app's threads run. */
    public void turn(long ms) {
        long end = System.currentTimeMillis() + ms;
        // At least one step, even for 0 ms.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Turns until the condition holds, for at most maxMs; returns whether it held. */
    public boolean until(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that already holds returns true
            // with no step.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    public boolean shows(String text) {
        return until(() -> find(text) != null, 20000);
    }

    /** Sleeps a little, then idles the main looper by the real time since the last step. */
    private void step() {
        try {
            // The pause gives the app's background threads time to run between idles.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        long now = System.currentTimeMillis();
        // The looper's clock moves by the elapsed wall time, so delayed posts fire after their
        // real delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        for (View root : windows()) {
            TextView toast = root.findViewById(R.id.customToastText);
            // A toast's text is recorded once, even if it is shown again.
            if (toast != null && !toasts.contains(toast.getText().toString())) {
                toasts.add(toast.getText().toString());
            }
        }
        // One started activity per step; any further one is picked up on a later step.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            // No component: an implicit intent to a system screen, which only pauses the app until
            // returnToApp().
            if (started.intent.getComponent() == null) {
                outside.add(started.intent);
                stack.peek().pause();
            } else {
                stack.peek().pause();
                stack.push(Robolectric.buildActivity(activityClass(started.intent), started.intent).setup());
                requests.push(started);
            }
        } else if (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            ShadowActivity.IntentForResult request = requests.pop();
            int code = shadowOf(done.get()).getResultCode();
            Intent data = shadowOf(done.get()).getResultIntent();
            done.pause().stop().destroy();
            // A negative request code means a plain startActivity, which hands no result back.
            if (request.requestCode >= 0) {
                shadowOf(top()).receiveResult(request.intent, code, data);
            }
            stack.peek().resume();
        }
        List<View> views = new ArrayList<>();
        all(top().getWindow().getDecorView(), views);
        for (View v : views) {
            // the camera's preview surface comes up with the view's size
            if (v instanceof SurfaceView && v.getWidth() > 0 && surfaces.add(v)) {
                ShadowSurfaceView surface = Shadow.extract(v);
                surface.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
            // a web view, once it loads a page, tells its client the page started and finished
            WebViewClient client = v instanceof WebView ? shadowOf((WebView) v).getWebViewClient() : null;
            String url = client != null ? shadowOf((WebView) v).getLastLoadedUrl() : null;
            // javascript: URLs are calls into the page, not loads; a load is reported once per new
            // URL per view, so the same URL again fires nothing.
            if (url != null && !url.startsWith("javascript:") && !url.equals(pages.put((WebView) v, url))) {
                client.onPageStarted((WebView) v, url, null);
                client.onPageFinished((WebView) v, url);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component must name a class on the test's classpath.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The windows on screen: the top activity, then the dialogs and toasts over it. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        // Every root view added through the window manager, in the order added; it is copied so
        // that windows added or removed meanwhile don't disturb the loop.
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(views)) {
            // windows of the activities under the top one (their dialogs and toasts too) are hidden
            Context owner = root.getContext();
            // Unwrapping reaches the activity behind a dialog's or a toast's wrapped context.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            boolean under = owner instanceof Activity && owner != top();
            for (ActivityController<? extends Activity> c : stack) {
                // Decor views of activities below the top one are hidden too.
                under |= c != stack.peek() && c.get().getWindow().getDecorView() == root;
            }
            if (!under && root.getVisibility() == View.VISIBLE) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** The texts on screen, top activity first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts, null);
        }
        return texts;
    }

    /** The shown view whose text is the given one, the topmost window first. */
    public TextView find(String text) {
        // Only a whole, exact text matches.
        return topmost(v -> v.getText().toString().equals(text));
    }

    private TextView topmost(Predicate<TextView> wanted) {
        List<View> roots = windows();
        // The last window added is the topmost, so the search runs backwards.
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<TextView> views = new ArrayList<>();
            collect(roots.get(i), null, views);
            for (TextView v : views) {
                if (wanted.test(v)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with that text, waiting for it to come up. */
    public void tap(String text) {
        if (!shows(text)) {
            throw new AssertionError("not on screen: " + text + " in " + top() + texts());
        }
        find(text).performClick();
        turn(300);
    }

    /** Taps the view with that id on the top activity, once the wait spinner has gone. */
    public void tap(int id) {
        // A screen without the spinner counts as ready; after 30 s the tap goes ahead regardless.
        until(() -> {
            View spinner = top().findViewById(R.id.waitCursor);
            return spinner == null || spinner.getVisibility() != View.VISIBLE;
        }, 30000);
        top().findViewById(id).performClick();
        turn(300);
    }

    /** Types into the text field of the topmost window that has one. */
    public void type(String text) {
        TextView field = topmost(v -> v instanceof EditText);
        if (field == null) {
            throw new AssertionError("no text field in " + texts());
        }
        field.setText(text);
    }

    /** Calls the page's bridge (GMIInternal) as the page's script does, and returns its answer. */
    public String page(String method, String... args) {
        Object bridge = shadowOf(webView(top())).getJavascriptInterface("GMIInternal");
        for (Method m : bridge.getClass().getMethods()) {
            // Matched by name and argument count alone; every argument is passed as a string.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    Object answer = m.invoke(bridge, (Object[]) args);
                    turn(300);
                    return answer == null ? null : answer.toString();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + method + " on the page's bridge");
    }

    /** Waits for the bridge to hand the page an event's result (GMI._eventCompleted); returns it. */
    public String pageResult(Activity page) {
        String prefix = "javascript:GMI._eventCompleted(";
        WebView web = webView(page);
        // String.valueOf turns a null URL into "null" instead of throwing.
        if (!until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix), 30000)) {
            throw new AssertionError("no result for the page in " + texts());
        }
        String call = shadowOf(web).getLastLoadedUrl();
        // The text after the first comma, without the closing bracket, e.g.
        // "javascript:GMI._eventCompleted(a,b)" gives "b".
        return call.substring(call.indexOf(',') + 1, call.length() - 1);
    }

    /** The page's web view in the activity. */
    public static WebView webView(Activity activity) {
        List<View> views = new ArrayList<>();
        all(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof WebView) {
                return (WebView) v;
            }
        }
        // Null when the activity has no web view.
        return null;
    }

    private static void all(View v, List<View> views) {
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    private static void collect(View v, List<String> texts, List<TextView> views) {
        // A view that isn't VISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Empty texts are left out of the list, but every TextView is still offered for
            // matching.
            if (texts != null && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
            if (views != null) {
                views.add((TextView) v);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts, views);
            }
        }
    }
}
