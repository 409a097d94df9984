/*
 * Watches edits in a text field, keeps an attached button enabled only while the field holds text,
 * and blanks an attached TextView on every change. Both targets are optional and are set later
 * through the setters. Until then, or while ActivityHelper.activity is null, nothing is touched.
 */
package com.syraren.ims.api.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.ui.UI;

public class IMSDisableTextWatcherImpl implements TextWatcher, IMSDisableTextWatcher {

	protected Button enableDisableBtn = null;
	protected TextView clearText = null;

	public IMSDisableTextWatcherImpl(Activity activity) {
		super();
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {

		// This sees the text before the edit, so onTextChanged, which runs next, settles the
		// state. Deleting the last character gives length 1 here (enabled) and 0 there (disabled).
		int txtLength = 0;

		if (IMSHelper.notEmpty(text)) {
			txtLength = text.length();
		}

		if ((ActivityHelper.activity != null) && (enableDisableBtn != null)) {
			UI.get().enableBtn(enableDisableBtn, (txtLength > 0));
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {

		int txtLength = 0;

		if (IMSHelper.notEmpty(text)) {
			txtLength = text.length();
		}

		if ((ActivityHelper.activity != null) && (enableDisableBtn != null)) {
			UI.get().enableBtn(enableDisableBtn, (txtLength > 0));
		}

		if (this.clearText != null) {
			this.clearText.setText("");
		}
	}

	public void setEnableDisableBtn(Button enableDisableBtn) {
		this.enableDisableBtn = enableDisableBtn;
	}

	public void setClearText(TextView clearText) {
		this.clearText = clearText;
	}
}
