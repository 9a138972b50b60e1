package com.melritec.kuende.data;

/**
 * One media item of a message: a "photo" (imageId), a "video" (videoId) or a "link" (url, title,
 * description, imageUrl, imageIndex). Unset fields are left out of the JSON.
 */
public class MediaModel {
    private String type;
    private String imageId;
    private String videoId;
    private String url;
    private String title;
    private String description;
    private String imageUrl;
    private Integer imageIndex;

    public void setType(String type) {
        this.type = type;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }
}
