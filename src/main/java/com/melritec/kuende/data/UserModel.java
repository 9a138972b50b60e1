package com.melritec.kuende.data;

/**
 * The signed-in user. The profile is null until the user has created a social profile.
 */
public class UserModel {
    private String refId;
    private String imageUrl;
    private Profile profile;

    public String getRefId() {
        return refId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * The user's social profile.
     */
    public static class Profile {
        private Image image;

        public Image getImage() {
            return image;
        }
    }

    /**
     * The profile picture.
     */
    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
