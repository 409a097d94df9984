/*
 * Shows a help screen with three tappable entries (how-to, tutorial and about) separated by small
 * separators. Tapping an entry closes the screen and passes the matching operation code to close.
 * The constructor marks the help button as pressed before onCreate runs, so the base class's
 * button update already sees it. The base onCreate, given a title and no back listener, calls
 * invalidate, which in turn calls createPanels.
 */
package com.syraren.gvid.activity;

import android.os.Bundle;
import android.view.View;

import com.syraren.gvid.R;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.ims.api.dialog.IMSCustomItem;
import com.syraren.ims.api.dialog.IMSCustomParent;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends IMSCustomActivity {

    public HelpActivity() {
        helpPressed = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null back listener means the back button is never made visible in the title bar.
        super.onCreate(savedInstanceState, R.string.title_info_and_help, null);
    }

    @Override
    public void createPanels(final long hideWaitMillis) {
        // The panel list is built on a background thread. addPanels then posts the layout work to
        // the UI thread, so only that final step touches views.
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigning a new list replaces any panel list left from an earlier call instead
                // of appending to it.
                panels = new ArrayList<IMSCustomParent>();
                final List<IMSCustomItem> imsPanelItems = new ArrayList<IMSCustomItem>();
                final int highliteTextColor = IMSHelper.getColor(R.color.highlite_text_color);
                final int highliteBackColor = IMSHelper.getColor(R.color.highlite_back_color);
                final int backgroundColor = IMSHelper.getColor(R.color.white);
                final int textColor = IMSHelper.getColor(R.color.black);

                imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_titanium_howto_gray,
                        IMSMsg.get().getMsg(R.string.how_to), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(v, SpecialOps.OP_SHOW_HOW_TO);
                            }
                        }));
                imsPanelItems.add(new IMSCustomItem("SMALL_SEPARATOR"));

                imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_titanium_edu_gray,
                        IMSMsg.get().getMsg(R.string.view_tut), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(v, SpecialOps.OP_SHOW_TUT);
                            }
                        }));
                imsPanelItems.add(new IMSCustomItem("SMALL_SEPARATOR"));

                imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_titanium_about_gray,
                        IMSMsg.get().getMsg(R.string.about_gvid), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close(v, SpecialOps.OP_SHOW_ABOUT);
                            }
                        }));

                panels.add(new IMSCustomParent(imsPanelItems));

                // No custom view is supplied. hideWaitMillis is forwarded so that, after that
                // delay, the progress bar is hidden and the scroll view is shown.
                addPanels(null, hideWaitMillis);
            }
        });
        th.start();
    }

}
