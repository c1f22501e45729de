/*
 * Uploads a file to Qiniu cloud storage through one shared UploadManager, using the object key and
 * upload token carried by a QiNiuAccessInfo.
 */
package com.valritro.yooo.service;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.valritro.yooo.bean.QiNiuAccessInfo;

import java.io.File;

public class QiNiuUpload{
    /**
     * Built once when the class loads. If the system property yooo.upload is set, both zone
     * service addresses point to that host, so the property must be set before this class is first
     * used. Otherwise the SDK's default configuration applies.
     */
    private static UploadManager sUploadManager = System.getProperty("yooo.upload") == null ? new UploadManager()
            : new UploadManager(new Configuration.Builder().zone(new Zone(new ServiceAddress(System.getProperty("yooo.upload")),
            new ServiceAddress(System.getProperty("yooo.upload")))).putThreshhold(Integer.MAX_VALUE).dns(null).build());

    public static void upload(File file, QiNiuAccessInfo qiNiuAccessInfo, UpCompletionHandler completionHandler, UploadOptions uploadOptions){
        // The image name becomes the storage key, and the token authorizes the put for that key.
        String key = qiNiuAccessInfo.getImageName();
        String token = qiNiuAccessInfo.getUploadToken();

        sUploadManager.put(file, key, token, completionHandler, uploadOptions);
    }
}
