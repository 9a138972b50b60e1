package com.melritec.kuende.data;

import java.util.List;

/**
 * The preview the server made of a link: its title, description and thumbnails.
 */
public class EmbedModel {
    private String url;
    private String title;
    private String description;
    private List<Thumbnail> thumbnails;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    @Override
    public String toString() {
        return "EmbedModel{url=" + url + ", title=" + title + "}";
    }

    /**
     * One preview image of the link.
     */
    public static class Thumbnail {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
