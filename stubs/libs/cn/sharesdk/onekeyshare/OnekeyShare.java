// Stand-in for OnekeyShare of mob's ShareSDK (not served by any registry): show() opens a plain dialog listing the
// share platforms not hidden and the custom logos with their labels. A custom entry runs its OnClickListener; a
// platform entry answers onError on the callback, as no share service exists here.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.favorite.WechatFavorite;

public class OnekeyShare {
    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", WechatFavorite.NAME, "QQ", "QZone", "SinaWeibo"};
    private static final String[] PLATFORM_LABELS = {"微信", "微信朋友圈", "微信收藏", "QQ", "QQ空间", "新浪微博"};

    /** the content to share; no share service takes it here */
    private final HashMap<String, Object> mParams = new HashMap<>();
    private final Set<String> mHidden = new HashSet<>();
    private final List<Bitmap> mLogos = new ArrayList<>();
    private final List<String> mLogoLabels = new ArrayList<>();
    private final List<View.OnClickListener> mLogoListeners = new ArrayList<>();
    private PlatformActionListener mCallback;

    public void setDialogMode() {
        // the panel is always a dialog here
    }

    public void disableSSOWhenAuthorize() {
        // no client sign-on exists here
    }

    public void setSilent(boolean silent) {
        // there is no editing page to skip
    }

    public void addHiddenPlatform(String platform) {
        mHidden.add(platform);
    }

    public void setTitle(String title) {
        mParams.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        mParams.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        mParams.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        mParams.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        mParams.put("url", url);
    }

    public void setSite(String site) {
        mParams.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        mParams.put("siteUrl", siteUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        mCallback = callback;
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        mLogos.add(logo);
        mLogoLabels.add(label);
        mLogoListeners.add(listener);
    }

    public void show(final Context context) {
        final List<String> platforms = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < PLATFORMS.length; i++) {
            if (!mHidden.contains(PLATFORMS[i])) {
                platforms.add(PLATFORMS[i]);
                labels.add(PLATFORM_LABELS[i]);
            }
        }
        labels.addAll(mLogoLabels);
        final int iconSize = (int) (32 * context.getResources().getDisplayMetrics().density);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,
                android.R.id.text1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                Drawable icon = null;
                if (position >= platforms.size()) {
                    icon = new BitmapDrawable(context.getResources(), mLogos.get(position - platforms.size()));
                    icon.setBounds(0, 0, iconSize, iconSize);
                }
                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding(iconSize / 3);
                return tv;
            }
        };
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle((String) mParams.get("title"))
                .setAdapter(adapter, null)
                .show();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (position >= platforms.size()) {
                    mLogoListeners.get(position - platforms.size()).onClick(view);
                } else if (mCallback != null) {
                    Platform platform = ShareSDK.getPlatform(platforms.get(position));
                    // ShareSDK would send mParams to the chosen platform here; this stub never
                    // shares and always reports onError for a platform entry.
                    mCallback.onError(platform, Platform.ACTION_SHARE, new Throwable("分享服务不可用"));
                }
            }
        });
    }
}
