/*
 * Read-only reply bean. Its image comes from JSON and is never set here.
 */
package com.valritro.yooo.bean.responseBean;

import com.valritro.yooo.bean.ImageDetail;

/**
 * A slide of ad/slideshow: {"image": {"url"}}.
 */
public class Banner {

    private ImageDetail image;

    public ImageDetail getImage() {
        return image;
    }
}
