/*
 * Looks up strings from Android resources, plain or with format arguments, and turns exceptions
 * into lower-case text. A lookup gives "" when no activity is registered, the id is 0, or the
 * resource call throws (the error is logged).
 */
package com.syraren.ims.api.dialog;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.activity.ActivityHelper;

@SuppressLint("DefaultLocale")
public class IMSMsg {
    /**
     * The constructor also writes this field, so creating any new IMSMsg replaces the instance
     * that get() returns.
     */
    protected static IMSMsg mh = null;
    public static IMSMsg get() {
        if (mh == null) {
            mh = new IMSMsg();
        }
        return mh;
    }

    public IMSMsg() {
        super();
        mh = this;
    }

    public String getMsg(int resId) {
        String result = "";

        try {
            if (ActivityHelper.activity != null) {
                Resources resources = ActivityHelper.activity.getResources();

                if ((resources != null) && (resId != 0)) {
                    result = resources.getText(resId).toString();
                }
            }
        } catch (Exception ex) {
            IMSHelper.logError(ex);
            result = "";
        }

        return result;
    }

    public String getMsg(int resId, Object arg) {
        return getMsg(resId, new Object[] {arg});
    }

    /**
     * The args must fit the resource's format specifiers; a mismatch throws, and "" is returned.
     */
    public String getMsg(int resId, Object args[]) {
        String result = "";

        try {
            if (ActivityHelper.activity != null) {
                Resources resources = MainActivity.get().getResources();

                if ((resources != null) && (resId != 0)) {
                    result = resources.getString(resId, args);
                }
            }
        } catch (Exception ex) {
            IMSHelper.logError(ex);
            result = "";
        }

        return result;
    }

    /**
     * Lower-cases the full toString, class name included: an IOException with message "Timeout"
     * gives "java.io.ioexception: timeout". A null exception gives null.
     */
    public String getErrorText(Exception ex) {
        String result = null;

        if (ex != null) {
            result = ex.toString().toLowerCase();
        }

        return result;
    }
}
