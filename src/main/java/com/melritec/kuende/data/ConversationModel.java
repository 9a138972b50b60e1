package com.melritec.kuende.data;

import java.util.List;

/**
 * A chat conversation: one-to-one, or a conference with a title. The people include the current
 * user.
 */
public class ConversationModel {
    private String refId;
    private String title;
    private boolean conference;
    private String imageUrl;
    private List<AccountModel> people;

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isConference() {
        return conference;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<AccountModel> getPeople() {
        return people;
    }
}
