package com.melritec.kuende.data;

/**
 * A chat account: a person the user can message directly.
 */
public class AccountModel {
    private String id;
    private String name;
    private String username;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
