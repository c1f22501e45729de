// Stand-in for AuthorizeAdapter of mob's ShareSDK (not served by any registry): the hook for customising the
// authorisation page. Sign-in here answers at once without a page (Platform.authorize), so there is nothing to
// customise and no logo to hide.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {

    public void onCreate() {
    }

    public void hideShareSDKLogo() {
    }
}
