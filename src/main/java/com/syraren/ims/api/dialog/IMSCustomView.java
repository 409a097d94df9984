package com.syraren.ims.api.dialog;

import android.view.View;

/**
 * The IMSCustomView interface is used to indicate that the custom item view the
 * user has defined has changed state.
 *
 */
public interface IMSCustomView {
	/**
	 * Should return either the current view if nothing has changed or the view
	 * that should replace the current view
	 *
	 * @param id
	 * @param item
	 */
	public View getCustomView(String id, IMSCustomItem item);
}
