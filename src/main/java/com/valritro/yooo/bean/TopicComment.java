/*
 * Read-only holder for one comment on a topic, filled from JSON: author, text, time, like count
 * and state, and attached images. It has no setters, so the reply's values are what every reader
 * sees.
 */
package com.valritro.yooo.bean;

import java.util.List;

/**
 * A comment as topic/{id}/comment sends it. id is the id the comment's like is sent to.
 */
public class TopicComment {

    private int id;
    private int topicId;
    private int authorId;
    private String authorName;
    private ImageDetail authorAvatar;
    // epoch ms
    private long publishTime;
    private String content;
    private int agrees;
    private boolean agreed;
    /**
     * ImageDetail items, whose flag stays 0 because JSON mapping skips the transient field.
     */
    private List<ImageDetail> images;

    public int getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public ImageDetail getAuthorAvatar() {
        return authorAvatar;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getContent() {
        return content;
    }

    public int getAgrees() {
        return agrees;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public List<ImageDetail> getImages() {
        return images;
    }
}
