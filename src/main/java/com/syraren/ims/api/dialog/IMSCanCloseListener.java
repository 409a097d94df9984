/*
 * Callback given a View that answers with a Boolean, possibly null.
 */
package com.syraren.ims.api.dialog;

import android.view.View;

public interface IMSCanCloseListener {
	Boolean canClose(View view);
}
