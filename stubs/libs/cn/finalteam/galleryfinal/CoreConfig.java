// Stand-in for CoreConfig of the cn.finalteam galleryfinal library (not served by any registry): the context,
// image loader, theme, default function config, grid scroll listener and animation switch of the picker.
package cn.finalteam.galleryfinal;

import android.content.Context;

public class CoreConfig {
    Context mContext;
    ImageLoader mImageLoader;
    ThemeConfig mThemeConfig;
    FunctionConfig mFunctionConfig;
    PauseOnScrollListener mPauseOnScrollListener;
    boolean mNoAnimcation;

    public static class Builder {
        private final CoreConfig mConfig = new CoreConfig();

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig themeConfig) {
            mConfig.mContext = context;
            mConfig.mImageLoader = imageLoader;
            mConfig.mThemeConfig = themeConfig;
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            mConfig.mFunctionConfig = functionConfig;
            return this;
        }

        public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
            mConfig.mPauseOnScrollListener = listener;
            return this;
        }

        public Builder setNoAnimcation(boolean noAnimcation) {
            mConfig.mNoAnimcation = noAnimcation;
            return this;
        }

        public CoreConfig build() {
            return mConfig;
        }
    }
}
