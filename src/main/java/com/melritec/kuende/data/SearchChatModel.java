package com.melritec.kuende.data;

import java.util.List;

/**
 * One page of chat search results. The query is not sent by the server; the client sets it.
 */
public class SearchChatModel {
    private List<AccountModel> accounts;
    private List<ConversationModel> conversations;
    private String query;

    public List<AccountModel> getAccounts() {
        return accounts;
    }

    public List<ConversationModel> getConversations() {
        return conversations;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
