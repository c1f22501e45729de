/*
 * Callback that receives a list of ImageDetail results together with an isCoverSuccess flag.
 */
package com.valritro.yooo.listeners;

import com.valritro.yooo.bean.ImageDetail;

import java.util.List;

public interface QiNiuUploadListener {

    void onSuccess(List<ImageDetail> imageDetails, boolean isCoverSuccess);
}
