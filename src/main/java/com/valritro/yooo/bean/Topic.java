/*
 * Carries one topic between screens as a Serializable extra, so every type it holds, including
 * ImageDetail and the nested Topic, must be Serializable too. Most fields are only filled by JSON
 * mapping and are read through getters. Setters exist only for id, content, category, tags, images
 * and original, which code can change after mapping. Counts and the viewer's own states come from
 * the reply and cannot be changed here.
 */
package com.valritro.yooo.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A topic as the topic endpoints send it; passed between screens under "topic". For a forward,
 * content, images, category and tags are the original's, and originalAuthor carries the original's
 * authorId, authorName and authorAvatar.
 */
public class Topic implements Serializable {

    /**
     * A String here, while originalId and TopicComment's id are ints.
     */
    private String id;
    private int authorId;
    private String authorName;
    /**
     * An ImageDetail, so its flag does not survive serialization of the topic.
     */
    private ImageDetail authorAvatar;
    // epoch ms
    private long publishTime;
    private String content;
    private String category;
    private List<String> tags;
    private List<ImageDetail> images;
    private boolean original;
    private int agrees;
    /**
     * Whether the viewer is among the agrees counted above, as the reply states it.
     */
    private boolean agreed;
    private int comments;
    private int myComments;
    private int forwardCount;
    // the viewer has forwarded it
    private boolean forwarded;
    // the viewer has favourited it
    private boolean focused;
    // this topic is a forward
    private boolean forward;
    private String forwardMessage;
    private int originalId;
    /**
     * A whole Topic used as a container; only three author fields are meaningful, as described
     * above.
     */
    private Topic originalAuthor;

    /**
     * The no-argument constructor that JSON mapping and the setters rely on.
     */
    public Topic() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<ImageDetail> getImages() {
        return images;
    }

    public void setImages(List<ImageDetail> images) {
        this.images = images;
    }

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public int getAgrees() {
        return agrees;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public int getComments() {
        return comments;
    }

    public int getMyComments() {
        return myComments;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isForward() {
        return forward;
    }

    public String getForwardMessage() {
        return forwardMessage;
    }

    public int getOriginalId() {
        return originalId;
    }

    public Topic getOriginalAuthor() {
        return originalAuthor;
    }
}
