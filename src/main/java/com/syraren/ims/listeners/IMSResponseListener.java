package com.syraren.ims.listeners;

import com.syraren.ims.response.IMSResponse;

/**
 * Receives the outcome of a rendered message once its page ends or abandons it.
 */
public interface IMSResponseListener
{
    /**
     * wasMessageAbandoned and wasMessageRejected on the response tell how the message ended.
     */
    void onResponse(IMSResponse response);
}
