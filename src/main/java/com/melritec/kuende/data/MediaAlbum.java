package com.melritec.kuende.data;

/**
 * A media bucket; the synthetic all-photos album has a tag and bucket id -1 instead of a name.
 */
public class MediaAlbum {

    private String name;
    private String tag;
    private Long bucketId;

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setBucketId(Long bucketId) {
        this.bucketId = bucketId;
    }
}
