/*
 * Stand-in for Firebase's instance-id result (Google's push service, which no machine here
 * reaches): the push token of this app install.
 */
package com.google.firebase.iid;

public interface InstanceIdResult
{
    String getToken();
}
