// Stand-in for the photo picker screen of the cn.finalteam galleryfinal library (not served by any registry):
// lists the device's images (MediaStore, else the files under Pictures and DCIM) in a grid drawn by the app's
// ImageLoader, lets the user check up to the FunctionConfig maximum (and take one with the camera when enabled),
// and on 确定 hands the checked ones to GalleryFinal's callback and finishes. The UI is built in code.
package cn.finalteam.galleryfinal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;
import cn.finalteam.galleryfinal.widget.GFImageView;

public class PhotoSelectActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PERMISSION = 2;

    private final List<String> mPaths = new ArrayList<>();
    private final List<String> mChecked = new ArrayList<>();
    private CoreConfig mCoreConfig;
    private int mMax;
    private int mCellSize;
    private TextView mTvTitle;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCoreConfig = GalleryFinal.sCoreConfig;
        mMax = GalleryFinal.sFunctionConfig.mMaxSize;
        mCellSize = getResources().getDisplayMetrics().widthPixels / 3;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(mCoreConfig.mThemeConfig.mTitleBarBgColor);
        mTvTitle = addBarText(bar, "", 1);
        if (GalleryFinal.sFunctionConfig.mEnableCamera) {
            addBarText(bar, "拍照", 0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                }
            });
        }
        addBarText(bar, "确定", 0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PhotoInfo> result = new ArrayList<>();
                for (String path : mChecked) {
                    PhotoInfo info = new PhotoInfo();
                    info.setPhotoPath(path);
                    result.add(info);
                }
                if (GalleryFinal.sCallback != null) {
                    GalleryFinal.sCallback.onHanlderSuccess(GalleryFinal.sRequestCode, result);
                }
                finish();
            }
        });
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        mAdapter = new PhotoAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = mPaths.get(position);
                if (mChecked.contains(path)) {
                    mChecked.remove(path);
                } else if (mChecked.size() < mMax) {
                    mChecked.add(path);
                } else {
                    Toast.makeText(PhotoSelectActivity.this, "最多只能选择" + mMax + "张", Toast.LENGTH_SHORT).show();
                }
                updateViews();
            }
        });
        if (mCoreConfig.mPauseOnScrollListener != null) {
            mCoreConfig.mPauseOnScrollListener.setActivity(this);
            grid.setOnScrollListener(mCoreConfig.mPauseOnScrollListener);
        }
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        loadPhotos();
    }

    private TextView addBarText(LinearLayout bar, String text, float weight) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTextColor(mCoreConfig.mThemeConfig.mTitleBarTextColor);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        bar.addView(tv, new LinearLayout.LayoutParams(weight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    private void updateViews() {
        mTvTitle.setText("选择图片(" + mChecked.size() + "/" + mMax + ")");
        mAdapter.notifyDataSetChanged();
    }

    private void loadPhotos() {
        mPaths.clear();
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mPaths.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // storage permission not granted yet (API 23+): ask, and load again once granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            }
        }
        if (mPaths.isEmpty()) {
            scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        }
        updateViews();
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                mPaths.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        }
    }

    /** The camera answers with a small bitmap (no file Uri is shared); it is saved and checked. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        // Only the small bitmap in the "data" extra is kept, because no EXTRA_OUTPUT file is
        // passed to the camera, unlike GalleryFinal, which saves the full-size capture to a file.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        mPaths.add(0, file.getAbsolutePath());
        if (mChecked.size() < mMax) {
            mChecked.add(file.getAbsolutePath());
        }
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCoreConfig.mImageLoader.clearMemoryCache();
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(PhotoSelectActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellSize));
                GFImageView iv = new GFImageView(PhotoSelectActivity.this);
                iv.setScaleType(GFImageView.ScaleType.CENTER_CROP);
                cell.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                CheckBox cb = new CheckBox(PhotoSelectActivity.this);
                cb.setClickable(false);
                cb.setFocusable(false);
                cell.addView(cb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            }
            String path = mPaths.get(position);
            mCoreConfig.mImageLoader.displayImage(PhotoSelectActivity.this, path, (GFImageView) cell.getChildAt(0),
                    new ColorDrawable(Color.LTGRAY), mCellSize, mCellSize);
            ((CheckBox) cell.getChildAt(1)).setChecked(mChecked.contains(path));
            return cell;
        }
    }
}
