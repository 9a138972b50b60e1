package com.melritec.kuende.messages.success;

import com.melritec.kuende.data.SearchChatModel;

/**
 * Bus event: a page of chat search results was fetched.
 */
public class SearchChatMessageSuccess {
    private SearchChatModel payload;

    public SearchChatModel getPayload() {
        return payload;
    }

    public void setPayload(SearchChatModel payload) {
        this.payload = payload;
    }
}
