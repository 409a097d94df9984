/*
 * Static and instance helpers for the dialog code: inflating a layout and pulling single views out
 * of it, posting and cancelling notifications, resolving colours and the app version, logging
 * errors, and small checks on strings, emails, JSON fields and exceptions. Instance methods go
 * through the singleton from get(). Several helpers need ActivityHelper.activity or
 * MainActivity.get() to be set. Most failures are caught and become a default such as null, "" or
 * "1.0", or are passed to Working.
 */
package com.syraren.ims.api.dialog;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.R;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.ui.ToastHelper;
import com.syraren.gvid.ui.Working;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IMSHelper {
    public static final String EMPTY                           = "";
    public static final String GVID_NOTIFICATION_CHANNEL_DEFAULT_ID = "gvid_verifies";
    public static final String EXTRAS                          = "extras";
    public static final String RESPONSE_PATH                   = "response_path";
    public static final int    NOTIFICATION_ID                 = 1;

    /**
     * Built on the first addNotification call on Android O or later and kept for the life of the
     * process, so the channel is registered once.
     */
    private static NotificationChannel notificationChannel;
    protected static IMSHelper         helper                  = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static IMSHelper get() {
        if (helper == null) {
            helper = new IMSHelper();
        }

        return helper;
    }

    /**
     * Inflates with no parent, so the returned tree is not attached anywhere. Any failure is
     * passed to Working and null is returned.
     */
    public View inflateView(Activity activity, int layoutId) {
        View result = null;

        try {
            result = LayoutInflater.from(activity).inflate(layoutId,
                    null);
        } catch (Exception ex) {
            Working.get().setWorking(ex);
        }

        return result;
    }

    /**
     * A null parent gives null instead of throwing.
     */
    public View getView(ViewGroup parentView, int resId) {
        return (parentView != null) ? parentView.findViewById(resId) : null;
    }

    /**
     * Each call inflates a fresh copy of ims_components, so the returned view is a new instance
     * every time.
     */
    public View detachView(Activity activity, int resId) {
        return detachView(activity, R.layout.ims_components, resId);
    }

    public View detachView(Activity activity, int layoutId, int resId) {
        return detachView((ViewGroup) IMSHelper.get().inflateView(activity, layoutId),
                ((resId > 0) ? resId : null));
    }

    /**
     * Finds the child and removes it from its parent when that parent is a ViewManager, so the
     * caller can add it to another layout; Android refuses to add a view that still has a parent.
     * Returns null if the parent or the child is missing.
     */
    public View detachView(ViewGroup parentView, int resId) {
        View childView = null;

        try {
            childView = getView(parentView, resId);

            if (childView != null) {
                ViewParent parent = childView.getParent();

                if (parent instanceof ViewManager) {
                    ViewManager viewManager = (ViewManager) parent;
                    viewManager.removeView(childView);
                }
            }
        } catch (Exception ex) {
            Working.get().setWorking(ex);
        }

        return childView;
    }

    /**
     * Returns the versionName of the running package. When the context is null, the package
     * manager is null, or the lookup fails (and is logged), the default "1.0" is returned.
     */
    public static String getAppVersion(Context context) {
        String result = "1.0";

        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();

                if (pm != null) {
                    PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);

                    if (pInfo != null) {
                        result = pInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                logError(ex);
            }
        }

        return result;
    }

    /**
     * The notification service is taken from ActivityHelper.activity, which must be set when this
     * is called.
     */
    public void removeNotification(int notifyId) {
        NotificationManager manager = (NotificationManager) ActivityHelper.activity.getSystemService
                (Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    /**
     * True from API level 22 (LOLLIPOP_MR1) upward. addNotification uses it to decide whether to
     * set an accent colour.
     */
    public static boolean isLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static void addNotification(Context context, String title, String message, int notifyId,
                                       Class clazz) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on, and the null check on the static field means the
        // channel is built and registered only once per process.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (notificationChannel == null)) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(GVID_NOTIFICATION_CHANNEL_DEFAULT_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        SDK.info("addNotification");
        Intent notificationIntent = new Intent(context, clazz);
        notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        notificationIntent.setClass(context, clazz);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The notification id is passed to the launched activity as the EXTRAS extra.
        notificationIntent.putExtra(IMSHelper.EXTRAS, notifyId);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notifyId is also the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVibrate(new long[]{1, 1, 1});
        builder.setSound(alarmSound);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setDefaults(23);

        // On O and later the notification must name a registered channel, here the one created
        // above, or the system does not show it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(GVID_NOTIFICATION_CHANNEL_DEFAULT_ID);
        }

        if (IMSHelper.isLollipop()) {
            builder.setColor(IMSHelper.getColor(context, R.color.red));
        }

        // Posting again with the same notifyId replaces the earlier notification instead of adding
        // a second one.
        notificationManager.notify(notifyId, builder.build());
    }

    public static int getColor(int id) {
        return getColor(MainActivity.get(), id);
    }

    /**
     * With a null context the resource id itself is returned, not a colour. API 23 and later use
     * Context.getColor; older versions use the Resources call.
     */
    public static int getColor(Context context, int id) {
        int rc = id;

        if (context != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rc = context.getColor(id);
            } else {
                rc = context.getResources().getColor(id);
            }
        }

        return rc;
    }

    /**
     * Prefers the cause's text over the exception's own, so a RuntimeException wrapping an
     * IOException yields the IOException's text. A null exception gives "Unknown Error".
     */
    public static String getCause(Exception ex) {
        String msg = "Unknown Error";

        if (ex != null) {
            Throwable cause = ex.getCause();

            if (cause != null) {
                msg = cause.toString();
            } else {
                msg = ex.toString();
            }
        }

        return msg;
    }

    /**
     * An Exception argument picks this overload, which logs getCause's text. Other Throwables go
     * to the next overload, which logs their own toString.
     */
    public static void logError(Exception ex) { Log.e("GoVerify", getCause(ex)); }

    public static void logError(Throwable ex) { logError(ex.toString()); }

    public static void logError(String msg) { logError(msg, false); }

    /**
     * Logs under the same tag as the other overloads; a toast appears only when showToast is true.
     */
    public static void logError(String msg, boolean showToast) {
        Log.e("GoVerify", msg);

        if (showToast) {
            ToastHelper.get().show(msg);
        }
    }

    public static void logError(Exception ex, String msg) { Log.e("GoVerify", msg + " " + getCause
            (ex)); }

    public static boolean isValidEmail(String userId) {
        boolean valid = false;

        if (userId != null) {
            userId = userId.trim();
        }

        if (userId != null && !userId.contains(",") && !userId.contains(":")) {
            String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\" +
                    ".[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

            Pattern p = Pattern.compile(ePattern);
            Matcher m = p.matcher(userId);
            valid = m.matches();
        }

        return valid;
    }

    /**
     * Only a String can be empty. Null counts as empty and so does a String of length 0, but every
     * other object, even an empty StringBuilder, counts as non-empty.
     */
    public static boolean isEmpty(Object obj) {
        boolean result = true;

        if (obj != null) {
            if (obj instanceof String) {
                result = (((String) obj).length() == 0);
            } else {
                result = false;
            }
        }

        return result;
    }

    public static boolean notEmpty(Object obj) { return (isEmpty(obj) == false); }

    /**
     * Returns "" when obj is null, field is empty, the field is missing (the exception is
     * swallowed) or its value is not a String. A number such as 5 is not converted.
     */
    public static String getJSonField(JSONObject obj, String field) {
        String result = "";

        if (obj != null) {
            try {
                if (notEmpty(field)) {
                    Object resultObj = obj.get(field);

                    if (resultObj instanceof String) {
                        result = (String) resultObj;
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }
        }

        return result;
    }

    /**
     * Masks the size bits of screenLayout, so both large and xlarge screens count as tablets. The
     * context must not be null.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Case-insensitive substring test on the exception's message: message "Connection Timeout"
     * with what "timeout" gives true. A null exception, an empty what, or a null or empty message
     * gives false.
     */
    public static boolean hasMsg(Exception ex, String what) {
        boolean has = false;

        if ((ex != null) && notEmpty(what)) {
            String msg = ex.getMessage();

            if (notEmpty(msg)) {
                msg = msg.toLowerCase();

                if (msg.indexOf(what.toLowerCase()) >= 0) {
                    has = true;
                }
            }
        }

        return has;
    }
}
