/*
 * Checks the app's rules under Robolectric on a freshly started phone: how the server URL is built
 * from preferences, how the user and string lists order, dedupe and select entries, which screen
 * Back returns to from settings, and that a busy flag set and cleared on another thread leaves the
 * app idle. Each test begins from a new process state that Phone.start gives, with the
 * register-user screen shown.
 */
package com.syraren.gvid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syraren.gvid.activity.HelpActivity;
import com.syraren.gvid.activity.SettingsActivity;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.PStrings;
import com.syraren.gvid.util.Prefs;
import com.syraren.gvid.util.Strings;
import com.syraren.ims.api.IMS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the app's jobs rest on, on the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * A new phone for each test, so taps and the activity stack never carry over.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        // Waits up to 20 seconds of looper turns for the register title to appear.
        assertTrue(phone.shows(phone.top().getString(R.string.title_register_user)));
    }

    @Test
    public void serverUrlFromTheAssetOrTheConfigurableFlavoursSetting() {
        // With the default flavour the URL comes from settings the test never sets.
        assertEquals("https://localhost:8443/gmiserver", Prefs.get().getServerURL());
        SDK.sFlavor = Prefs.FLAVOR_CONFIGURABLE;
        Prefs.get().setServerUrl("id.example.org");
        assertEquals("https://id.example.org/gmiserver", Prefs.get().getServerURL());
        // A full URL stored directly under SERVER_URL is returned unchanged.
        Prefs.get().setPref("SERVER_URL", "http://id.example.org/gmiserver");
        assertEquals("http://id.example.org/gmiserver", Prefs.get().getServerURL());
        // with a user manager of its own, the server URL is taken as given
        SDK.sUserManagerUrl = "https://users.example.org/usermanager";
        Prefs.get().setPref("SERVER_URL", "id.example.org");
        assertEquals("https://id.example.org", Prefs.get().getServerURL());
        // The user manager URL set on SDK reaches IMS's server, whose host is users.example.org.
        assertEquals("users.example.org", IMS.getServer().getUserManagerUri().getHost());
    }

    @Test
    public void theUserListKeepsTheNewestFirstAndASelection() {
        PStrings ids = new PStrings("TEST_IDS");
        ids.addString("a@example.com");
        ids.addString("b@example.com");
        // The repeated entry is not stored twice, so the list stays a then b.
        ids.addString("a@example.com");
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), ids.getStrings());
        ids.setSelected("b@example.com");
        // Removing the selected entry also clears the selection.
        ids.removeString("b@example.com");
        assertNull(ids.getSelected());
        // with no selection the first one is taken and selected
        assertEquals("a@example.com", ids.getString());
        assertEquals("a@example.com", ids.getSelected());
        ids.removeString("a@example.com");
        // Once the last entry goes the list reads as null, while getString falls back to "".
        assertNull(ids.getStrings());
        assertEquals("", ids.getString());
        Prefs.get().addUser("C@example.com");
        assertTrue(Prefs.get().hasUserId("c@EXAMPLE.com"));
    }

    @Test
    public void theStringsListPromotesTheNextWhenTheFirstGoes() {
        Strings list = new Strings();
        list.addString("K", "x", ',');
        list.addString("K", "y", ',');
        list.addString("K", "x", ',');
        assertEquals(Arrays.asList("x", "y"), list.getStrings("K"));
        // Removing the first entry leaves y as the one getString returns.
        list.removeString("K", "x", ',');
        assertEquals("y", list.getString("K"));
        list.removeString("K", "y", ',');
        // Unlike PStrings, an emptied Strings list reads as empty, not null.
        assertTrue(list.getStrings("K").isEmpty());
    }

    @Test
    public void settingsOpenWithoutANetworkAndBackLeadsToTheLastOperationsScreen() {
        // Taps Cancel, then OK, waiting up to 20 seconds for each to show.
        phone.tap(phone.top().getString(R.string.btn_cancel));
        phone.tap(phone.top().getString(R.string.btn_ok));
        // The network is off before settings is opened.
        phone.network(false);
        phone.tap(R.id.settingsBtn);
        assertTrue(phone.until(() -> phone.top() instanceof SettingsActivity, 20000));
        assertEquals(SpecialOps.OP_NONE, SpecialOps.getScreen());
        // Each location maps to the screen Back leads to: privacy gives about, palm tutorial gives
        // tutorial, about gives help.
        SpecialOps.setLoc(SpecialOps.OP_SHOW_PRIVACY);
        assertEquals(SpecialOps.OP_SHOW_ABOUT, SpecialOps.getScreen());
        SpecialOps.setLoc(SpecialOps.OP_TUTORIAL_PALM);
        assertEquals(SpecialOps.OP_SHOW_TUT, SpecialOps.getScreen());
        SpecialOps.setLoc(SpecialOps.OP_SHOW_ABOUT);
        assertEquals(SpecialOps.OP_SHOW_HELP, SpecialOps.getScreen());
    }

    @Test
    public void workDoneOffTheMainThreadLeavesTheAppIdle() throws Exception {
        phone.tap(phone.top().getString(R.string.btn_cancel));
        phone.tap(phone.top().getString(R.string.btn_ok));
        // an op's thread sets the busy flag and clears it before the main looper turns
        Thread op = new Thread(() -> {
            Working.get().setWorking(true);
            Working.get().setWorking(false);
        });
        op.start();
        op.join();
        // A second of looper turns lets work posted by the thread run before the flag is read.
        phone.turn(1000);
        assertFalse(Working.get().isWorking());
        phone.top().findViewById(R.id.helpBtn).performClick();
        assertTrue(phone.until(() -> phone.top() instanceof HelpActivity, 20000));
    }
}
