/*
 * Keeps the fetched conversation list in a single field; getPayload returns that same list, not a
 * copy.
 */
package com.melritec.kuende.messages.success;

import com.melritec.kuende.data.ConversationModel;

import java.util.List;

/**
 * Bus event: the chat history was fetched.
 */
public class FetchHistoryMessageSuccess {
    private List<ConversationModel> payload;

    public List<ConversationModel> getPayload() {
        return payload;
    }

    public void setPayload(List<ConversationModel> payload) {
        this.payload = payload;
    }
}
