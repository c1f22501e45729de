/*
 * Drives the profile screens and their sub-screens end to end under Robolectric against the test
 * server. Each test creates users and sets up follows, topics or natures through DataAccessUtil
 * calls. The tests rely on the user signed up or signed in last being the one those calls act for.
 * A test then starts an activity and checks its texts, its toasts and the result it returns, and
 * queries the server again to see what was saved. Lists are laid out by hand before their rows are
 * read, and waits poll until a condition holds because requests answer asynchronously.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valritro.yooo.activity.*;
import com.valritro.yooo.adapter.PagerFragmentAdapter;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.dialog.BottomSelectDialog;
import com.valritro.yooo.fragment.MineFragment;
import com.valritro.yooo.service.DataAccessUtil;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import rx.Subscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MineFragment and the screens it opens. Native graphics: CropActivity needs real pictures. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest extends YoooTest {

    @Test
    public void myTopicsTabsListPublishedAndFollowed() {
        // Only the user signed up second publishes "我发布的话题" and follows the other's topic, so each
        // tab should hold exactly one distinct row.
        signUp("别人话题");
        Topic theirs = publish("别人的话题内容", "动漫");
        signUp("我的话题");
        publish("我发布的话题", "动漫");
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(theirs.getId(), s));
        MyTopicsActivity a = start(MyTopicsActivity.class, new Intent());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tagLayout);
        assertEquals("发布的话题|关注的话题", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        // Both pages are looked up once; the lambdas below reread their rows on every poll.
        View published = page(a, 0), followed = page(a, 1);
        waitFor(() -> rows(published, R.id.tv_content).equals(Collections.singletonList("我发布的话题")));
        waitFor(() -> rows(followed, R.id.tv_content).equals(Collections.singletonList("别人的话题内容")));
        // choose taps the arrow of the row tagged with this topic's id, then the dialog option
        // given.
        choose(a, followed, theirs.getId(), R.id.tv_first); // 取消关注
        waitForToast("已取消");
        waitFor(() -> rows(followed, R.id.tv_content).isEmpty());
    }

    @Test
    public void arrowMenuUnfavouritesAndDeletesOnlyMine() {
        // other is kept so OthersTopicsActivity can be opened on their topics. The current user
        // follows that topic, so the menu's unfollow applies to it.
        User other = signUp("他人话题");
        Topic theirs = publish("他人的话题", "动漫");
        signUp("删话题者");
        Topic mine = publish("我要删除的话题", "动漫");
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(theirs.getId(), s));
        OthersTopicsActivity o = start(OthersTopicsActivity.class, withUser(OthersTopicsActivity.class, other));
        assertEquals("他人话题的话题", txt(o, R.id.tv_title));
        View list = o.findViewById(R.id.xRecyclerView);
        waitFor(() -> rows(list, R.id.tv_content).size() == 1);
        choose(o, list, theirs.getId(), R.id.tv_second); // 删除: the server refuses another's topic
        waitForToast("无权删除");
        choose(o, list, theirs.getId(), R.id.tv_first); // 取消关注
        waitForToast("已取消");
        // Page 1 of size 10 of favourites is empty after the unfollow. queryTopic still returns
        // the content, so the refused delete removed nothing.
        assertTrue(call((Subscriber<List<Topic>> s) -> DataAccessUtil.topicFavourites("1", "10", s)).value.isEmpty());
        assertEquals("他人的话题", call((Subscriber<Topic> s) -> DataAccessUtil.queryTopic(theirs.getId(), s)).value.getContent());
        // ShadowToast keeps every toast shown, so this proves no delete toast appeared at any
        // point in the test.
        assertFalse(ShadowToast.showedToast("已删除"));

        MyTopicsActivity a = start(MyTopicsActivity.class, new Intent());
        View published = page(a, 0);
        waitFor(() -> rows(published, R.id.tv_content).size() == 1);
        choose(a, published, mine.getId(), R.id.tv_second);
        waitForToast("已删除");
        waitFor(() -> rows(published, R.id.tv_content).isEmpty());
        // Querying a deleted topic yields an error instead of a value.
        assertNotNull(call((Subscriber<Topic> s) -> DataAccessUtil.queryTopic(mine.getId(), s)).error);
    }

    @Test
    public void mineShowsMyProfile() {
        User other = signUp("被关注者");
        signUp("看资料");
        // The current user follows one user and has no followers, which gives the 1 and 0 checked
        // below.
        follow(other);
        call((Subscriber<Boolean> s) -> DataAccessUtil.updateNatures("宅,腐", s));
        View v = mineView(start(HomeActivity.class, new Intent()));
        waitFor(() -> "看资料".equals(text(v, R.id.tv_nick_name)));
        // With no description saved, the screen falls back to this fixed text.
        assertEquals("这个人很懒，还没有设置个人签名", text(v, R.id.tv_description));
        assertEquals("1", text(v, R.id.tv_attention_num));
        assertEquals("0", text(v, R.id.tv_fans_num));
        // Natures saved as "宅,腐" come back shown with a comma and a space.
        assertEquals("宅, 腐", text(v, R.id.tv_second_quadratic));
    }

    /** Before the profile arrives only the screens that do without it open, and a profile
     *  that arrives after the home screen is gone is dropped. */
    @Test
    public void mineBeforeAndAfterItsProfile() {
        signUp("未到资料");
        // The hook hands this scheduler out for every new-thread request, so the profile request
        // only runs at triggerActions.
        TestScheduler held = new TestScheduler(); // holds the profile requests until triggered
        RxJavaHooks.setOnNewThreadScheduler(s -> held);
        try {
            ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
            HomeActivity home = c.get();
            View v = mineView(home);
            // Edit profile and fans both need the profile, so while it is held neither click may
            // start an activity.
            v.findViewById(R.id.tv_edit).performClick();
            v.findViewById(R.id.tv_fans_num).performClick();
            assertNull(nextStarted(home));
            // Settings opens without the profile.
            v.findViewById(R.id.tv_right_title).performClick();
            assertEquals(SettingActivity.class.getName(), nextStarted(home).getComponent().getClassName());
            // The activity is destroyed before the held work runs, so the late profile must arrive
            // with no toast.
            c.pause().stop().destroy();
            held.triggerActions();
            waitFor(() -> true);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Reset in finally so that later tests get the normal scheduler even when an assertion
            // above fails.
            RxJavaHooks.setOnNewThreadScheduler(null);
        }
    }

    @Test
    public void coverFromCameraIsUploadedAndSaved() throws Exception {
        signUp("换封面");
        HomeActivity home = start(HomeActivity.class, new Intent());
        View v = mineView(home);
        waitFor(() -> "换封面".equals(text(v, R.id.tv_nick_name)));
        v.findViewById(R.id.iv_cover).performClick();
        waitFor(() -> photoDialog(home) != null);
        // The dialog opened from the cover shows its change-cover line.
        assertEquals(View.VISIBLE, photoDialog(home).getView().findViewById(R.id.tv_change_cover).getVisibility());
        photoDialog(home).getView().findViewById(R.id.tv_camera).performClick();
        Intent camera = nextStarted(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 300x200 PNG to the intent's EXTRA_OUTPUT uri before the result is delivered,
        // the way a camera would.
        shoot(home, camera, 300, 200);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        waitForToast("背景图更换成功");
        // The cover's URL must point at the image files of this test's server.
        assertTrue(profile().getCover().getUrl().startsWith(server.url() + "files/image/"));
    }

    @Test
    public void editHubShowsProfileAndOkReloadsMine() {
        signUp("资料中心");
        call((Subscriber<Boolean> s) -> DataAccessUtil.modifyDescription("你好呀", s));
        HomeActivity home = start(HomeActivity.class, new Intent());
        View v = mineView(home);
        waitFor(() -> "资料中心".equals(text(v, R.id.tv_nick_name)));
        v.findViewById(R.id.tv_edit).performClick();
        Intent edit = nextStarted(home);
        ModifyUserInfoActivity info = start(ModifyUserInfoActivity.class, edit);
        assertEquals("资料中心", txt(info, R.id.tv_nick_name));
        assertEquals("你好呀", txt(info, R.id.tv_description));
        // The nickname is changed on the server behind the screens' back, so only a reload on
        // RESULT_OK can bring the new name into MineFragment.
        call((Subscriber<Boolean> s) -> DataAccessUtil.modifyNickName("改后资料", s));
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> "改后资料".equals(text(v, R.id.tv_nick_name)));
    }

    @Test
    public void avatarFromGalleryIsUploadedAndSaved() throws Exception {
        signUp("换头像");
        ModifyUserInfoActivity info = start(ModifyUserInfoActivity.class, withUser(ModifyUserInfoActivity.class, profile()));
        // choosePhoto returns the intent that the gallery option started.
        Intent pick = choosePhoto(info, R.id.tv_photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = picture(new File(info.getCacheDir(), "gallery.png"), 120, 90);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitForToast("头像更新成功");
        // The info screen marks its own result OK once the upload succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(profile().getAvatar().getUrl().startsWith(server.url() + "files/avatar/"));
    }

    @Test
    public void nicknameIsSavedAndReturned() {
        signUp("旧昵称");
        ModifyNickNameActivity a = start(ModifyNickNameActivity.class, withUser(ModifyNickNameActivity.class, profile()));
        assertEquals("旧昵称", txt(a, R.id.et_nick_name));
        // The counter shows characters left of 15: "旧昵称" has 3 and leaves 12, and "新的昵称" has 4 and
        // leaves 11.
        assertEquals("12", txt(a, R.id.tv_num));
        ((EditText) a.findViewById(R.id.et_nick_name)).setText("新的昵称");
        assertEquals("11", txt(a, R.id.tv_num));
        click(a, R.id.btn_submit);
        waitForToast("修改成功");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The new name comes back under "nick_name", and it is saved on the server as well.
        assertEquals("新的昵称", shadowOf(a).getResultIntent().getStringExtra("nick_name"));
        assertEquals("新的昵称", profile().getNickname());
    }

    @Test
    public void descriptionIsSavedAndReturned() {
        signUp("改签名");
        ModifyUserDescriptionActivity a = start(ModifyUserDescriptionActivity.class,
                withUser(ModifyUserDescriptionActivity.class, profile()));
        assertEquals("", txt(a, R.id.et_content));
        // The counter shows characters left of 40. Empty text leaves 40, and the 8 characters of
        // "今天也要元气满满" leave 32.
        assertEquals("40", txt(a, R.id.tv_num));
        ((EditText) a.findViewById(R.id.et_content)).setText("今天也要元气满满");
        assertEquals("32", txt(a, R.id.tv_num));
        click(a, R.id.btn_submit);
        waitForToast("修改成功");
        assertTrue(a.isFinishing());
        // The result intent carries the text under "description".
        assertEquals("今天也要元气满满", shadowOf(a).getResultIntent().getStringExtra("description"));
        assertEquals("今天也要元气满满", profile().getDescription());
    }

    @Test
    public void elementsPreselectedAndSaved() {
        signUp("改次元");
        call((Subscriber<Boolean> s) -> DataAccessUtil.updateNatures("宅", s));
        // element_type 1 opens the secondary-element variant titled 我的次元; type 2 below opens moe
        // points.
        ModifyElementActivity a = start(ModifyElementActivity.class, typed(ModifyElementActivity.class, 1));
        assertEquals("我的次元", txt(a, R.id.tv_title));
        TagFlowLayout tags = tags(a);
        // Preselection comes from the saved natures: among the twelve tags, index 2 is 宅 and index
        // 3 is 腐.
        assertEquals(Collections.singleton(2), tags.getSelectedList()); // 宅
        // The selected row mirrors the selection: one chip now, two after the click.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.selected_flow_layout)).getChildCount());
        tags.getChildAt(3).performClick(); // 腐
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.selected_flow_layout)).getChildCount());
        click(a, R.id.btn_submit);
        waitForToast("更新成功");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The saved list keeps the preselected tag first and the added one after it.
        assertEquals(Arrays.asList("宅", "腐"), profile().getSecondaryElementNatures());
    }

    @Test
    public void moePointsPreselectedAndSaved() {
        signUp("改萌点");
        call((Subscriber<Boolean> s) -> DataAccessUtil.updatePoints("傲娇", s));
        ModifyMoeActivity a = start(ModifyMoeActivity.class, typed(ModifyMoeActivity.class, 2));
        assertEquals("我的萌点", txt(a, R.id.tv_title));
        TagFlowLayout tags = tags(a);
        // Index 0 is 傲娇, saved earlier; index 1 is 天然呆.
        assertEquals(Collections.singleton(0), tags.getSelectedList()); // 傲娇
        tags.getChildAt(1).performClick(); // 天然呆
        click(a, R.id.btn_submit);
        waitForToast("更新成功");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList("傲娇", "天然呆"), profile().getMoePoints());
    }

    @Test
    public void usersIFollow() {
        User b = signUp("关注甲"), c = signUp("关注乙");
        signUp("我关注的");
        follow(b);
        follow(c);
        AttentionUsersActivity a = start(AttentionUsersActivity.class, withUser(AttentionUsersActivity.class, profile()));
        assertEquals("我的关注", txt(a, R.id.tv_title));
        View list = a.findViewById(R.id.xRecyclerView);
        // shows compares sets, so the order of the rows does not matter.
        waitFor(() -> shows(list, "关注甲", "关注乙"));
    }

    @Test
    public void myFans() {
        // After each signUp the new user is current, so follow(me) comes from each fan; signIn(me)
        // switches back before the screen opens.
        User me = signUp("我的粉丝们");
        signUp("粉丝甲");
        follow(me);
        signUp("粉丝乙");
        follow(me);
        signIn(me);
        FansUsersActivity a = start(FansUsersActivity.class, withUser(FansUsersActivity.class, profile()));
        assertEquals("我的粉丝", txt(a, R.id.tv_title));
        View list = a.findViewById(R.id.xRecyclerView);
        waitFor(() -> shows(list, "粉丝甲", "粉丝乙"));
    }

    @Test // A load-more that fails is asked for again, so no page is skipped
    public void failedLoadMoreIsAskedAgain() {
        // Twelve users follow me and me follows all twelve, which is two more than one page of
        // ten.
        User me = signUp("重试者");
        List<User> users = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            users.add(signUp("重试" + i));
            follow(me);
        }
        signIn(me);
        for (User u : users) {
            follow(u);
        }
        User profile = profile();
        View follows = start(AttentionUsersActivity.class, withUser(AttentionUsersActivity.class, profile))
                .findViewById(R.id.xRecyclerView);
        View fans = start(FansUsersActivity.class, withUser(FansUsersActivity.class, profile)).findViewById(R.id.xRecyclerView);
        for (View list : Arrays.asList(follows, fans)) {
            waitFor(() -> count(list) == 10);
            // Counting toasts beforehand tells the load-more failure toast apart from earlier
            // ones.
            int toasts = ShadowToast.shownToastCount();
            server.down = true;
            try {
                scrollToEnd(list);
                waitFor(() -> ShadowToast.shownToastCount() > toasts);
            } finally {
                // Reset in finally so that a timed-out wait still leaves the server up for the
                // next list and for other tests.
                server.down = false;
            }
            // The same page is asked for again; reaching twelve rows proves the failed page was
            // not skipped.
            scrollToEnd(list);
            waitFor(() -> count(list) == 12);
        }
    }

    @Test
    public void myVisitors() {
        User me = signUp("被访问者");
        signUp("来访者");
        // The test relies on this lookup, made as 来访者, being recorded as a visit to me.
        call((Subscriber<User> s) -> DataAccessUtil.otherUserInfo(me.getUserId() + "", s));
        signIn(me);
        GuestUsersActivity a = start(GuestUsersActivity.class, withUser(GuestUsersActivity.class, profile()));
        assertEquals("访客", txt(a, R.id.tv_title));
        View list = a.findViewById(R.id.xRecyclerView);
        waitFor(() -> shows(list, "来访者"));
    }

    @Test
    public void friendsAreMutualFollowsAndOpenTheirProfile() {
        User me = signUp("找基友");
        User b = signUp("互关基友");
        // b follows me and me follows b; c is followed only one way, so only b is a friend.
        follow(me);
        User c = signUp("单向关注");
        signIn(me);
        follow(b);
        follow(c);
        FriendsActivity a = start(FriendsActivity.class, new Intent());
        assertEquals("基友", txt(a, R.id.tv_title));
        View list = a.findViewById(R.id.xRecyclerView);
        waitFor(() -> shows(list, "互关基友"));
        ((View) list.findViewById(R.id.tv_nick_name).getParent()).performClick();
        Intent next = nextStarted(a);
        assertEquals(UserCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(b.getUserId(), ((User) next.getParcelableExtra("user")).getUserId());
    }

    @Test
    public void searchFriendsByNickname() {
        signUp("搜友甲");
        signUp("搜友乙");
        FriendSearchActivity a = start(FriendSearchActivity.class, new Intent());
        EditText key = (EditText) a.findViewById(R.id.et_search_content);
        assertEquals("搜索基友", key.getHint().toString());
        View list = a.findViewById(R.id.xRecyclerView);
        // Both nicknames contain "搜友", so both match.
        key.setText("搜友");
        click(a, R.id.tv_right_title);
        waitFor(() -> shows(list, "搜友甲", "搜友乙"));
        key.setText("查无此人");
        click(a, R.id.tv_right_title);
        waitFor(() -> count(list) == 0); // an empty result clears the list
    }

    @Test // When the results fill whole pages, the empty page after them keeps the list
    public void emptyLoadMorePageKeepsFriendResults() {
        // Exactly ten matches fill the first page, so the next load-more gets an empty page.
        for (int i = 0; i < 10; i++) {
            signUp("整十友" + i);
        }
        FriendSearchActivity a = start(FriendSearchActivity.class, new Intent());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.xRecyclerView);
        ((EditText) a.findViewById(R.id.et_search_content)).setText("整十友");
        click(a, R.id.tv_right_title);
        waitFor(() -> count(list) == 10);
        scrollToEnd(list);
        waitFor(() -> { // the load-more row closes when the page has come
            // The tall layout keeps every row and the footer bound, so findViewByPosition can
            // return the footer.
            layout(list, 20000);
            View footer = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
            // A footer height of 0 is taken as the load-more row closed.
            return footer != null && footer.getLayoutParams().height == 0;
        });
        // The empty page must leave the ten rows in place rather than clear them.
        assertEquals(10, count(list));
    }

    @Test // Checks: nothing picked, more than eight
    public void elementChecks_atLeastOneAndAtMostEight() {
        signUp("选择规则");
        ModifyMoeActivity m = start(ModifyMoeActivity.class, typed(ModifyMoeActivity.class, 2));
        // The only purpose is to wait for the twelve tags; submitting with none picked must be
        // refused on both screens.
        tags(m);
        click(m, R.id.btn_submit);
        waitForToast("请至少选择一项");
        ModifyElementActivity e = start(ModifyElementActivity.class, typed(ModifyElementActivity.class, 1));
        tags(e);
        click(e, R.id.btn_submit);
        waitForToast("请至少选择一项");

        // a new screen: its submit button is throttled for 3 s of real time
        ModifyElementActivity a = start(ModifyElementActivity.class, typed(ModifyElementActivity.class, 1));
        TagFlowLayout tags = tags(a);
        // Nine clicks: the ninth is refused with the toast, and eight stay selected.
        for (int i = 0; i < 9; i++) {
            tags.getChildAt(i).performClick();
        }
        assertEquals("只能选8个哦", ShadowToast.getTextOfLatestToast());
        assertEquals(8, tags.getSelectedList().size());
        click(a, R.id.btn_submit);
        waitForToast("更新成功");
        assertEquals(8, profile().getSecondaryElementNatures().size());
        // Saving elements must leave moe points empty.
        assertTrue(profile().getMoePoints().isEmpty());
    }

    @Test // Paging: a full page keeps load-more on, a short page ends it
    public void paging_shortPageEndsLoadMore() {
        User me = signUp("翻页者");
        List<User> users = new ArrayList<>();
        // The first twelve of 22 users become mutual follows, giving a full page of ten and a
        // short page of two.
        for (int i = 0; i < 22; i++) {
            users.add(signUp("翻页" + i));
            if (i < 12) {
                follow(me);
            }
        }
        signIn(me);
        for (int i = 0; i < 12; i++) {
            follow(users.get(i));
        }
        User profile = profile();
        View follows = start(AttentionUsersActivity.class, withUser(AttentionUsersActivity.class, profile))
                .findViewById(R.id.xRecyclerView);
        View fans = start(FansUsersActivity.class, withUser(FansUsersActivity.class, profile)).findViewById(R.id.xRecyclerView);
        for (View list : Arrays.asList(follows, fans)) {
            waitFor(() -> count(list) == 10);
            scrollToEnd(list);
            waitFor(() -> count(list) == 12);
        }
        // The other ten become mutual follows too, so the server now has a third page that the
        // lists must not ask for.
        for (int i = 12; i < 22; i++) {
            signIn(users.get(i));
            follow(me);
        }
        signIn(me);
        for (int i = 12; i < 22; i++) {
            follow(users.get(i));
        }
        // a third page would now bring two more rows
        scrollToEnd(follows);
        scrollToEnd(fans);
        // A round trip to the server before counting, which gives any request the scrolls might
        // have sent a chance to answer.
        call((Subscriber<User> s) -> DataAccessUtil.userProfile(s));
        assertEquals(12, count(follows));
        assertEquals(12, count(fans));
    }

    @Test // CropActivity: a centred square is uploaded; an unreadable picture is refused
    public void crop_uploadsCentredSquareAndRefusesUnreadable() throws Exception {
        signUp("裁剪头像");
        ModifyUserInfoActivity info = start(ModifyUserInfoActivity.class, withUser(ModifyUserInfoActivity.class, profile()));
        Intent camera = choosePhoto(info, R.id.tv_camera);
        // For 300x100, picture makes x 100 to 199 blue, so the centred 100x100 square is wholly
        // blue.
        shoot(info, camera, 300, 100); // red | blue | red
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        waitForToast("头像更新成功");
        // The stored avatar is fetched back from the server by its URL.
        BufferedImage stored = ImageIO.read(new URL(profile().getAvatar().getUrl()));
        assertEquals(100, stored.getWidth());
        assertEquals(100, stored.getHeight());
        // Points near both corners and at the centre of the diagonal must all be blue. Red at any
        // of them would show a crop that is off centre or scaled from the whole picture.
        for (int xy : new int[]{3, 50, 96}) {
            Color c = new Color(stored.getRGB(xy, xy));
            assertTrue(c.toString(), c.getBlue() > 200 && c.getRed() < 60);
        }

        Intent pick = choosePhoto(info, R.id.tv_photo);
        File junk = new File(info.getCacheDir(), "junk.png");
        // Text bytes under a .png name, which cannot be decoded as a picture.
        Files.write(junk.toPath(), "不是图片".getBytes("UTF-8"));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        waitForToast("图片读取失败");
    }

    // ---------------------------------------------------------------- helpers

    private static User profile() {
        // Fetched fresh on every call, so it reflects whatever was saved last.
        return call((Subscriber<User> s) -> DataAccessUtil.userProfile(s)).value;
    }

    private static void follow(User user) {
        // The true flag follows; the id is passed as a string.
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionUser(user.getUserId() + "", true, s));
    }

    /** As MineFragment sends it: the profile under "user". */
    private static Intent withUser(Class<?> cls, User user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(bundle);
    }

    private static Intent typed(Class<?> cls, int elementType) {
        // Loads the current profile and adds the element type that picks the screen's variant.
        return withUser(cls, profile()).putExtra("element_type", elementType);
    }

    private static TagFlowLayout tags(Activity a) {
        TagFlowLayout tags = (TagFlowLayout) a.findViewById(R.id.tagLayout);
        // The twelve tags show that the tag list has arrived; the index clicks in the tests assume
        // that count.
        waitFor(() -> tags.getChildCount() == 12);
        return tags;
    }

    private static String txt(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static View mineView(HomeActivity home) {
        // MineFragment is found among HomeActivity's support fragments. Its absence fails the test
        // instead of returning null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no MineFragment");
    }

    private static View page(MyTopicsActivity a, int i) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        return ((PagerFragmentAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.xRecyclerView);
    }

    private static DialogFragment photoDialog(Activity a) {
        // Looked up in the framework fragment manager, because the dialog is an
        // android.app.DialogFragment and is found by its tag.
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("SelectPhotoDialog");
    }

    /** ll_avatar, then an option of the SelectPhotoDialog: returns the picker intent started. */
    private static Intent choosePhoto(ModifyUserInfoActivity a, int option) {
        click(a, R.id.ll_avatar);
        // Waits for the dialog's view too, since the option is looked up in it.
        waitFor(() -> photoDialog(a) != null && photoDialog(a).getView() != null);
        photoDialog(a).getView().findViewById(option).performClick();
        Intent intent = nextStarted(a);
        // Waits for the dismissal, so that the next call finds a new dialog and not this one.
        waitFor(() -> photoDialog(a) == null);
        return intent;
    }

    /** Taps a topic's arrow and one option of the BottomSelectDialog it opens. */
    private static void choose(AppCompatActivity a, View list, String topicId, int option) {
        // Laid out first so the rows exist. Each arrow carries its topic id as a tag under the key
        // R.drawable.arrow_normal.
        layout(list, 2000);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View arrow = ((ViewGroup) list).getChildAt(i).findViewById(R.id.iv_down_arrow);
            if (arrow != null && topicId.equals(arrow.getTag(R.drawable.arrow_normal))) {
                arrow.performClick();
            }
        }
        waitFor(() -> bottomDialog(a) != null);
        View d = bottomDialog(a).getView();
        // All three options must be shown whichever one is chosen.
        assertEquals("取消关注|删除|取消", text(d, R.id.tv_first) + "|" + text(d, R.id.tv_second) + "|" + text(d, R.id.tv_third));
        d.findViewById(option).performClick();
        // Waits for the dismissal so that the next choose sees a new dialog.
        waitFor(() -> bottomDialog(a) == null);
    }

    private static BottomSelectDialog bottomDialog(AppCompatActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSelectDialog) {
                return (BottomSelectDialog) f;
            }
        }
        return null;
    }

    /** Writes the picture where the camera intent asks for it. */
    private static void shoot(Activity a, Intent camera, int w, int h) throws Exception {
        File tmp = picture(new File(a.getCacheDir(), "shot.png"), w, h);
        // Opened through the content resolver, because EXTRA_OUTPUT is a uri.
        try (OutputStream out = a.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(tmp.toPath()));
        }
    }

    /** A PNG: red on the outer thirds, blue in the middle. */
    private static File picture(File file, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLUE);
        // The blue band starts at w/3 and is w-2*(w/3) wide, so the middle gets the remainder: for
        // w=100, x 33 to 66 is blue, 34 pixels wide.
        g.fillRect(w / 3, 0, w - 2 * (w / 3), h);
        ImageIO.write(img, "png", file);
        return file;
    }

    private static void layout(View list, int height) {
        // An exact 480-pixel width and the given height, so the result does not depend on any
        // window size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    /** The texts of one view id in the rows a list shows. */
    private static List<String> rows(View list, int id) {
        layout(list, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View t = ((ViewGroup) list).getChildAt(i).findViewById(id);
            // Rows without the id, such as the list's header and footer, are skipped.
            if (t != null) {
                texts.add(((TextView) t).getText().toString());
            }
        }
        return texts;
    }

    private static boolean shows(View list, String... nicknames) {
        // Compared as sets, so order and duplicates are ignored.
        return new HashSet<>(rows(list, R.id.tv_nick_name)).equals(new HashSet<>(Arrays.asList(nicknames)));
    }

    /** The app's rows: XRecyclerView wraps them between its refresh row and its footer. */
    private static int count(View list) {
        // Two adapter items are not rows, so an empty list counts 0.
        return ((RecyclerView) list).getAdapter().getItemCount() - 2;
    }

    /** Shows the last row and stops, as a fling does. */
    private static void scrollToEnd(View list) {
        RecyclerView rv = (RecyclerView) list;
        // The first layout gives the list a size to scroll in, and the second binds the last row.
        // Reporting idle last is what lets the list act on reaching the end.
        layout(rv, 300);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv, 300);
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }
}
