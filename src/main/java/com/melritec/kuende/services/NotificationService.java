/*
 * Contract for reporting that a conversation's message was received.
 */
package com.melritec.kuende.services;

import android.content.Context;

public interface NotificationService {

    void sendReceivedForConversationId(String conversationId, Context context);

}
