/*
 * Stand-in for Firebase's instance id (Google's push service, which no machine here reaches). It
 * makes the push token on this device, once per process, from random bytes, and hands it in an
 * already completed Task of the served play-services-tasks.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId
{
    private static FirebaseInstanceId sInstance = null;

    private final String mToken;

    private FirebaseInstanceId()
    {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // Unlike the real token, this one does not outlive the process.
        mToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return Tasks.forResult(new InstanceIdResult()
        {
            @Override
            public String getToken()
            {
                return mToken;
            }
        });
    }
}
