/*
 * Stores app settings as strings in one private SharedPreferences file, reached through the
 * activity from MainActivity.get(). It also reads fixed values from the bundled ant.properties
 * asset and tracks a list of user ids. Typed getters and setters convert booleans and ints to and
 * from strings, and the per-user variants append the user id to the key. When no activity is
 * available, getPref returns its default and setPref and removePref write nothing. The user
 * helpers build on a shared PStrings over USER_IDS plus the USER_EXISTS flag, and getServerURL
 * combines a stored or asset URL with SDK settings.
 */
package com.syraren.gvid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.ui.Working;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.dialog.IMSHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

@SuppressLint("InflateParams")
public class Prefs {
    /**
     * Asset file read once by loadProps; PROP_SERVER_URL is the key getServerURL falls back to in
     * it.
     */
    public static final String PROP_FILE_NAME = "ant.properties";
    public static final String PROP_SERVER_URL = "serverurl";

    /**
     * Name of the SharedPreferences file that every accessor here opens in private mode.
     */
    public static final String GENERAL_SETTINGS = "com.syraren.iwc.General";
    public static final String BACKGROUND = "background";
    public static final String PALM_BIO_TYPE = "palm_bio_type";
    public static final String DO_REG_CHECK = "do_reg_check";
    public static final String REGISTERING = "registering";
    public static final String REGISTERED = "registered";
    public static final String WAS_REGISTERED = "was_registered";
    public static final String REG_COMPLETE_DIALOG_SHOWN = "reg_complete_dialog_shown";
    public static final String SHOW_REG_COMPLETE_DIALOG = "show_reg_complete_dialog";
    public static final String SHOW_BEGIN_ENROLLMENT_DIALOG = "show_begin_enrollment_dialog";
    public static final String SHOW_NO_MSGS_DIALOG = "show_no_msgs_dialog";
    public static final String SHOW_DIGITS = "show_digits";
    public static final String SHOW_CHECK_EMAIL_DIALOG = "show_check_email_dialog";
    public static final String SHOW_ENROLLMENT_COMPLETE_MSG = "show_enrollment_complete_msg";
    public static final String TENANT_ID = "tenant_id";
    public static final String USER_IDS = "USER_IDS";
    public static final String USER_EXISTS = "USER_EXISTS";
    /**
     * Flavor value for which getServerURL first checks the stored SERVER_URL.
     */
    public static final String FLAVOR_CONFIGURABLE = "cfg";

    /**
     * Shared by all instances: prop is filled once by loadProps, users is replaced each time the
     * constructor runs, and prefs holds the last constructed instance.
     */
    protected static Properties prop = null;
    protected static PStrings users = null;
    protected static Prefs prefs = null;

    public static Prefs get() {
        if (prefs == null) {
            prefs = new Prefs();
        }
        return prefs;
    }

    /**
     * The public constructor also registers itself as the shared instance and rebuilds the user
     * list over the USER_IDS key, so constructing directly replaces what get() returns.
     */
    public Prefs() {
        users = new PStrings(Prefs.USER_IDS);
        prefs = this;
    }

    /**
     * Loads the asset at most once. With no activity yet it returns true and leaves prop null, so
     * a later call tries again. On any failure it returns false and reports the exception to
     * Working, and prop may be left null or partly loaded.
     */
    public boolean loadProps() {
        boolean ret = true;
        if (prop == null) {
            try {
                Activity a = MainActivity.get();
                if (a != null) {
                    try (InputStream is = a.getAssets().open(PROP_FILE_NAME)) {
                        prop = new Properties();
                        prop.load(is);
                    }
                }
            } catch (Exception e) {
                ret = false;
                Working.get().setWorking(e);
            }
        }

        return ret;
    }

    public String getPref(String pref) {
        return getPref(pref, null);
    }

