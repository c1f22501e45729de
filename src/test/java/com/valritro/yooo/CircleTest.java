/*
 * Robolectric tests for visiting other users' profiles and their follow, fan and topic lists, for
 * the circle tab's recommendations and unread dots, for the notice and message screens, for user
 * search, and for the settings screens. Each test creates accounts with the base class's signUp,
 * which also makes that account the current one, then drives real activities and checks results
 * against the test server through DataAccessUtil. The private helpers find list rows by their
 * text, drive XRecyclerView's load-more by forcing layout and scroll, and wrap DataAccessUtil
 * calls so each one returns a single value. Tests depend on which account is current when each
 * call is made, so the order of signUp and signIn lines decides who follows or comments.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valritro.yooo.activity.AttentionUsersActivity;
import com.valritro.yooo.activity.FansUsersActivity;
import com.valritro.yooo.activity.FeedbackActivity;
import com.valritro.yooo.activity.HomeActivity;
import com.valritro.yooo.activity.MessageActivity;
import com.valritro.yooo.activity.ModifyPasswordActivity;
import com.valritro.yooo.activity.NoticeActivity;
import com.valritro.yooo.activity.OthersTopicsActivity;
import com.valritro.yooo.activity.SettingActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.activity.YueActivity;
import com.valritro.yooo.activity.YueSearchActivity;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.bean.VersionInfo;
import com.valritro.yooo.fragment.CircleFragment;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import rx.Subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Other users, the circle tab with its notices, and the settings screens. */
public class CircleTest extends YoooTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** How the app opens a profile or a user list: the user as a Parcelable under "user". */
    private static Intent withUser(Class<?> cls, User user) {
        // The same key is read back with getParcelableExtra in the tests that check which profile
        // a row click opens.
        return new Intent(app(), cls).putExtra("user", user);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The row of the screen's xRecyclerView that shows the text, once the list holds it. */
    private static View row(View root, String text) {
        // Polls until the row is bound, then searches again, so a slow answer from the server
        // doesn't fail the lookup.
        waitFor(() -> findRow(root, text) != null);
        return findRow(root, text);
    }

    private static View findRow(View root, String text) {
        // Lays the list out in a 480 by 4000 pixel box so the RecyclerView creates child views for
        // every row that fits in that height. getChildAt only sees rows that were laid out, so a
        // row beyond that height is never found.
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.xRecyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shows(rv.getChildAt(i), text)) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Depth-first search: matches any TextView whose whole text equals the given string, so a
        // partial match such as "目标66" inside "搜索目标66" does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group and
        // doesn't match ends the search at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean followed(User user) {
        // Asks the server as the current account whether it follows the user. The id is turned
        // into a string by appending "", which is the form DataAccessUtil takes.
        return call((Subscriber<User> s) -> DataAccessUtil.otherUserInfo(user.getUserId() + "", s)).value.isFollowed();
    }

    private static void follow(User user) {
        // The current account becomes the follower, so callers must sign up or sign in as the
        // intended follower first.
        assertTrue(call((Subscriber<Boolean> s) -> DataAccessUtil.attentionUser(user.getUserId() + "", true, s)).value);
    }

    private static int unread(String category) {
        // The tests use two categories: "system", which counts follows, and "user", which counts
        // likes and comments.
        return call((Subscriber<Integer> s) -> DataAccessUtil.noticeNums(category, s)).value;
    }

    private static CircleFragment circle(HomeActivity home) {
        // A one-element array holds the result, because the lambda can't assign a local variable.
        // Requiring getView() to be non-null means the fragment's view has been created, so its
        // rows and dots can be looked up. If several match, the last one wins.
        CircleFragment[] found = new CircleFragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof CircleFragment && f.getView() != null) {
                    found[0] = (CircleFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A new account signed in with "secret1"; returns its phone. */
    private static String register() {
        // Unlike signUp, this goes through the full SMS registration with a known password,
        // "secret1", which the password tests need in order to type the old password.
        String phone = newPhone();
        call((Subscriber<Boolean> s) -> DataAccessUtil.registerSMS(phone, s));
        // The server hands the test the SMS code it sent, so registration completes without a
        // phone.
        User user = call((Subscriber<User> s) -> DataAccessUtil.register(phone, "secret1", server.smsCode(phone), s)).value;
        // Makes the new account the current one for the screens that are started next.
        UserUtil.setUserId(user.getUserId());
        return phone;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // Another user's profile, as a visitor.
    @Test
    public void profileOfAnotherUser() {
        // The account made last, b, stays current, so b is the visitor and a is the profile owner.
        User a = signUp("阿宅57");
        User b = signUp("路人57");
        UserCenterActivity center = start(UserCenterActivity.class, withUser(UserCenterActivity.class, a));
        waitFor(() -> "阿宅57".equals(text(root(center), R.id.tv_nick_name)));
        assertEquals("阿宅57", text(root(center), R.id.tv_title));
        assertEquals("关注", text(root(center), R.id.tv_attention));
        assertEquals("这个人很懒，还没有设置个人签名", text(root(center), R.id.tv_description));
        // The edit control is only for one's own profile, so it stays hidden when visiting.
        assertEquals(View.GONE, center.findViewById(R.id.tv_edit).getVisibility());
        // Opening a's profile as b should have recorded b as a visitor; signing in as a lets us
        // read a's visitor list.
        signIn(a);
        List<User> visitors = call((Subscriber<List<User>> s) -> DataAccessUtil.visitorUsers("20", s)).value;
        assertEquals(b.getUserId(), visitors.get(0).getUserId());
    }

    // A profile answer that comes after the screen is closed is dropped, not drawn
    @Test
    public void profileAnswerAfterCloseIsDropped() {
        User a = signUp("阿宅离开");
        signUp("路人离开");
        // Holding the server's lock keeps it from answering until the activity has been set up and
        // destroyed, so any answer arrives after the screen is gone.
        synchronized (server) { // the server answers only once the screen is gone
            Robolectric.buildActivity(UserCenterActivity.class, withUser(UserCenterActivity.class, a))
                    .setup().pause().stop().destroy();
        }
        int[] n = {0};
        // Counts to 26 polls, giving a late answer time to arrive. Any toast it drew would then
        // show up below.
        waitFor(() -> ++n[0] > 25);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Follow, then unfollow, from the profile.
    @Test
    public void followAndUnfollowFromProfile() {
        User a = signUp("阿宅58");
        signUp("路人58");
        UserCenterActivity center = start(UserCenterActivity.class, withUser(UserCenterActivity.class, a));
        waitFor(() -> "阿宅58".equals(text(root(center), R.id.tv_nick_name)));
        assertEquals("关注", text(root(center), R.id.tv_attention));
        click(center, R.id.tv_attention);
        waitForToast("关注成功");
        waitFor(() -> "取消关注".equals(text(root(center), R.id.tv_attention)));
        // The fan count is redrawn from the server after following, so 1 means the follow reached
        // the server.
        assertEquals("1", text(root(center), R.id.tv_fans_num));
        assertTrue(followed(a));
        click(center, R.id.tv_attention);
        waitForToast("解除关注成功");
        waitFor(() -> "关注".equals(text(root(center), R.id.tv_attention)));
        assertFalse(followed(a));
    }

    // Another user's follows and fans, opened from the profile's counts.
    @Test
    public void followsAndFansOfAnotherUser() {
        // c is followed by a, and b then follows a, so a ends with exactly one follow and one fan.
        User c = signUp("被关注59");
        User a = signUp("阿宅59");
        follow(c);
        User b = signUp("粉丝59");
        follow(a);
        UserCenterActivity center = start(UserCenterActivity.class, withUser(UserCenterActivity.class, a));
        waitFor(() -> "1".equals(text(root(center), R.id.tv_attention_num)));
        click(center, R.id.tv_attention_num);
        // nextStarted returns the Intent the click asked to start, and the test starts that
        // activity itself. The profile screen stays usable for the second click.
        Intent intent = nextStarted(center);
        assertEquals(AttentionUsersActivity.class.getName(), intent.getComponent().getClassName());
        AttentionUsersActivity follows = start(AttentionUsersActivity.class, intent);
        assertEquals("阿宅59的关注", text(root(follows), R.id.tv_title));
        assertNotNull(row(root(follows), "被关注59"));
        click(center, R.id.tv_fans_num);
        intent = nextStarted(center);
        assertEquals(FansUsersActivity.class.getName(), intent.getComponent().getClassName());
        FansUsersActivity fans = start(FansUsersActivity.class, intent);
        assertEquals("阿宅59的粉丝", text(root(fans), R.id.tv_title));
        assertNotNull(row(root(fans), "粉丝59"));
        // Checks the server's first fans page for a, requested with page "1" and size "10",
        // against the account that followed.
        assertEquals(b.getUserId(), call((Subscriber<List<User>> s) ->
                DataAccessUtil.fansUsers("1", "10", a.getUserId() + "", s)).value.get(0).getUserId());
    }

    // Another user's topics, opened from the profile.
    @Test
    public void topicsOfAnotherUser() {
        User a = signUp("阿宅60");
        // publish runs while a is current, so the topic belongs to a.
        publish("阿宅60的第一个话题", "日常", "日常");
        signUp("路人60");
        UserCenterActivity center = start(UserCenterActivity.class, withUser(UserCenterActivity.class, a));
        click(center, R.id.ll_topic);
        Intent intent = nextStarted(center);
        assertEquals(OthersTopicsActivity.class.getName(), intent.getComponent().getClassName());
        OthersTopicsActivity topics = start(OthersTopicsActivity.class, intent);
        assertEquals("阿宅60的话题", text(root(topics), R.id.tv_title));
        assertNotNull(row(root(topics), "阿宅60的第一个话题"));
    }

    // The circle tab recommends users; the yue icon follows, the row opens the profile.
    @Test
    public void circleRecommendsUsers() {
        User a = signUp("推荐61");
        signUp("路人61");
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The recommended users are rows in the fragment's own list, so the search starts from the
        // fragment's view, not the activity's.
        View list = circle(home).getView();
        View row = row(list, "推荐61");
        row.findViewById(R.id.iv_yue).performClick();
        waitForToast("关注成功");
        assertTrue(followed(a));
        row.performClick();
        Intent intent = nextStarted(home);
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The profile opens with the clicked user passed as a Parcelable, the same form withUser
        // builds.
        assertEquals(a.getUserId(), ((User) intent.getParcelableExtra("user")).getUserId());
    }

    // A like and a follow by another user show the dots; opening each notice screen hides its dot.
    @Test
    public void unreadDots() {
        User a = signUp("阿宅62");
        User b = signUp("作者62");
        // b, the author, is current here, so the topic belongs to b.
        Topic topic = publish("作者62的话题", "日常", "日常");
        signIn(a);
        // a likes b's topic and then follows b. The like counts under "user" and the follow under
        // "system", as the notice and message tests below show.
        call((Subscriber<Boolean> s) -> DataAccessUtil.agree(topic.getId(), true, s));
        follow(b);
        signIn(b);
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        View view = circle(home).getView();
        View noticeDot = view.findViewById(R.id.iv_dot_notice);
        View messageDot = view.findViewById(R.id.iv_dot_system_message);
        // Both dots must show before either screen is opened. Otherwise the later GONE checks
        // would pass without anything being read.
        waitFor(() -> noticeDot.getVisibility() == View.VISIBLE && messageDot.getVisibility() == View.VISIBLE);
        view.findViewById(R.id.iv_notice).performClick();
        start(NoticeActivity.class, nextStarted(home));
        // The dots belong to the circle fragment in the home screen, which must notice that the
        // other screen marked its notices read.
        waitFor(() -> noticeDot.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, messageDot.getVisibility());
        view.findViewById(R.id.iv_system_message).performClick();
        start(MessageActivity.class, nextStarted(home));
        waitFor(() -> messageDot.getVisibility() == View.GONE);
        assertEquals(0, unread("system"));
        assertEquals(0, unread("user"));
    }

    // System notices; a follow notice opens the follower's profile.
    @Test
    public void systemNoticeOpensUser() {
        User b = signUp("作者63");
        User a = signUp("粉丝63");
        follow(b);
        signIn(b);
        NoticeActivity notices = start(NoticeActivity.class, new Intent(app(), NoticeActivity.class));
        assertEquals("通知", text(root(notices), R.id.tv_title));
        // "关注了你" is the text of a follow notice row, and it is matched exactly.
        row(root(notices), "关注了你").performClick();
        Intent intent = nextStarted(notices);
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getUserId(), ((User) intent.getParcelableExtra("user")).getUserId());
        // Opening the notice screen marks system notices read on the server.
        assertEquals(0, unread("system"));
    }

    // User messages; a comment message opens the topic.
    @Test
    public void userMessageOpensTopic() {
        User b = signUp("作者64");
        Topic topic = publish("作者64的话题", "日常", "日常");
        signUp("评论64");
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(topic.getId(), "好看", null, s));
        signIn(b);
        MessageActivity messages = start(MessageActivity.class, new Intent(app(), MessageActivity.class));
        assertEquals("消息", text(root(messages), R.id.tv_title));
        row(root(messages), "评论了你的话题").performClick();
        Intent intent = nextStarted(messages);
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        // A topic is passed as a Serializable under "topic", unlike users, which are Parcelable.
        assertEquals(topic.getId(), ((Topic) intent.getSerializableExtra("topic")).getId());
        assertEquals(0, unread("user"));
    }

    // A load-more that fails is asked for again, so no page of messages is skipped.
    @Test
    public void failedMessagesLoadMoreIsAskedAgain() {
        User b = signUp("作者重试");
        Topic topic = publish("作者重试的话题", "日常", "日常");
        signUp("评论重试");
        // Twelve comments fill one page of ten plus two left for the second page, so a skipped
        // page would leave the count at 10.
        for (int i = 0; i < 12; i++) {
            String comment = "评论" + i;
            call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(topic.getId(), comment, null, s));
        }
        signIn(b);
        MessageActivity messages = start(MessageActivity.class, new Intent(app(), MessageActivity.class));
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.xRecyclerView);
        // The first page holds ten rows; count already leaves out XRecyclerView's two extra rows.
        waitFor(() -> count(list) == 10);
        loadMoreAfterAFailure(list);
        waitFor(() -> count(list) == 12);
    }

    // 约么 lists recommended users; the yue icon follows, the row opens the profile.
    @Test
    public void yueFollowsAndOpensProfile() {
        User a = signUp("约么65");
        signUp("路人65");
        YueActivity yue = start(YueActivity.class, new Intent(app(), YueActivity.class));
        assertEquals("约么", text(root(yue), R.id.tv_title));
        // The yue icon and the row itself are separate click targets in the same row view.
        View row = row(root(yue), "约么65");
        row.findViewById(R.id.iv_yue).performClick();
        waitForToast("关注成功");
        assertTrue(followed(a));
        row.performClick();
        assertEquals(a.getUserId(), ((User) nextStarted(yue).getParcelableExtra("user")).getUserId());
        click(yue, R.id.tv_search);
        assertEquals(YueSearchActivity.class.getName(), nextStarted(yue).getComponent().getClassName());
    }

    // Search users by nickname; the yue icon follows and then opens the profile.
    @Test
    public void yueSearchFollowsAndOpensProfile() {
        User a = signUp("搜索目标66");
        signUp("路人66");
        YueSearchActivity search = start(YueSearchActivity.class, new Intent(app(), YueSearchActivity.class));
        // Searches for part of the nickname, so the match is not an exact name.
        type(search, R.id.et_search_content, "目标66");
        click(search, R.id.tv_right_title);
        // In search results, one click on the icon both follows and opens the profile; no row
        // click follows it.
        row(root(search), "搜索目标66").findViewById(R.id.iv_yue).performClick();
        waitForToast("关注成功");
        Intent intent = nextStarted(search);
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getUserId(), ((User) intent.getParcelableExtra("user")).getUserId());
        assertTrue(followed(a));
    }

    // A load-more that fails is asked for again, so no page of results is skipped.
    @Test
    public void failedSearchLoadMoreIsAskedAgain() {
        for (int i = 0; i < 12; i++) {
            // Twelve users share the prefix, so the results fill one page of ten and leave two for
            // the next page.
            signUp("重搜" + i);
        }
        YueSearchActivity search = start(YueSearchActivity.class, new Intent(app(), YueSearchActivity.class));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.xRecyclerView);
        type(search, R.id.et_search_content, "重搜");
        click(search, R.id.tv_right_title);
        waitFor(() -> count(list) == 10);
        loadMoreAfterAFailure(list);
        waitFor(() -> count(list) == 12);
    }

    /** Scrolls to the end while the server is down, waits for the error's toast, then scrolls to the end again. */
    private static void loadMoreAfterAFailure(RecyclerView list) {
        // Counts the toasts shown so far, so the wait below only ends on a new one.
        int toasts = ShadowToast.shownToastCount();
        // The finally block brings the server back up even if the wait fails, so later steps and
        // tests aren't left with a down server.
        server.down = true;
        try {
            scrollToEnd(list);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            server.down = false;
        }
        scrollToEnd(list);
    }

    /** Shows the last row and stops, as a fling does. */
    private static void scrollToEnd(RecyclerView list) {
        // scrollToPosition only takes effect at the next layout, so the second measure and layout
        // pass puts the last row on screen in a 300 pixel high box.
        for (int i = 0; i < 2; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 300);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        // Reporting the scroll as idle with the last row visible is what makes the list ask for
        // the next page.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The app's rows, without the refresh row and the footer that XRecyclerView adds. */
    private static int count(RecyclerView list) {
        // With no adapter yet, the count is 0. For example, 12 app rows give an adapter count of
        // 14, and this returns 12.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 2;
    }

    // The settings screen shows the cache size and clears it.
    @Test
    public void clearCache() throws Exception {
        signUp("缓存67");
        // The file goes in the app's cache directory, which the settings screen measures and
        // clears.
        File cached = new File(app().getCacheDir(), "image.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3072]);
        }
        SettingActivity setting = start(SettingActivity.class, new Intent(app(), SettingActivity.class));
        // 3072 bytes divided by 1024 gives 3.0, shown as "3.0KB". The screen reads the size when
        // it starts, so the file must be written before this.
        assertEquals("缓存(3.0KB)", text(root(setting), R.id.tv_cache_num));
        click(setting, R.id.ll_clean_cache);
        // After clearing, the label is shown as "0k", which is a different format from the size
        // label.
        assertEquals("缓存(0k)", text(root(setting), R.id.tv_cache_num));
        assertFalse(cached.exists());
    }

    // Feedback is added to the default conversation and sent; the screen closes.
    @Test
    public void sendFeedback() {
        signUp("反馈68");
        SettingActivity setting = start(SettingActivity.class, new Intent(app(), SettingActivity.class));
        click(setting, R.id.ll_feedback);
        FeedbackActivity feedback = start(FeedbackActivity.class, nextStarted(setting));
        type(feedback, R.id.et_content, "希望加上夜间模式");
        click(feedback, R.id.btn_submit);
        waitForToast("发送成功");
        assertTrue(feedback.isFinishing());
        // The sent feedback is kept as text in a SharedPreferences entry. The test checks that it
        // contains the message and a "sent" marker, not its exact layout.
        String kept = app().getSharedPreferences("umeng_fb", Context.MODE_PRIVATE).getString("default_conversation", "");
        // The assertion message is the stored text itself, so a failure shows what was kept.
        assertTrue(kept, kept.contains("希望加上夜间模式") && kept.contains("\"sent\""));
    }

    // Change the password from the settings; the new one then signs in.
    @Test
    public void changePassword() {
        String phone = register();
        SettingActivity setting = start(SettingActivity.class, new Intent(app(), SettingActivity.class));
        click(setting, R.id.ll_change_password);
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, nextStarted(setting));
        type(modify, R.id.et_old_password, "secret1");
        type(modify, R.id.et_new_password, "secret2");
        type(modify, R.id.et_confirm_password, "secret2");
        click(modify, R.id.btn_submit);
        waitForToast("修改成功");
        assertTrue(modify.isFinishing());
        // Logging in with the new password succeeds only if the change reached the server.
        Reply<User> login = call((Subscriber<User> s) -> DataAccessUtil.login(phone, "secret2", s));
        assertNull(login.error);
        assertNotNull(login.value);
    }

    // Nothing calls DataAccessUtil.version; it still reads the server's version info.
    @Test
    public void version() {
        // Only checks that the call returns a value and no error. The content of VersionInfo is
        // not checked.
        Reply<VersionInfo> version = call((Subscriber<VersionInfo> s) -> DataAccessUtil.version(s));
        assertNull(version.error);
        assertNotNull(version.value);
    }

    // The local checks in order, then a wrong old password shows the server's message.
    @Test
    public void passwordChecksAndWrongOldPassword() {
        String phone = register();
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, new Intent(app(), ModifyPasswordActivity.class));
        // Spaces alone count as an empty old password, so the input is trimmed before the check.
        type(modify, R.id.et_old_password, "   ");
        type(modify, R.id.et_new_password, "secret2");
        click(modify, R.id.btn_submit);
        waitForToast("原密码不能为空");
        type(modify, R.id.et_old_password, "secret1");
        // Each step fixes the previous field and breaks the next one, so each toast shows that the
        // checks run in this order: old password, new password, then confirmation.
        type(modify, R.id.et_new_password, "");
        click(modify, R.id.btn_submit);
        waitForToast("新密码不能为空");
        type(modify, R.id.et_new_password, "secret2");
        type(modify, R.id.et_confirm_password, "secret3");
        click(modify, R.id.btn_submit);
        waitForToast("新密码与确认密码不一致");
        // Every local check now passes, so the request reaches the server, which rejects the old
        // password and sends the message shown in the toast.
        type(modify, R.id.et_old_password, "wrong99");
        type(modify, R.id.et_confirm_password, "secret2");
        click(modify, R.id.btn_submit);
        waitForToast("原密码错误");
        // The screen stays open after a rejection, and below, the original password still logs in.
        assertFalse(modify.isFinishing());
        assertNull(call((Subscriber<User> s) -> DataAccessUtil.login(phone, "secret1", s)).error);
    }

    // Only actions by others count as notices, not one's own likes, comments or forwards.
    @Test
    public void noticeCountsComeFromOthers() {
        User b = signUp("作者N");
        Topic topic = publish("作者N的话题", "日常", "日常");
        // The author's own like, comment and forward must not add to their own "user" count.
        call((Subscriber<Boolean> s) -> DataAccessUtil.agree(topic.getId(), true, s));
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(topic.getId(), "自评", null, s));
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(topic.getId(), "自转", s));
        assertEquals(0, unread("user"));
        signUp("路人N");
        // One like from another account is the only action that counts, and a like adds nothing to
        // the "system" count.
        call((Subscriber<Boolean> s) -> DataAccessUtil.agree(topic.getId(), true, s));
        signIn(b);
        assertEquals(1, unread("user"));
        assertEquals(0, unread("system"));
    }
}
