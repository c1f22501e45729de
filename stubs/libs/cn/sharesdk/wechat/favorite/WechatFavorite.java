// Stand-in for the WechatFavorite platform of mob's ShareSDK (not served by any registry): its name.
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
