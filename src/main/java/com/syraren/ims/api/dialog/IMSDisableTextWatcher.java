/*
 * Lets a caller attach a button to toggle and a text view to clear.
 */
package com.syraren.ims.api.dialog;

import android.widget.Button;
import android.widget.TextView;

public interface IMSDisableTextWatcher {
	public void setEnableDisableBtn(Button enableDisableBtn);
	public void setClearText(TextView clearText);
}
