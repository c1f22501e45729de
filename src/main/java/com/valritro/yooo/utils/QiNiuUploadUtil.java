/*
 * Sequential Qiniu upload chain. Each step fetches an upload token for the next file, uploads it,
 * appends its URL to a shared list and recurses from the upload callback. The list's size is the
 * index of the file in progress, so no separate counter exists. Every end path, success or
 * failure, goes through finish, which posts the single listener call to the main thread.
 */
package com.valritro.yooo.utils;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.QiNiuAccessInfo;
import com.valritro.yooo.listeners.QiNiuUploadListener;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.service.QiNiuUpload;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscriber;

public class QiNiuUploadUtil {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Uploads the files one after another, each with its own image token. The listener is called
     * exactly once on the main thread, with the details of the uploaded files in file order: all of
     * them on success (isCoverSuccess true), those before the first failure otherwise.
     */
    public static void uploadMultiFiles(List<File> files, QiNiuUploadListener listener) {
        upload(files, new ArrayList<ImageDetail>(), listener);
    }

    private static void upload(final List<File> files, final List<ImageDetail> details,
                               final QiNiuUploadListener listener) {
        // This also covers an empty file list, which finishes at once with success and an empty
        // list.
        if (details.size() == files.size()) {
            finish(details, true, listener);
            return;
        }
        final File file = files.get(details.size());
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The token request carries the extension: photo.png gives png, while "photo." or "photo"
        // fall back to jpg.
        String ext = dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "jpg";
        DataAccessUtil.imageToken(ext, new Subscriber<QiNiuAccessInfo>() {
            // A server error calls onError and then onCompleted, so only the first of them counts.
            final AtomicBoolean mHandled = new AtomicBoolean();

            @Override
            public void onCompleted() {
                if (mHandled.compareAndSet(false, true)) {
                    finish(details, false, listener);
                }
            }

            @Override
            public void onError(Throwable e) {
                T.show(e.getMessage());
                if (mHandled.compareAndSet(false, true)) {
                    finish(details, false, listener);
                }
            }

            @Override
            public void onNext(final QiNiuAccessInfo info) {
                // A token arrived, so the onCompleted that follows must not finish the chain. The
                // upload callback now owns the outcome.
                mHandled.set(true);
                QiNiuUpload.upload(file, info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo responseInfo, JSONObject response) {
                        if (responseInfo != null && responseInfo.isOK()) {
                            ImageDetail imageDetail = new ImageDetail();
                            // The stored URL comes from the token reply, not from the upload
                            // response.
                            imageDetail.setUrl(info.getUrl());
                            details.add(imageDetail);
                            // Recursing here runs the next step on the upload callback's thread.
                            // Only finish returns to the main thread.
                            upload(files, details, listener);
                        } else {
                            T.show("图片上传失败");
                            finish(details, false, listener);
                        }
                    }
                }, null);
            }
        });
    }

    private static void finish(final List<ImageDetail> details, final boolean success,
                               final QiNiuUploadListener listener) {
        // The listener receives the very list that was built, not a copy.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(details, success);
            }
        });
    }
}
