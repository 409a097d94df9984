/*
 * Shows one of three fixed web pages in a WebView, picked by an integer extra in the launching
 * intent. The constructor sets the layout id. The three-argument onCreate makes it the content
 * view, installs the uncaught-exception handler and calls invalidate. createPanels then sets up
 * the WebView on the UI thread and loads the page for the requested code.
 */
package com.syraren.gvid.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syraren.gvid.R;
import com.syraren.gvid.ui.UI;

public class WebActivity extends IMSCustomActivity
{
	public static final int	URL_CODE_LEGAL		= 1;
	public static final int	URL_CODE_PRIVACY	= 2;
	public static final int	URL_CODE_WEBSITE	= 3;
	public static final String URL_CODE			= "URL_CODE";

	public static final String URL_CONSTANT_LEGAL = "https://www.vendor.example/legal/terms/index.html";
	public static final String URL_CONSTANT_PRIVACY = "https://www.vendor.example/legal/privacy/index.html";
	public static final String URL_CONSTANT_WEBSITE = "https://www.vendor.example/services/biometrics/";

	public WebActivity()
	{
		// VIEW holds the layout id that the three-argument onCreate passes to setContentView.
		VIEW = R.layout.web_layout;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState, int item, View.OnClickListener listener)
	{
		setContentView(VIEW);

		UI.get().addUncaughtExceptionHandler();
		invalidate();
	}

	public void createPanels(final long time)
	{
		// A WebView must be used on the UI thread, so the setup is posted to the current activity
		// held by ActivityHelper.
		ActivityHelper.activity.runOnUiThread(new Runnable()
		{
			@SuppressLint("SetJavaScriptEnabled")
			public void run()
			{
				// If the layout has no view with this id, nothing is set up or loaded.
				WebView webView = (WebView) ActivityHelper.findViewById(WebActivity.this, R.id.webView);
				if (webView != null)
				{
					// Enable Javascript
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);

					// Force links and redirects to open in the WebView instead
					// of in a browser
					webView.setWebViewClient(new WebViewClient());

					// Load the requested page into the WebView container
					final int urlCode = (getIntent().getExtras() != null) ? getIntent().getExtras().getInt(WebActivity.URL_CODE) : 0;
					// With no extras the code is 0, and getInt also gives 0 when the key is
					// absent. Any code other than 1, 2 or 3 matches no case, so no page is loaded.
					switch (urlCode)
					{
						case URL_CODE_LEGAL:
							webView.loadUrl(URL_CONSTANT_LEGAL);
							break;
						case URL_CODE_PRIVACY:
							webView.loadUrl(URL_CONSTANT_PRIVACY);
							break;
						case URL_CODE_WEBSITE:
							webView.loadUrl(URL_CONSTANT_WEBSITE);
							break;
					}
				}
			}
		});
	}
}