    /**
     * Returns the stored string for the key, or defVal when the key is absent or no activity is
     * available.
     */
    public String getPref(String pref, String defVal) {
        Activity a = MainActivity.get();
        if (a != null) {
            SharedPreferences sp = a.getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE);
            defVal = sp.getString(pref, defVal);
        }
        return defVal;
    }

    public boolean is(String pref) {
        return getPref(pref, false);
    }

    /**
     * The per-user key is the plain concatenation of pref and user id, so show_digits with user u1
     * reads show_digitsu1; a null user reads the shared key.
     */
    public boolean getPref(String pref, String userId, boolean def) {
        return getPref(pref + getUserName(userId), def);
    }

    /**
     * The default is passed down as the text "true" or "false". The result starts at def and
     * becomes true only when the stored text equals "true" exactly, which is a case-sensitive
     * match.
     */
    public boolean getPref(String pref, boolean def) {
        boolean val = def;
        String bpref = getPref(pref, def ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        if (IMSHelper.notEmpty(bpref) && Boolean.TRUE.toString().equals(bpref)) {
            val = true;
        }
        return val;
    }

    public int getPref(String pref, String userId, int def) {
        return getPref(pref + getUserName(userId), def);
    }

    /**
     * Parses the stored text as a decimal int. An empty or absent value gives def, and non-numeric
     * text makes Integer.parseInt throw NumberFormatException.
     */
    public int getPref(String pref, int def) {
        int val = def;
        String ipref = getPref(pref, "");
        if (IMSHelper.notEmpty(ipref)) {
            val = Integer.parseInt(ipref);
        }
        return val;
    }

    /**
     * Stores the value as its decimal text, so 42 becomes "42", which getPref(String, int) parses
     * back.
     */
    public synchronized int setPref(String pref, int value) {
        setPref(pref, Integer.toString(value));
        return value;
    }

    public static String getUserName(String userId) {
        return userId == null ? "" : userId;
    }

    public synchronized int setPref(String pref, String userId, int value) {
        return setPref(pref + getUserName(userId), value);
    }

    public synchronized boolean setPref(String pref, String userId, boolean value) {
        return setPref(pref + getUserName(userId), value);
    }

    public synchronized boolean setPref(String pref, boolean value) {
        setPref(pref, value ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        return value;
    }

    /**
     * An empty value is not written: it deletes the key instead, so getPref then returns its
     * default. apply() writes asynchronously, and the value is returned unchanged even when no
     * activity was available.
     */
    public synchronized String setPref(String pref, String value) {
        if (IMSHelper.notEmpty(value)) {
            Activity a = MainActivity.get();
            if (a != null) {
                SharedPreferences sp = a.getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(pref, value);
                edit.apply();
            }
        } else {
            removePref(pref);
        }
        return value;
    }

    public synchronized void removePref(String pref, String userId) {
        removePref(pref + getUserName(userId));
    }

    public synchronized void removePref(String pref) {
        Activity a = MainActivity.get();
        if (a != null) {
            SharedPreferences sp = a.getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE);
            sp.edit().remove(pref).apply();
        }
    }

    public boolean inBackground() {
        return getPref(BACKGROUND, false);
    }

    public void setBackground(boolean bckg) {
        Activity a = MainActivity.get();
        if (a != null) {
            setPref(BACKGROUND, bckg);
        }
    }

    /**
     * Returns null when loadProps fails and an empty string while no activity has let the asset
     * load. Otherwise it returns the property value, which is null for an unknown key.
     */
    public String getAssetValue(String key) {
        String result = null;

        if (loadProps()) {
            if (prop != null) {
                result = prop.getProperty(key);
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Puts sep between items only, so [a, b, c] with ',' gives "a,b,c"; an empty list gives an
     * empty string.
     */
    public String toString(List<String> strs, char sep) {
        boolean first = true;
        StringBuffer strings = new StringBuffer();
        for (String newid : strs) {
            if (!first) {
                strings.append(sep);
            }
            first = false;
            strings.append(newid);
        }
        return strings.toString();
    }
    
    public String getTenantId(String defValue) {
        return getPref(TENANT_ID, defValue);
    }

    /**
     * Builds the server address. The configurable flavor prefers the stored SERVER_URL, while
     * other flavors, or an empty stored value, fall back to the asset's serverurl entry.
     */
    public String getServerURL() {
        String url = "";

        if (FLAVOR_CONFIGURABLE.equals(SDK.sFlavor)) {
            url = getPref("SERVER_URL", "");
        }
        if (url.isEmpty()) {
            url = getAssetValue(PROP_SERVER_URL);
        }

        StringBuffer sb = new StringBuffer();
        if (IMSHelper.notEmpty(url)) {
            if (!url.startsWith("http")) {
                sb.append("https://");
            }
            sb.append(url);
            // When SDK has a user manager URL, it is handed to IMS and the path is left alone.
            // Otherwise /gmiserver is appended unless the value already ends with gmiserver, so a
            // bare host name gains both the prefix and the suffix.
            if (!SDK.sUserManagerUrl.isEmpty()) {
                IMS.setUserManagerUrl(SDK.sUserManagerUrl);
            } else {
                String last = "gmiserver";
                if (!url.endsWith(last)) {
                    sb.append("/");
                    sb.append(last);
                }
            }
        }

        // Empty when neither source supplied an address.
        String sret = sb.toString();
        Log.d("Prefs.getServerURL()", String.format("resultString = %s", sret));
        return sret;
    }

    /**
     * Per-user setting stored under show_digits plus the user id, with true as the default.
     */
    public boolean isShowDigits(String userId) {
        return getPref(SHOW_DIGITS, userId, true);
    }

    public void setShowDigits(String userId, boolean showDigits) {
        setPref(SHOW_DIGITS, userId, showDigits);
    }

    /**
     * Compares ids case-insensitively, using toLowerCase in the default locale, so "Ab" and "aB"
     * count as the same id. An id rejected by IMSHelper.notEmpty gives false.
     */
    public boolean hasUserId(String newId) {
        boolean hasId = false;

        if (users != null && IMSHelper.notEmpty(newId)) {
            List<String> ids = users.getStrings();
            if (ids != null) {
                for (String id : ids) {
                    if (newId.toLowerCase().equals(id.toLowerCase())) {
                        hasId = true;
                        break;
                    }
                }
            }
        }

        return hasId;
    }

    /**
     * Returns the id from users.getString(), or an empty string when users.exists rejects it or
     * the user list was never built.
     */
    public String getUserId() {
        String curUser = "";
        if (users != null) {
            curUser = users.getString();
            if (!users.exists(curUser)) {
                curUser = "";
            }
        }

        return curUser;
    }

    /**
     * When nothing is selected but users are stored, it takes users.getString() and runs it
     * through addUser, which also sets USER_EXISTS and makes that id the selection.
     */
    public String getCurrentUser() {
        String selUser = "";
        if (users != null) {
            selUser = users.getSelected();
            if (IMSHelper.isEmpty(selUser) && users.getCount() > 0) {
                selUser = users.getString();
                addUser(selUser); // sets the current pref user
            }
        }
        return selUser;
    }

    public void setCurrentUser(String userId) {
        if (users != null) {
            users.setSelected(userId);
        }
    }

    /**
     * Adds the id only if no case-insensitive match is stored, but always marks that a user exists
     * and selects the id as given. Adding "AB" while "ab" is stored therefore selects "AB" while
     * the list keeps "ab".
     */
    public void addUser(String userId) {
        if (users != null) {
            if (!hasUserId(userId)) {
                users.addString(userId);
            }
            userNowExists();
            setCurrentUser(userId);
        }
    }

    /**
     * Writes USER_EXISTS only while it is not yet set, so repeated addUser calls do not rewrite
     * it; nothing in this class clears it.
     */
    public synchronized void userNowExists() {
        if (!userExistYet()) {
            Log.d(getClass().getSimpleName(), ".userNowExists()");
            setPref(USER_EXISTS, true);
        }
    }

    /**
     * Reads the same flag directly from the given Context, so it does not depend on
     * MainActivity.get(). Only the stored text "true" counts as set.
     */
    public static boolean safeUserExistYet(Context context) {
        return Boolean.TRUE.toString().equals(
                context.getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE).getString(USER_EXISTS,
                        Boolean.FALSE.toString()));
    }

    public boolean userExistYet() {
        return getPref(USER_EXISTS, false);
    }

    public List<String> getUsers() {
        return users != null ? users.getStrings() : null;
    }

    public boolean hasUsers() {
        boolean hasUsers = false;
        if (users != null) {
            hasUsers = IMSHelper.notEmpty(users.getStrings());
        }
        return hasUsers;
    }

    /**
     * Deletes the user's per-user SHOW_DIGITS and REGISTERED keys. When the id exactly matches
     * getUserId(), it calls addUser(null) before removing the id from the list.
     */
    public synchronized void removeUser(String userId) {
        if (IMSHelper.notEmpty(userId)) {
            removePref(SHOW_DIGITS, userId);
            removePref(REGISTERED, userId);
            String curUser = getUserId();
            if (IMSHelper.notEmpty(curUser)) {
                if (userId.equals(curUser)) {
                    addUser(null);
                }
            }
            if (users != null) {
                users.removeString(userId);
            }
        }
    }

    /**
     * Writes the per-user key for each currently stored id, so flag with ids u1 and u2 sets flagu1
     * and flagu2; ids added later are not covered.
     */
    public void setPrefForAllUsers(String preference, boolean value) {
        List<String> userIds = Prefs.get().getUsers();
        if (userIds != null) {
            for (String userId : userIds) {
                Prefs.get().setPref(preference, userId, value);
            }
        }
    }
    
    /**
     * This stores under the key "SERVER_URL", which getServerURL reads on the configurable flavor.
     */
    public void setServerUrl(String servurl) {
        setPref("SERVER_URL", servurl);
    }

    /**
     * FIRST_RUN is saved as a real boolean, unlike the string values above, so it has to be read
     * with getBoolean, as isFirstRun does.
     */
    public void setIsFirstRun(boolean val) {
        SharedPreferences p = MainActivity.get().getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean("FIRST_RUN", val);
        edit.apply();
    }

    /**
     * Defaults to true until setIsFirstRun stores a value.
     */
    public boolean isFirstRun() {
        return MainActivity.get().getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE)
                .getBoolean("FIRST_RUN", true);
    }

    /**
     * Compares against the literal "cfg", which is the same as FLAVOR_CONFIGURABLE; a null flavor
     * throws NullPointerException.
     */
    public boolean isFirstRunOfConfigurable(String flavor) {
        Log.d(getClass().getSimpleName(), ".isFirstRunConfigurable(): flavor is " + flavor);
        return ((flavor.equals("cfg")) && isFirstRun());
    }

    /**
     * FIRST_REGISTER is stored as a boolean the same way as FIRST_RUN and defaults to true.
     */
    public boolean isFirstRegister() {
        return MainActivity.get().getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE).getBoolean(
                "FIRST_REGISTER", true);
    }

    public void setFirstRegister(boolean val) {
        SharedPreferences p = MainActivity.get().getSharedPreferences(GENERAL_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putBoolean("FIRST_REGISTER", val);
        edit.apply();
    }
}
