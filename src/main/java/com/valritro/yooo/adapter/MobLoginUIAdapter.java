/*
 * Hides the ShareSDK logo when the authorization page is created.
 */
package com.valritro.yooo.adapter;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MobLoginUIAdapter extends AuthorizeAdapter {
    public void onCreate() {
        hideShareSDKLogo();
    }
}
