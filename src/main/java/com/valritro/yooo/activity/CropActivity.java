/*
 * Lets a screen obtain a square JPEG and upload it. captureImageByCamera or pickFromGallery first
 * store the name and flag, then start the system camera or picker, and onActivityResult routes the
 * result to cropAndUpload. That method decodes a downscaled bitmap and writes its centred square
 * to a cache file. upload then asks DataAccessUtil for a token and hands the file to QiNiuUpload.
 * The name and flag must survive until the result arrives, because the file names, the token kind
 * and the returned ImageDetail are all taken from them afterwards.
 */
package com.valritro.yooo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.QiNiuAccessInfo;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.service.QiNiuUpload;
import com.valritro.yooo.utils.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * Takes a picture with the camera or picks one from the gallery, crops it to a centred square,
 * uploads it to Qiniu and hands the url with the caller's flag to onUploadImageResult.
 */
public class CropActivity extends BaseActivity {
    /**
     * Request codes that tell the two picture sources apart in onActivityResult; subclasses such
     * as HomeActivity must use different codes, because every result passes through here.
     */
    private static final int REQUEST_CAMERA = 0x7A01;
    private static final int REQUEST_GALLERY = 0x7A02;

    /**
     * "headImage" uploads with an avatar token, any other name with an image token.
     */
    private String mName;
    /**
     * Copied into the ImageDetail after upload, so the subclass knows which picture came back.
     */
    private int mFlag;

    void captureImageByCamera(String name, int flag) {
        mName = name;
        mFlag = flag;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight into the cache file through a content URI from the app's
        // FileProvider; getCameraFile reads mName, so mName is set first.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", getCameraFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    void pickFromGallery(String name, int flag) {
        mName = name;
        mFlag = flag;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
    }

    /**
     * Called on the main thread after a successful upload.
     */
    void onUploadImageResult(ImageDetail imageDetail) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick leaves nothing to crop.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // When EXTRA_OUTPUT is given the picture is in the cache file, so it is read back from
            // there as a file URI rather than from data.
            cropAndUpload(Uri.fromFile(getCameraFile()));
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            cropAndUpload(data.getData());
        }
    }

    private File getCameraFile() {
        return new File(getCacheDir(), mName + ".jpg");
    }

    private void cropAndUpload(Uri uri) {
        // A separate file from the camera's, so the source is not overwritten while it is being
        // read.
        File file = new File(getCacheDir(), mName + "_crop.jpg");
        try {
            Bitmap bitmap = decode(uri);
            // For a decoded 1500x1000 bitmap, size is 1000 and the square starts at x 250, y 0.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
            FileOutputStream out = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            T.show("图片读取失败");
            return;
        }
        upload(file, mFlag);
    }

    /**
     * Decodes at most about 1024 pixels on the shorter side, so camera pictures fit in memory.
     */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        // The integer ratio of the shorter side to 1024, never below 1: a 4000x3000 photo gives
        // 3000/1024 = 2 and decodes at 2000x1500, while anything under 2048 on its shorter side is
        // decoded at full size.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 1024);
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    private void upload(final File file, final int flag) {
        Subscriber<QiNiuAccessInfo> subscriber = new Subscriber<QiNiuAccessInfo>() {
            @Override
            public void onStart() {
                // onStart runs on subscribing, so the dialog covers both the token request and the
                // upload that follows.
                showLoading();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(final QiNiuAccessInfo info) {
                // Qiniu answers on the main thread.
                QiNiuUpload.upload(file, info, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo responseInfo, JSONObject response) {
                        // Dismissed before the outcome is checked, so success and failure both
                        // clear the dialog.
                        dismissLoading();
                        if (responseInfo.isOK()) {
                            ImageDetail imageDetail = new ImageDetail();
                            // The URL comes from the token info, not from the upload response.
                            imageDetail.setUrl(info.getUrl());
                            imageDetail.setFlag(flag);
                            onUploadImageResult(imageDetail);
                        } else {
                            T.show("图片上传失败");
                        }
                    }
                }, null);
            }
        };
        if ("headImage".equals(mName)) {
            DataAccessUtil.avatarToken("jpg", subscriber);
        } else {
            DataAccessUtil.imageToken("jpg", subscriber);
        }
    }
}
