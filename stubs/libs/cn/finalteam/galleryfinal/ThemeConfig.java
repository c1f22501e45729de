// Stand-in for ThemeConfig of the cn.finalteam galleryfinal library (not served by any registry): the colours of
// the picker's title bar.
package cn.finalteam.galleryfinal;

public class ThemeConfig {
    int mTitleBarBgColor;
    int mTitleBarTextColor;

    public static class Builder {
        private final ThemeConfig mConfig = new ThemeConfig();

        public Builder setTitleBarBgColor(int color) {
            mConfig.mTitleBarBgColor = color;
            return this;
        }

        public Builder setTitleBarTextColor(int color) {
            mConfig.mTitleBarTextColor = color;
            return this;
        }

        public ThemeConfig build() {
            return mConfig;
        }
    }
}
