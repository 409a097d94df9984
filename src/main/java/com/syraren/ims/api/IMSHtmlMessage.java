/*
 * Packs a message's info, person and template into IMSHtmlMessageInfo and serializes it with Gson
 * into the intent extra that IMSHtmlActivity parses. It starts that activity either for a result
 * or with a response listener attached. Both render paths first refuse messages with unsupported
 * required capture types.
 */
package com.syraren.ims.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.syraren.ims.listeners.IMSResponseListener;

import java.util.Set;

@SuppressWarnings("unused")
public class IMSHtmlMessage extends IMSMessage
{
	public static final String EXTRA_HTML_MESSAGE_INFO = "EXTRA_HTML_MESSAGE_INFO";

	/**
	 * Built once in the constructor and serialized again on every render.
	 */
	private IMSHtmlMessageInfo mHtmlMessageInfo;

	static class IMSHtmlMessageInfo implements IMSJsonable
	{
		@Expose
		public IMSMessageInfo mInfo = null;
		@Expose
		public IMSPerson mPerson = null;
		@Expose
		public JsonObject mTemplate = null;

		public IMSHtmlMessageInfo()
		{
		}

		public IMSHtmlMessageInfo(IMSMessageInfo info, IMSPerson person, JsonObject template)
		{
			mInfo = info;
			mPerson = person;
			mTemplate = template;
		}
	}

	IMSHtmlMessage(IMSMessageInfo messageInfo, IMSPerson person, JsonObject template)
	{
		super(messageInfo, person, template);
		mHtmlMessageInfo = new IMSHtmlMessageInfo(messageInfo, person, template);
	}

	/**
	 * Throws with the first type the set returns; the message id is passed only for messages that
	 * are neither enroll nor direct, and otherwise it is empty.
	 */
	private void renderCheck(Context ctx) throws UnsupportedCaptureTypeException
	{
		Set<String> unsup = getUnsupportedRequiredTypes(ctx);
		if (unsup != null && unsup.size() != 0)
		{
			throw new UnsupportedCaptureTypeException(unsup.toArray()[0].toString(), !isEnroll() && !getIsDirect() ? getId() : "");
		}
	}

	@Override
	void render(Activity activity, int requestCode) throws UnsupportedCaptureTypeException
	{
		renderCheck(activity);

		Intent intent = new Intent(activity, IMSHtmlActivity.class);
		intent.putExtra(EXTRA_HTML_MESSAGE_INFO, new Gson().toJson(mHtmlMessageInfo));
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	void render(Context context, IMSResponseListener listener) throws UnsupportedCaptureTypeException
	{
		renderCheck(context);

		Intent intent = new Intent(context, IMSHtmlActivity.class);
		intent.putExtra(EXTRA_HTML_MESSAGE_INFO, new Gson().toJson(mHtmlMessageInfo));

		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		addResponseListenerToIntent(intent, listener);
		context.startActivity(intent);
	}
}
