/*
 * Shows an HTML message in a WebView and turns how it ends into an IMSResponse that is set as the
 * activity result and sent to the listener. The launching intent carries the message info as JSON;
 * its template either loads a URL, with a 15-second timeout armed, or loads inline HTML. A WebView
 * client tracks the load state and hands finished and error states to the UI thread: finishing
 * hides the please-wait view and stops the timer, and an error abandons the message. The back key,
 * load errors, the timeout and finishMessage all end through handleMessageFinish. That method sets
 * mFinishing, may post a rejection from a background thread, then sets the result and finishes on
 * the UI thread.
 */
package com.syraren.ims.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syraren.ims.IMSR;
import com.syraren.ims.R;
import com.syraren.ims.response.IMSResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class IMSHtmlActivity extends Activity
{
	public static final String EXTRA_MESSAGE_INFO = "com.syraren.ims.api.IMSHtmlActivity.EXTRA_MESSAGE_INFO";

	/**
	 * Delay before LoaderTask fires; if mLoadingFinished is still false by then, the message is
	 * abandoned with "Network Timeout".
	 */
	private static final long LOAD_DELAY_ERROR_TIME_MILLIS = 15000;

	/**
	 * One permit: acquireUI takes it without blocking and releaseUI puts back exactly one, so only
	 * one back-key action runs at a time.
	 */
	private final Semaphore mUIActionSemaphore = new Semaphore(1);

	WebView mWebView = null;
	View mPleaseWaitView = null;
	View mFragContainer = null;

	boolean mShowing404Dialog = false;

	/**
	 * Set once a response is being built, so a later back press, load error or timeout cannot
	 * start a second finish.
	 */
	private boolean mFinishing = false;

	public IMSHtmlMessage.IMSHtmlMessageInfo mHtmlMessageInfo;
	/**
	 * Both lists are copied into every response that createResponse builds.
	 */
	public ArrayList<IMSBiometricResponse> mVerifyEvents = new ArrayList<IMSBiometricResponse>();
	public ArrayList<IMSBiometricResponse> mEnrollEvents = new ArrayList<IMSBiometricResponse>();

	/**
	 * Set only by onLoadingFinished and read by LoaderTask when the timeout fires.
	 */
	private boolean mLoadingFinished = false;
	/**
	 * One Timer for the whole activity; java.util.Timer rejects any schedule call after cancel()
	 * with IllegalStateException, so startLoaderTask must not run after finishLoaderTimer.
	 */
	private final Timer mTimer = new Timer();
	/**
	 * This first task is never scheduled; startLoaderTask replaces it with a fresh one, because a
	 * TimerTask can be scheduled only once.
	 */
	private LoaderTask mLoaderTask = new LoaderTask();

	/**
	 * Detaches both clients so no WebView callback reaches this activity after it ends, stops the
	 * timeout, and drops the message info, so later responses omit info, person and template.
	 */
	void cleanUp()
	{
		if (mWebView != null)
		{
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView = null;
		}

		finishLoaderTimer();
		mHtmlMessageInfo = null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set; it enables the progress bar that onProgressChanged drives.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		IMSUtilities.disableActionBarButton(this, 0);
		setContentView(IMSR.getRLayout(this, "ims_html_activity_layout"));

		mWebView = (WebView) findViewById(IMSR.getRID(this, "message_web_view"));
		mPleaseWaitView = findViewById(R.id.please_wait_view);

		// The JSON string is the one IMSHtmlMessage.render builds from its IMSHtmlMessageInfo.
		mHtmlMessageInfo = new Gson().fromJson(getIntent().getStringExtra(IMSHtmlMessage.EXTRA_HTML_MESSAGE_INFO), IMSHtmlMessage.IMSHtmlMessageInfo.class);

		// Page scripts reach this activity through the object registered under the name
		// "GMIInternal".
		mWebView.addJavascriptInterface(new IMSJavascriptInterface(this), "GMIInternal");

		setWebViewSettings();
		setWebViewChromeClient();
		setWebViewClient(mHtmlMessageInfo.mInfo);

		// On a fresh start the template picks the load: type "url", in any case, loads body as an
		// address with the timeout armed; any other type loads body as HTML with no timeout. On
		// recreation the WebView state saved in onSaveInstanceState is restored instead.
		if (savedInstanceState == null)
		{
			if (mHtmlMessageInfo.mTemplate.get("type").getAsString().equalsIgnoreCase("url"))
				loadUrl(mHtmlMessageInfo.mTemplate.get("body").getAsString());
			else
				mWebView.loadData(mHtmlMessageInfo.mTemplate.get("body").getAsString(), "text/html", null);
		}
		else
		{
			mWebView.restoreState(savedInstanceState.getBundle(WEBVIEW_STATE));
			mWebView.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(WEBVIEW_HIERARCHY));
		}
	}

	private void webViewLoadUrl(final String url)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mWebView.loadUrl(url);
			}
		});
	}

	/**
	 * Arms the timeout before the load starts, so a page that never finishes still ends the
	 * activity after 15 seconds.
	 */
	private void loadUrl(final String url)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startLoaderTask();
				webViewLoadUrl(url);
			}
		});
	}

	/**
	 * Cancels any pending timeout first, so at most one LoaderTask is waiting at a time.
	 */
	private void startLoaderTask()
	{
		if (mLoaderTask != null)
		{
			mLoaderTask.cancel();
			mLoaderTask = null;
		}

		mLoaderTask = new LoaderTask();
		mTimer.schedule(mLoaderTask, LOAD_DELAY_ERROR_TIME_MILLIS);
	}

	/**
	 * Cancels the Timer itself, not just the current task, discarding every pending task.
	 */
	private void finishLoaderTimer()
	{
		mTimer.cancel();
	}

	/**
	 * Sends an HTTP HEAD request and blocks until it gets an answer, so it cannot run on the main
	 * thread. A non-2xx status or an unknown host gives the not-found text, and any other I/O
	 * failure gives the network-problem text; each failure uses the rejection string "Network
	 * Problem".
	 */
	private ProbeResponse probe(String url)
	{
		System.out.println("URL PROBE " + url);

		ProbeResponse response = new ProbeResponse();
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();

			con.setRequestMethod("HEAD");
			int responseCode = con.getResponseCode();

			// Only 2xx counts: 204 exists, 404 does not.
			response.mExists = (200 <= responseCode && responseCode < 300);

			if (!response.mExists)
			{
				response.mDialogText = IMSR.getRString(this, "template_url_not_found_message");
				response.mRejectionString = "Network Problem";
			}
		}
		catch (final UnknownHostException e)
		{
			// UnknownHostException is an IOException, so this catch must come before the
			// IOException one to get the not-found text.
			response.mExists = false;
			response.mDialogText = IMSR.getRString(this, "template_url_not_found_message");
			response.mRejectionString = "Network Problem";
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			response.mExists = false;
			response.mDialogText = IMSR.getRString(this, "template_url_network_problem_message");
			response.mRejectionString = "Network Problem";
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}

		return response;
	}

	/**
	 * The dialog cannot be cancelled; its only way out is Ok, which abandons the message through
	 * finishMessage with the probe's rejection string.
	 */
	private void show404Dialog(final ProbeResponse response)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				builder.setCancelable(false).setMessage(response.mDialogText).setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						JsonObject data = new JsonObject();
						data.addProperty("rejectionString", response.mRejectionString);
						finishMessage(data, IMSResponse.EVENT_MESSAGE_ABANDONED);
					}
				}).create().show();
			}
		});
	}

	private void setWebViewClient(IMSMessageInfo info)
	{
		mWebView.setWebViewClient(new IMSWebViewClient());
	}

	private void setWebViewChromeClient()
	{
		mWebView.setWebChromeClient(new IMSWebChromeClient());
	}

	/**
	 * JavaScript is on for the page and the script interface; file and content URL access are off.
	 */
	private void setWebViewSettings()
	{
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
	}

	/**
	 * Back is always consumed. If the permit is taken or a finish is under way, nothing happens.
	 * With history the WebView goes back and the permit is returned. Otherwise the message is
	 * abandoned with "Back Event", and the permit stays held so later presses do nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!acquireUI())
				return retval;

			if (mFinishing)
				return retval;

			if (mWebView.canGoBack())
			{
				mWebView.goBack();
				releaseUI();
				return retval;
			}

			handleMessageFinish(createResponse(IMSResponse.EVENT_MESSAGE_ABANDONED, new JsonPrimitive("Back Event"), null, false));
			return retval;
		}

		retval = super.onKeyDown(keyCode, event);

		return retval;
	}

	/**
	 * forceReject is used only for abandoned responses with no rejection string: they get an empty
	 * rejection string. Extra data becomes org.json form, and text if parsing throws; the
	 * rejection string always becomes text.
	 */
	private IMSResponse createResponse(String eventType, JsonElement extraData, JsonElement rejectionString, boolean forceReject)
	{
		IMSResponse response = new IMSResponse();
		response.addVerifyEvents(mVerifyEvents.toArray(new IMSBiometricResponse[0]));
		response.addEnrollEvents(mEnrollEvents.toArray(new IMSBiometricResponse[0]));

		if (mHtmlMessageInfo != null)
		{
			response.setMessageInfo(mHtmlMessageInfo.mInfo);
			response.setPerson(mHtmlMessageInfo.mPerson);
			response.setTemplate(mHtmlMessageInfo.mTemplate);
		}

		response.setEventType(eventType);
		// A JsonNull counts as absent, as with {"data":null}.
		if (extraData != null && !extraData.isJsonNull())
		{
			try
			{
				response.setExtraData(gsonToJSON(extraData));
			}
			catch (JSONException e)
			{
				response.setExtraData(jsonElementToString(extraData));
			}
		}

		if (rejectionString != null && !rejectionString.isJsonNull())
			response.putSafe(IMSResponse.REJECTION_STRING, jsonElementToString(rejectionString));

		if (forceReject && response.wasMessageAbandoned() && !response.wasMessageRejected())
			response.putSafe(IMSResponse.REJECTION_STRING, "");

		return response;
	}

	/**
	 * A null response is ignored. On a background thread, a rejected message that has a message id
	 * and is not a direct message is posted to the server; a failed post is only printed and does
	 * not stop the finish.
	 */
	private void handleMessageFinish(final IMSResponse response)
	{
		if (response == null)
			return;

		mFinishing = true;
		final Intent intent = new Intent();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (response.wasMessageRejected() &&
						response.getMessageInfo().getMessageId() != null &&
						!IMSMessage.DIRECT_MESSAGE_ID.equals(response.getMessageInfo().getMessageId()))
				{
					try
					{
						IMS.getCommunicator().postReject(response.getMessageInfo(), response.getPerson().getServer(), response.getRejectionString());
					}
					catch (IMSServerException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// Posting through the view returns to the UI thread, where the listener is
				// notified and the result is set before finish.
				mWebView.post(new Runnable()
				{
					@Override
					public void run()
					{
						IMSMessage.sendResponseToListener(getIntent(), response);
						response.putIntoIntent(intent);
						setResult(RESULT_OK, intent);

						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Each finish path runs cleanUp first, detaching the WebView callbacks and cancelling the
	 * timer.
	 */
	@Override
	public void finish()
	{
		cleanUp();
		super.finish();
	}

	/**
	 * Reads optional "data" and "rejectionString" members; a missing member comes back null and is
	 * skipped. An abandon through here always gets a rejection string.
	 */
	public void finishMessage(JsonObject data, String eventType)
	{
		handleMessageFinish(createResponse(eventType, data.get("data"), data.get("rejectionString"), true));
	}

	/**
	 * Reparses objects and arrays from their JSON text and unwraps primitives to Boolean, Number
	 * or String; for example {"a":1} becomes a JSONObject, and null or JsonNull give null.
	 */
	Object gsonToJSON(JsonElement elem) throws org.json.JSONException
	{
		if (elem == null || elem.isJsonNull())
			return null;
		else if (elem.isJsonObject())
			return new JSONObject(elem.toString());
		else if (elem.isJsonArray())
			return new JSONArray(elem.toString());
		else if (elem.isJsonPrimitive())
		{
			JsonPrimitive prim = (JsonPrimitive) elem;
			if (prim.isBoolean())
				return prim.getAsBoolean();
			else if (prim.isNumber())
				return prim.getAsNumber();
			else if (prim.isString())
				return prim.getAsString();
		}

		return null;
	}

	/**
	 * A primitive gives its raw value, so the string "abc" becomes abc without quotes; other
	 * elements give their JSON text, and null stays null.
	 */
	String jsonElementToString(JsonElement elem)
	{
		return elem != null ? (elem.isJsonPrimitive() ? ((JsonPrimitive) elem).getAsString() : elem.toString()) : null;
	}

	private static final String WEBVIEW_STATE = "com.syraren.ims.api.IMSHtmlActivity.WEBVIEW_STATE";
	private static final String WEBVIEW_HIERARCHY = "com.syraren.ims.api.IMSHtmlActivity.WEBVIEW_HIERARCHY";

	/**
	 * Stores the WebView's history state and view hierarchy under the two keys that onCreate reads
	 * back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Bundle bundle = new Bundle();
		SparseArray<Parcelable> serializedMap = new SparseArray<Parcelable>();

		mWebView.saveHierarchyState(serializedMap);
		mWebView.saveState(bundle);

		Log.d("HTML", "BUNDLE: " + bundle.toString());
		Log.d("HTML", "HIERARCHY: " + serializedMap.toString());

		outState.putBundle(WEBVIEW_STATE, bundle);
		outState.putSparseParcelableArray(WEBVIEW_HIERARCHY, serializedMap);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public boolean isUIAvailable()
	{
		return mUIActionSemaphore.availablePermits() > 0;
	}

	public boolean acquireUI()
	{
		return mUIActionSemaphore.tryAcquire();
	}

	/**
	 * Draining first keeps the count at exactly one: two releaseUI calls in a row leave one
	 * permit, not two.
	 */
	public void releaseUI()
	{
		mUIActionSemaphore.drainPermits();
		mUIActionSemaphore.release();
	}

	@MainThread
	private void showWebView()
	{
		mPleaseWaitView.setVisibility(View.GONE);
	}

	@MainThread
	private void hideWebView()
	{
		mPleaseWaitView.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks loading done, so a timeout that fires later does nothing, then shows the page and
	 * stops the timer.
	 */
	@MainThread
	private void onLoadingFinished()
	{
		mLoadingFinished = true;
		showWebView();
		finishLoaderTimer();
	}

	/**
	 * Only the finished and error states act; loading and none are ignored.
	 */
	@MainThread
	private void onLoadStateChange(int state)
	{
		switch (state)
		{
			case IMSWebViewClient.LOAD_STATE_FINISHED:
			{
				onLoadingFinished();
				break;
			}
			case IMSWebViewClient.LOAD_STATE_ERROR:
			{
				returnNetworkError("Network Error");
				break;
			}
		}
	}

	/**
	 * The first of error, timeout or back press wins. The message is abandoned with the given text
	 * as extra data and no forced rejection.
	 */
	@MainThread
	private void returnNetworkError(final String extraData)
	{
		if (!mFinishing)
		{
			mFinishing = true;
			handleMessageFinish(createResponse(IMSResponse.EVENT_MESSAGE_ABANDONED, extraData != null ? new JsonPrimitive(extraData) : null, null, false));
		}
	}

	/**
	 * Turns WebView callbacks into load states; errors on resources with an extension in
	 * FAILABLE_EXTENSIONS are ignored, so the page keeps loading.
	 */
	private class IMSWebViewClient extends WebViewClient
	{
		/**
		 * Distinct bit values, but the field holds only one at a time.
		 */
		public static final int LOAD_STATE_NONE = 0b000;
		public static final int LOAD_STATE_LOADING = 0b001;
		public static final int LOAD_STATE_FINISHED = 0b010;
		public static final int LOAD_STATE_ERROR = 0b100;

		private int mLoadingState = LOAD_STATE_NONE;
		private final HashSet<String> FAILABLE_EXTENSIONS = new HashSet<String>()
		{
			{
				add("ico");
				add("jpg");
				add("jpeg");
				add("png");
				add("tiff");
				add("gif");
				add("css");
			}
		};

		/**
		 * Compares the text after the last dot, case-sensitively: ".../logo.png" passes, while
		 * ".../logo.PNG" and ".../a.css?v=2" ("css?v=2") fail; no dot or a trailing dot fails.
		 */
		private boolean canContinueLoadingWithoutResource(String url)
		{
			if (url == null || url.isEmpty())
				return false;

			int dotIndex = url.lastIndexOf(".");
			if (dotIndex <= -1 || dotIndex == url.length() - 1)
				return false;

			return FAILABLE_EXTENSIONS.contains(url.substring(dotIndex + 1));
		}

		/**
		 * Only a change is reported, so a repeated state such as a second onPageFinished posts
		 * nothing.
		 */
		private void changeLoadState(int state)
		{
			if (state != mLoadingState)
			{
				mLoadingState = state;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Reads the field when this runs, not when it was posted, so a quick
						// second change is reported with the newest state.
						onLoadStateChange(mLoadingState);
					}
				});
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			changeLoadState(LOAD_STATE_LOADING);
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			changeLoadState(LOAD_STATE_FINISHED);
		}

		/**
		 * API 23 and later form; the older form below takes the failing URL directly.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			if (!canContinueLoadingWithoutResource(request.getUrl().toString()))
				changeLoadState(LOAD_STATE_ERROR);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (!canContinueLoadingWithoutResource(failingUrl))
				changeLoadState(LOAD_STATE_ERROR);
		}

		/**
		 * An HTTP error status, such as 404 on the page itself, counts as a load error unless the
		 * resource is failable.
		 */
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			super.onReceivedHttpError(view, request, errorResponse);

			if (!canContinueLoadingWithoutResource(request.getUrl().toString()))
				changeLoadState(LOAD_STATE_ERROR);
		}

		/**
		 * Every SSL error cancels the request and fails the load, whatever the URL.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			super.onReceivedSslError(view, handler, error);

			handler.cancel();

			changeLoadState(LOAD_STATE_ERROR);
		}
	}

	/**
	 * Starts as existing with no texts until probe fills it in.
	 */
	private static class ProbeResponse
	{
		public boolean mExists = true;
		public String mDialogText = null;
		public String mRejectionString = null;
	}

	class IMSWebChromeClient extends WebChromeClient
	{
		public IMSWebChromeClient()
		{
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm)
		{
			Log.d("JavascriptMessage", cm.messageLevel().toString() + ": " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// WebView progress runs 0–100 but Activity.setProgress expects 0–10000, hence ×100;
			// for example 50 becomes 5000.
			IMSHtmlActivity.this.setProgress(newProgress * 100);
		}

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			IMSHtmlActivity.this.setTitle(title);
		}

		/**
		 * Returning true tells the WebView the app handles the alert; the page waits until Ok
		 * confirms the result.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(IMSHtmlActivity.this);

			builder.setTitle(url + " Says:");
			builder.setMessage(message);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			});

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					builder.show();
				}
			});

			return true;
		}
	}

	/**
	 * Runs on the Timer's thread and, if loading has not finished, moves to the UI thread because
	 * returnNetworkError is main-thread only.
	 */
	class LoaderTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (!mLoadingFinished)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						returnNetworkError("Network Timeout");
					}
				});
			}
		}
	}
}
