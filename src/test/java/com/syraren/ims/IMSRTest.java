/*
 * Checks that IMSR, once given the app's package name through initR, resolves layout, id, drawable
 * and string resources by name to the same values as the generated R class. It also checks that
 * string templates are formatted with the given arguments, and that an unknown id name gives 0 and
 * an unknown string gives null.
 */
package com.syraren.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMSRTest {

    @Test
    public void findsTheAppsResourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test calls initR first, so the lookups below resolve against the Robolectric
        // application's own package.
        IMSR.initR(context.getPackageName());
        assertEquals(R.layout.activity_capture, IMSR.getRLayout(context, "activity_capture"));
        assertEquals(R.id.fragment_container, IMSR.getRID(context, "fragment_container"));
        assertEquals(R.drawable.checkmark, IMSR.getRDrawable(context, "checkmark"));
        // The template takes two integers, and 2 and 3 fill its placeholders to give Step 2 of 3.
        assertEquals("Step 2 of 3",
                IMSR.getRString(context, "capture_step_x_of_n_template", 2, 3));
    }

    @Test
    public void anUnknownNameGivesZeroOrNull() {
        Context context = RuntimeEnvironment.getApplication();
        IMSR.initR(context.getPackageName());
        assertEquals(0, IMSR.getRID(context, "no_such_view"));
        assertNull(IMSR.getRString(context, "no_such_string", 1));
    }
}
