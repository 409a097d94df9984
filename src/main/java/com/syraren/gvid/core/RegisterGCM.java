/*
 * Starts the SDK and, on a background thread, retries starting GCM with the main activity's
 * project number until an app id comes back. It then ends the SDK session with a log line and
 * checks the result in onPostExecute. register separately updates the Firebase token when the
 * network is available.
 */
package com.syraren.gvid.core;

import com.syraren.gvid.MainActivity;
import com.syraren.gvid.activity.ActivityHelper;
import com.syraren.gvid.ui.Working;
import com.syraren.gvid.util.Prefs;
import com.syraren.ims.api.IMS;
import com.syraren.ims.api.dialog.IMSHelper;

public class RegisterGCM
{
	/**
	 * Milliseconds to wait between failed attempts. Each failure adds 50 before sleeping: 1050,
	 * 1100, up to 5000, then 5050 exceeds 5000 and resets to a 1000 sleep. The field belongs to
	 * the instance, so the value carries over between runs.
	 */
	protected int sleepTime = 1000;

	protected static String getGCMID()
	{
		// Without a main activity the project number is an empty string.
		return (MainActivity.get() != null) ? MainActivity.get().getProjectNumber() : "";
	}

	protected void doInBackground()
	{
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				String gcmAppId = null;
				try
				{
					SDK.start();
		
					// Keep trying to start GCM until successful.
					while (IMSHelper.isEmpty(gcmAppId))
					{
						// The app id is read only after startGCM reports success.
						if (SDK.get().startGCM(getGCMID(), ActivityHelper.activity))
						{
							gcmAppId = SDK.get().getGCMAppId();
						}
						if (IMSHelper.isEmpty(gcmAppId))
						{
							try
							{
								sleepTime += 50;
								if (sleepTime > 5000)
								{
									sleepTime = 1000;
								}
								Thread.sleep(sleepTime);
							}
							catch (Exception ex)
							{
					
							}
						}
					}
				}
				catch (Exception ex)
				{
				}
	
				// An exception from SDK.start or startGCM ends the loop with the id still null,
				// which leads to the not-found log line.
				if (IMSHelper.notEmpty(gcmAppId))
				{
					SDK.end("RegisterGCM", "doInBackground New GCM App Id: " + gcmAppId);
				}
				else
				{
					SDK.end("RegisterGCM", "doInBackground GCM App Id not found!");
				}
				onPostExecute(gcmAppId);
			}
		});
		th.start();

	}

	protected void onPostExecute(String gcmAppId)
	{
		boolean successful = IMSHelper.notEmpty(gcmAppId);
		// The error is logged when the passed id is empty or when SDK no longer reports an app id.
		if (!successful || IMSHelper.isEmpty(SDK.get().getGCMAppId()))
		{
			IMSHelper.logError("Error registering server: " + Prefs.get().getServerURL(), true);
		}
	}

	/** Public entry point to update the Firebase token when the network is available
	 */
	public static void register()
	{
		// Offline, the token update is skipped.
		if (Working.get().isNetworkAvailable(false))
		{
			IMS.updateGmiFirebaseToken();
		}
	}
}
