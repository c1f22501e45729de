/*
 * Write-only request body. Callers set content and images, and the field names become the JSON
 * keys. A field that is never set stays null.
 */
package com.valritro.yooo.bean.requestBean;

import com.valritro.yooo.bean.ImageDetail;

import java.util.List;

/**
 * Body of POST topic/{id}/comment: {"content", "images"}.
 */
public class PublishCommentRequest {

    private String content;
    private List<ImageDetail> images;

    public void setContent(String content) {
        this.content = content;
    }

    public void setImages(List<ImageDetail> images) {
        this.images = images;
    }
}
