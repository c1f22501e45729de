/*
 * Lets the user write a text comment on one topic, identified by the "topic_id" extra, attach up
 * to three photos picked with GalleryFinal, and publish it. Picked photos are appended to
 * mPhotoList, which the grid adapter displays. Tapping the right title either uploads the photos
 * through QiNiuUploadUtil and then publishes with the returned image details, or publishes the
 * text alone. A successful publish sets RESULT_OK and closes the screen.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.MultiPhotosAdapter;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.common.GlideImageLoader;
import com.valritro.yooo.listeners.GlidePauseOnScrollListener;
import com.valritro.yooo.listeners.QiNiuUploadListener;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.QiNiuUploadUtil;
import com.valritro.yooo.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

public class PublishCommentActivity extends BaseActivity implements View.OnClickListener{
    private final int REQUEST_CODE_CAMERA = 1000;
    private final int REQUEST_CODE_GALLERY = 1001;

    /**
     * Stays null when there are no extras; with extras but no "topic_id" it becomes an empty
     * string.
     */
    private String mTopicId = null;
    Toolbar mToolbar;
    TextView mTvTitle;
    TextView mTvRightTitle;
    EditText mEtComment;
    TextView mTvNum;
    GridView mGv;

    /**
     * Shared with the grid adapter; the upload step never sends its last entry, so a size above 1
     * is taken to mean photos are pending.
     */
    List<PhotoInfo> mPhotoList;
    private MultiPhotosAdapter mGridViewAdapter;

    /**
     * Details returned by the last complete upload, which are passed on to publishComment.
     */
    private List<ImageDetail> mImageDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_comment);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mTopicId = extras.getString("topic_id", "");
        }
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mEtComment = (EditText) findViewById(R.id.et_comment);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mGv = (GridView) findViewById(R.id.gv);
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("发布评论");
        mTvRightTitle.setText("发布");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initData() {
        RxTextView.textChanges(mEtComment).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                // The count is only displayed, for example "25/140"; nothing here stops text past
                // 140 characters.
                int length = charSequence.length();
                mTvNum.setText(length + "/140");
            }
        });

        mTvRightTitle.setOnClickListener(this);


        initGridView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_right_title://发布
                // Empty or whitespace-only input is rejected before any loading dialog or network
                // work starts.
                String content = mEtComment.getText().toString().trim();
                if(TextUtils.isEmpty(content)){
                    T.show("请输入评论");
                    return;
                }

                // The loading dialog is closed by publishComment's callbacks, or by a failed upload.
                showLoading();
                // A size of 1 means only the final entry, which is never uploaded, so the comment
                // is sent as text with null images.
                if(mPhotoList != null && mPhotoList.size() > 1){//有待发布的图片
                    uploadImages();
                }else{//直接发布
                    publishComment(null);
                }
                break;
        }
    }



    private void initGridView() {//初始化图片gridview
        if(mPhotoList == null)
            mPhotoList = new ArrayList<>();
        if(mGridViewAdapter == null){
            mGridViewAdapter = new MultiPhotosAdapter(this, mPhotoList);
            mGridViewAdapter.setOnAddListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GalleryFinal is set up again on each tap, so its pick limit is computed from
                    // the current photo count.
                    initConfig();
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, createFunctionConfig(), mOnHanlderResultCallback);
                }
            });
            // Passes 3 as the adapter's maximum, the same figure that createFunctionConfig uses
            // for the pick limit.
            mGridViewAdapter.setMaxNum(3);
        }
        mGv.setAdapter(mGridViewAdapter);
    }

    //GalleryFinal操作
    private void initConfig() {
        ThemeConfig theme = new ThemeConfig.Builder()
                .setTitleBarBgColor(getResources().getColor(R.color.colorPrimary))
                .setTitleBarTextColor(getResources().getColor(R.color.title_bar_title))
                .build();

        CoreConfig coreConfig = new CoreConfig.Builder(this, new GlideImageLoader(), theme)
                .setFunctionConfig(createFunctionConfig())
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(true,false))
                .setNoAnimcation(false)
                .build();
        GalleryFinal.init(coreConfig);
    }
    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            // Picks whose file no longer exists are removed through the iterator before the rest
            // are appended. A null result or a failure callback leaves the list as it is.
            if(resultList != null){
                for(Iterator<PhotoInfo> iterator = resultList.iterator(); iterator.hasNext(); ) {
                    PhotoInfo photoInfo = iterator.next();
                    if(!photoInfo.isFileExist()){
                        iterator.remove();
                    }
                }
                mPhotoList.addAll(resultList);
                mGridViewAdapter.setList(mPhotoList);
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
        }
    };
    /**
     * The pick limit is 3 minus the current size plus 1, counting the final entry as a free slot:
     * a size of 1 allows 3 picks, and a size of 3 allows 1.
     */
    private FunctionConfig createFunctionConfig() {
        return new FunctionConfig.Builder()
                .setEnableCamera(false)
                .setEnableCrop(false)
                .setEnableCamera(true)
                .setMutiSelectMaxSize(3 - mPhotoList.size() + 1)
                .build();
    }

    /**
     * imageDetails is null for a text-only comment; the text is read again from the field at send
     * time.
     */
    private void publishComment(List<ImageDetail> imageDetails) {
        String content = mEtComment.getText().toString().trim();
        DataAccessUtil.publishComment(mTopicId, content, imageDetails, new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                dismissLoading();
            }

            @Override
            public void onError(Throwable e) {
                dismissLoading();
                e.printStackTrace();
                T.show(e.getMessage());
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // A false result leaves the screen open, and onCompleted then closes the loading
                // dialog.
                if(aBoolean){
                    T.show("评论发布成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }


    public void uploadImages() {
        // Every entry except the last is considered; subList is a view, so it reads straight from
        // mPhotoList.
        List<PhotoInfo> photoInfos = mPhotoList.subList(0, mPhotoList.size() - 1);
        final List<File> files = new ArrayList<>();
        for(int i=0; i<photoInfos.size(); i++){
            PhotoInfo photoInfo = photoInfos.get(i);
            String photoPath = photoInfo.getPhotoPath();
            // Entries whose path equals this fixed marker are left out of the files to upload.
            if(!TextUtils.equals("aaa", photoPath)){
                files.add(new File(photoPath));
            }
        }
        QiNiuUploadUtil.uploadMultiFiles(files, new QiNiuUploadListener() {
            @Override
            public void onSuccess(List<ImageDetail> imageDetails, boolean isSuccess) {
                // The comment is published only when every file came back with a detail. With 2
                // files but 1 detail nothing is sent, and the loading dialog is closed; the upload
                // has already shown its error. isSuccess is not read.
                if (imageDetails != null && files.size() == imageDetails.size()) {
                    mImageDetails = imageDetails;
                    publishComment(mImageDetails);//发布评论
                } else {
                    dismissLoading();
                }
            }
        });
    }
}
