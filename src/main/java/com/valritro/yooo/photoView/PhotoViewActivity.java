/*
 * Full-screen image pager that reads a list of image URIs and a starting index from the launching
 * intent. It builds one PhotoViewFragment per URI and shows them in a ViewPager under a one-based
 * "n of total" label. onCreate sets the layout and reads the extras, then runs initViews before
 * initData, because initData uses the pager and label that initViews looks up.
 */
package com.valritro.yooo.photoView;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valritro.yooo.R;
import com.valritro.yooo.adapter.CommonPagerAdapter;
import com.valritro.yooo.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity{

    ViewPager mViewPager;
    TextView mTvPage;

    private List<Uri> mUris;
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // The extras are "images" (a Parcelable list of Uri) and "image_position" (zero-based,
        // default 0). Without extras, or with an empty list, mUris gives initData nothing to load
        // and the pager stays empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUris = extras.getParcelableArrayList("images");
            mCurrentPosition = extras.getInt("image_position", 0);
        }

        initViews();
        initData();
    }

    @Override
    public void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTvPage = (TextView) findViewById(R.id.tv_page);
    }

    @Override
    public void initData() {
        // 加载图片
        if (mUris != null && mUris.size() > 0) {
            ArrayList<Fragment> fragments = new ArrayList<>();

            for (int i = 0; i < mUris.size(); i++) {
                fragments.add(PhotoViewFragment.newInstance(mUris.get(i)));
            }

            CommonPagerAdapter adapter = new CommonPagerAdapter(getSupportFragmentManager(), fragments);

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {
                    // The label is one-based: selecting position 2 of 5 URIs shows "3 of 5".
                    mTvPage.setText((position + 1) + " of " + mUris.size());
                }
                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mViewPager.setAdapter(adapter);
            // The label is set directly because setCurrentItem(0) on a freshly adapted pager
            // leaves the page unchanged, so onPageSelected never fires to fill it.
            mTvPage.setText((mCurrentPosition + 1) + " of " + mUris.size());
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }
}
