/*
 * Lets the user write a topic, pick a category, enter up to three '#'-separated tags, mark it as
 * original and attach photos from the GalleryFinal picker, then publish it. The title-bar button
 * checks the form and shows a loading dialog. It then either publishes at once or first sends the
 * photos through QiNiuUploadUtil, whose returned details go into mImageDetails for publishTopic to
 * attach. mPhotoList is shared by the grid adapter, the picker callback and the upload step. Its
 * last entry is never uploaded, and the picker limit is computed with the same offset of one.
 */
package com.valritro.yooo.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.valritro.yooo.R;
import com.valritro.yooo.adapter.MultiPhotosAdapter;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.common.GlideImageLoader;
import com.valritro.yooo.listeners.GlidePauseOnScrollListener;
import com.valritro.yooo.listeners.QiNiuUploadListener;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.QiNiuUploadUtil;
import com.valritro.yooo.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

public class PublishTopicActivity extends BaseActivity {

    Toolbar mToolbar;
    TextView mTvTitle;
    TextView mTvRightTitle;
    EditText mEtContent;
    TextView mTvNum;
    RadioGroup mRgCategory;
    EditText mEtTags;
    CheckBox mCbOriginal;
    GridView mGv;
    private final int REQUEST_CODE_CAMERA = 1000;
    private final int REQUEST_CODE_GALLERY = 1001;
    private MultiPhotosAdapter mGridViewAdapter;
    /**
     * Created in initGridView and handed to MultiPhotosAdapter, so the adapter and this activity
     * hold the same list object.
     */
    List<PhotoInfo> mPhotoList;
    /**
     * Upload results attached to the topic; set to null when no photos are sent, otherwise filled
     * by the upload callback before publishTopic runs.
     */
    private List<ImageDetail> mImageDetails;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_topic);
        // Views must be bound first, because initTitleBar and initData both use the fields that
        // initViews fills.
        initViews();
        initTitleBar();
        initData();
    }

    @Override
    public void initViews() {
        super.initViews();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvRightTitle = (TextView) findViewById(R.id.tv_right_title);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mTvNum = (TextView) findViewById(R.id.tv_num);
        mRgCategory = (RadioGroup) findViewById(R.id.rg_category);
        mEtTags = (EditText) findViewById(R.id.et_tags);
        mCbOriginal = (CheckBox) findViewById(R.id.cb_original);
        mGv = (GridView) findViewById(R.id.gv);
    }

    @Override
    public void initData() {
        RxTextView.textChanges(mEtContent).subscribe(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                // Shows how many of 140 characters remain; typing 25 characters displays 115.
                mTvNum.setText(String.valueOf(140-charSequence.length()));
            }
        });
        initGridView();
    }

    @Override
    public void initTitleBar() {
        mTvTitle.setText("发布话题");
        mTvRightTitle.setText("发布");
        mTvRightTitle.setVisibility(View.VISIBLE);
        mTvRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mEtContent.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    T.show("主人加油码字！");
                } else {
                    String category = getCategory();
                    if (TextUtils.isEmpty(category)) {
                        T.show("主人记得选类别哦！");
                    } else {
                        if (isTagRight()) {
                            // The loading dialog opened here is closed by publishTopic's callbacks
                            // or by a failed upload.
                            showLoading();
                            // More than one entry is required because uploadImages leaves out the
                            // last one; with a single entry there would be nothing to send.
                            if (mPhotoList != null && mPhotoList.size() > 1) {
                                uploadImages();
                            } else {
                                // Cleared so that upload results from an earlier attempt are not
                                // attached to a topic without photos.
                                mImageDetails = null;
                                publishTopic();
                            }
                        }

                    }
                }
            }
        });
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.title_bar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rejects more than three pieces from getTags, and any non-empty piece longer than 8 chars,
     * showing a toast in both cases. Empty pieces still count toward the three: "#a#b#c" splits
     * into an empty piece plus three tags, which makes four pieces, so it is refused.
     */
    public boolean isTagRight(){
        String[] tags = getTags();
        if(tags.length > 3){
            T.show("最多三个标签");
            return false;
        }
        if(tags != null){
            for(int i=0;i<tags.length;i++){
                if(TextUtils.isEmpty(tags[i])){
                    continue;
                }
                // length() counts UTF-16 units, so each common Chinese character counts as one.
                if(tags[i].length()>8){
                    T.show("单个标签最多8个汉字");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the topic from the current form state rather than from values captured at click
     * time; images come from mImageDetails, which is null when nothing was uploaded.
     */
    public void publishTopic() {
        String content = mEtContent.getText().toString().trim();
        String category = getCategory();
        boolean isOriginal = mCbOriginal.isChecked();
        // Arrays.asList gives a fixed-size list backed by the tag array, and empty pieces from
        // getTags are kept in it.
        List<String> tagList = Arrays.asList(getTags());
        Topic topic = new Topic();
        topic.setContent(content);
        topic.setCategory(category);
        topic.setOriginal(isOriginal);
        topic.setImages(mImageDetails);
        topic.setTags(tagList);
        DataAccessUtil.publishTopic(topic, new Subscriber<Boolean>() {
            @Override
            public void onStart() {

            }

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
                if(aBoolean){
                    T.show("创建成功");
                    // RESULT_OK tells the calling screen that a topic was created.
                    PublishTopicActivity.this.setResult(RESULT_OK);
                    PublishTopicActivity.this.finish();
                }
            }
        });
    }

    /**
     * Returns the trimmed label of the first checked RadioButton, or null when none is checked,
     * which the publish click treats as a missing category. Every child of the group is cast to
     * RadioButton.
     */
    private String getCategory() {
        String category = null;
        int childCount = mRgCategory.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RadioButton childAt = (RadioButton) mRgCategory.getChildAt(i);
            if (childAt.isChecked()) {
                category = childAt.getText().toString().trim();
                break;
            }
        }
        return category;
    }

    /**
     * Splits the trimmed tag field on '#'. Text without '#' becomes a single piece, so an empty
     * field yields one empty string. "cat#dog" gives two pieces; split drops trailing empty pieces
     * but keeps leading ones.
     */
    private String[] getTags() {
        String tags = mEtTags.getText().toString().trim();
        if (tags != null && tags.contains("#")) {
            return tags.split("#");
        }else{
            return new String[]{tags};
        }
    }

    /**
     * Creates the list and adapter only once, so repeated calls reuse them. The adapter's add
     * button sets up GalleryFinal and opens the multi-select picker, whose results arrive in
     * mOnHanlderResultCallback.
     */
    private void initGridView() {
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<>();
        }
        if (mGridViewAdapter == null) {
            mGridViewAdapter = new MultiPhotosAdapter(this, mPhotoList);
            mGridViewAdapter.setOnAddListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GalleryFinal.init has to run before the picker opens; here it is repeated on
                    // every tap.
                    initConfig();
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, createFunctionConfig(), mOnHanlderResultCallback);
                }
            });
        }
        mGv.setAdapter(mGridViewAdapter);
    }

    /**
     * Builds the global GalleryFinal setup: an accent title bar with white text, Glide for
     * thumbnails, and a pause-on-scroll listener.
     */
    private void initConfig(){
        //配置主题
        ThemeConfig theme = new ThemeConfig.Builder()
                .setTitleBarBgColor(getResources().getColor(R.color.colorAccent))
                .setTitleBarTextColor(getResources().getColor(R.color.white))
                .build();
        //配置imageloader
        ImageLoader imageloader = new GlideImageLoader();

        CoreConfig coreConfig = new CoreConfig.Builder(this, imageloader, theme)
                .setFunctionConfig(createFunctionConfig())
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(true, false))
                .setNoAnimcation(false)
                .build();
        GalleryFinal.init(coreConfig);
    }

    /**
     * setEnableCamera is called twice, and the later value, true, is the one built. The limit of 9
     * - size + 1 matches the entry that uploadImages leaves out: with 4 entries in mPhotoList, 6
     * more photos may be picked, for 9 uploaded.
     */
    private FunctionConfig createFunctionConfig(){
        return new FunctionConfig.Builder()
                .setEnableCamera(false)
                .setEnableCrop(false)
                .setEnableCamera(true)
                .setMutiSelectMaxSize(9-mPhotoList.size()+1)
                .build();
    }

    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            // Drops picked entries whose file does not exist before appending the rest, so each
            // added entry pointed to a file on disk when it was picked.
            if (resultList != null) {
                for (Iterator<PhotoInfo> iterator = resultList.iterator(); iterator.hasNext(); ) {
                    PhotoInfo next = iterator.next();
                    if (!next.isFileExist()) {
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
     * Turns every entry except the last into a File, skipping any whose path is the literal "aaa",
     * and uploads them together; the callback below decides whether to publish.
     */
    public void uploadImages() {
        List<PhotoInfo> photoInfos = mPhotoList.subList(0, mPhotoList.size() - 1);
        final List<File> files = new ArrayList<>();
        for (int i = 0; i < photoInfos.size(); i++) {
            PhotoInfo photoInfo = photoInfos.get(i);
            String photoPath = photoInfo.getPhotoPath();
            if(TextUtils.equals("aaa",photoPath)){
                continue;
            }
            File file = new File(photoPath);
            files.add(file);
        }
        QiNiuUploadUtil.uploadMultiFiles(files, new QiNiuUploadListener() {
            @Override
            public void onSuccess(List<ImageDetail> imageDetails, boolean isSuccess) {
                // publishTopic runs only when one detail came back for each file sent. Any other
                // outcome does not publish from here and closes the loading dialog; the upload has
                // already shown its error.
                if (imageDetails != null && files.size() == imageDetails.size()) {
                    // Stored before publishTopic is called, because that method reads the field
                    // rather than taking a parameter.
                    mImageDetails = imageDetails;
                    publishTopic();
                } else {
                    dismissLoading();
                }
            }
        });
    }
}
