package com.syraren.ims.listeners;

import com.syraren.ims.api.IMSException;
import com.syraren.ims.api.IMSMessage;

import java.util.List;

/**
 * Receives the results of IMS.getMessagesForPerson, IMS.pullMessage and IMS.pullDirectMessage,
 * called on the worker thread of the request.
 */
public interface IMSGetMessagesListener
{
    /**
     * The list holds message ids only; each message is then fetched through a pull.
     */
    void onMessagesReceived(List<String> messageIds, String userId);

    void onMessageReceivedFailed(String messageId, IMSException exception);

    /**
     * The pull callbacks answer pullMessage and pullDirectMessage.
     */
    void onMessagePulled(IMSMessage message);

    void onMessagePullFailed(String messageId, IMSException exception);
}
