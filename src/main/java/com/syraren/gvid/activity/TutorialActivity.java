/*
 * Builds the tutorial menu on a background thread: one panel with a face entry, a palm entry when
 * palm is enabled, and a voice entry, separated by small separators. Each entry closes the screen
 * with its own tutorial op. The listener given to the inherited onCreate closes with the help op.
 */
package com.syraren.gvid.activity;

import android.os.Bundle;
import android.view.View;

import com.syraren.gvid.R;
import com.syraren.gvid.core.Alerts;
import com.syraren.gvid.core.SDK;
import com.syraren.gvid.core.SpecialOps;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.dialog.IMSCustomItem;
import com.syraren.ims.api.dialog.IMSCustomParent;
import com.syraren.ims.api.dialog.IMSHelper;
import com.syraren.ims.api.dialog.IMSMsg;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends IMSCustomActivity {

	public TutorialActivity() {
		helpPressed = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unlike the settings screen, passes a listener that leaves with the help op.
		super.onCreate(savedInstanceState, R.string.title_tutorials, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close(v, SpecialOps.OP_SHOW_HELP);
			}
		});
	}

	@Override
	public void createPanels(final long hideWaitMillis) {

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				panels = new ArrayList<IMSCustomParent>();

				List<IMSCustomItem> imsPanelItems = new ArrayList<IMSCustomItem>();

				final int highliteTextColor = IMSHelper.getColor(R.color.highlite_text_color);
				final int highliteBackColor = IMSHelper.getColor(R.color.highlight);
				final int backgroundColor = IMSHelper.getColor(R.color.white);
				final int textColor = IMSHelper.getColor(R.color.black);

				imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_app_biometric_face_gray,
						IMSMsg.get().getMsg(R.string.tutorial_face), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								close(v, SpecialOps.OP_TUTORIAL_FACE);
							}
						}));
				imsPanelItems.add(new IMSCustomItem("SMALL_SEPARATOR"));
				// The palm row and its trailing separator are added together, so separators stay
				// only between rows.
				if (SDK.get().isPalmEnabled()) {

					imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_app_biometric_palm_gray,
							IMSMsg.get().getMsg(R.string.tutorial_palm), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Resets the current user's bio id to 0 before leaving for the
									// palm tutorial.
									Alerts.get().setBioId(Prefs.get().getCurrentUser(), 0);
									close(v, SpecialOps.OP_TUTORIAL_PALM);
								}
							}));
					imsPanelItems.add(new IMSCustomItem("SMALL_SEPARATOR"));
				}
				imsPanelItems.add(new IMSCustomItem(textColor, backgroundColor, highliteTextColor, highliteBackColor, R.drawable.gvid_app_biometric_voice_gray,
						IMSMsg.get().getMsg(R.string.tutorial_voice), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								close(v, SpecialOps.OP_TUTORIAL_VOICE);
							}
						}));

				// All items go into one untitled parent.
				panels.add(new IMSCustomParent(imsPanelItems));

				// Passes null rather than this activity as the first addPanels argument.
				addPanels(null, hideWaitMillis);
			}
		});
		th.start();
	}
}
