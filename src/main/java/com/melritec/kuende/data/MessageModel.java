package com.melritec.kuende.data;

import java.util.List;

/**
 * A chat message to post: "text" with a body, or "media" with media items. accountId is set only
 * for a message to an account.
 */
public class MessageModel {
    private String type;
    private String body;
    private List<MediaModel> media;
    private String accountId;

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<MediaModel> getMedia() {
        return media;
    }

    public void setMedia(List<MediaModel> media) {
        this.media = media;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
