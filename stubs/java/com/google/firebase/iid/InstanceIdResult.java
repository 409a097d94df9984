package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance-id result (Google's push service, which no machine here
 * reaches): the push token of this app install.
 */
public interface InstanceIdResult
{
    String getToken();
}
