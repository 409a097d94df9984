package com.syraren.ims.listeners;

import com.syraren.ims.api.IMSException;
import com.syraren.ims.api.IMSPerson;

/**
 * Receives the results of IMS.getPersonWithUserId and IMS.getDeviceOwners, called on the worker
 * thread of the request.
 */
public interface IMSFindPersonListener
{
    void onPersonFoundWithUserId(String personId, String userId);

    /**
     * Carries the userId that was asked for, so a failed lookup can be matched to its request.
     */
    void onFindPersonWithUserIdError(String userId, IMSException exception);

    /**
     * Exactly one of persons and error is non-null.
     */
    void onGetDeviceOwners(IMSPerson[] persons, IMSException error);
}
