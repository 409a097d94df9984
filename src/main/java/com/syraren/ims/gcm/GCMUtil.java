package com.syraren.ims.gcm;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Registers the app for push messages and hands back the device's push token. Blocks until the
 * token is known, so it must not be called on the main thread.
 */
public class GCMUtil
{
    private static GCMUtil sInstance = null;

    public static synchronized GCMUtil getInstance(Context context)
    {
        // Made once per process and kept. The context is not stored.
        if (sInstance == null)
            sInstance = new GCMUtil();
        return sInstance;
    }

    /**
     * @param useGCM whether the app wants push messages; the token is handed back either way
     * @param senderIds the push sender ids of the app
     * @return the push token of this device
     */
    public String register(Context context, boolean useGCM, String[] senderIds) throws IOException
    {
        try
        {
            // Blocks until the instance id task ends. Tasks.await throws IllegalStateException
            // when called on the main thread.
            return Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
        }
        catch (ExecutionException e)
        {
            // The task's own failure is passed on as the cause, not the ExecutionException
            // wrapping it.
            throw new IOException("push registration failed", e.getCause());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("push registration interrupted", e);
        }
    }
}
