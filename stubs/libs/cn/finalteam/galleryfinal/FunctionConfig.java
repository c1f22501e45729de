// Stand-in for FunctionConfig of the cn.finalteam galleryfinal library (not served by any registry): how many
// photos the picker may return and whether it offers the camera.
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    boolean mEnableCamera;
    int mMaxSize;

    public static class Builder {
        private final FunctionConfig mConfig = new FunctionConfig();

        public Builder setEnableCamera(boolean enableCamera) {
            mConfig.mEnableCamera = enableCamera;
            return this;
        }

        public Builder setEnableCrop(boolean enableCrop) {
            // this picker has no crop step; the app always passes false
            return this;
        }

        public Builder setMutiSelectMaxSize(int maxSize) {
            mConfig.mMaxSize = maxSize;
            return this;
        }

        public FunctionConfig build() {
            return mConfig;
        }
    }
}
