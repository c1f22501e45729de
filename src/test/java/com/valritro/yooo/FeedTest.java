/*
 * Drives the app's topic lists under Robolectric against a shared test server: the home feeds
 * (newest, friends, followed, circle), the category, search, my-topics and others' lists, and the
 * card actions. Each test signs up a user, publishes through DataAccessUtil, opens a screen, then
 * reads the rendered RecyclerView cards, whose tags carry their Topic, and compares them with what
 * the server returns. The private helpers at the end lay a list out at a fixed size and treat
 * position 0 as the refresh row and the last position as the load-more footer. They wait for both
 * rows to close and drive scrolls and pull-downs as a user would. Tests that take the server down
 * or clear cookies restore that state before the next list runs.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.valritro.yooo.activity.ForwardActivity;
import com.valritro.yooo.activity.HeatSearchActivity;
import com.valritro.yooo.activity.HomeActivity;
import com.valritro.yooo.activity.MyTopicsActivity;
import com.valritro.yooo.activity.OthersTopicsActivity;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.ReportTopicActivity;
import com.valritro.yooo.activity.TopicCategoryActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.activity.UserCenterActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.NetworkImageHolderView;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.bean.responseBean.Banner;
import com.valritro.yooo.dialog.BottomSelectDialog;
import com.valritro.yooo.fragment.AttentionFragment;
import com.valritro.yooo.fragment.BaseFragment;
import com.valritro.yooo.fragment.CircleFragment;
import com.valritro.yooo.fragment.FriendsTopicFragment;
import com.valritro.yooo.fragment.MyTopicFragment;
import com.valritro.yooo.fragment.NewestTopicFragment;
import com.valritro.yooo.photoView.PhotoViewActivity;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.CookieUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscriber;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feeds and their cards, paging, banners and empty replies. */
public class FeedTest extends YoooTest {

    // ---------------------------------------------------------------- jobs

    @Test
    public void newestFeedShowsTheServersFirstPage() {
        // The returned user's nickname is checked against the card's nickname field below.
        User me = signUp("最新者");
        Topic t = publish("j14 最新的话题", "cos", "标签");
        // feed waits until the fragment has a view; row then waits until the card itself is bound.
        RecyclerView rv = feed(home(), NewestTopicFragment.class);
        View row = row(rv, t.getId());
        assertEquals("j14 最新的话题", text(row, R.id.tv_content));
        assertEquals(me.getNickname(), text(row, R.id.tv_nick_name));
        assertEquals("cos", text(row, R.id.tv_category));
        // The topic's single tag is shown with a leading "#": "标签" becomes "#标签".
        assertEquals("#标签", text(row, R.id.tv_tags));
        // The whole card order must match the server's first page (page "1", size "10"), not only
        // the topic just published.
        assertEquals(ids(call((Subscriber<List<Topic>> s) -> DataAccessUtil.newestTopics("1", "10", null, s)).value),
                ids(rv));
    }

    @Test
    public void categoryIconOpensThatCategory() {
        signUp("分类者");
        Topic game = publish("j15 游戏话题", "游戏");
        Topic cos = publish("j15 cos话题", "cos");
        HomeActivity home = home();
        RecyclerView newest = feed(home, NewestTopicFragment.class);
        // RecyclerView creates child views only during layout, so the header holding the category
        // icons must be laid out before findViewById can reach iv_game.
        layout(newest, 4000);
        newest.findViewById(R.id.iv_game).performClick();
        // The click only records the started intent; start() then launches the category screen
        // with that same intent.
        Intent intent = nextStarted(home);
        assertEquals(TopicCategoryActivity.class.getName(), intent.getComponent().getClassName());
        TopicCategoryActivity screen = start(TopicCategoryActivity.class, intent);
        assertEquals("游戏", text(screen.getWindow().getDecorView(), R.id.tv_title));
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.xRecyclerView);
        // Used only to wait until the game topic's card appears.
        row(rv, game.getId());
        assertFalse(ids(rv).contains(cos.getId()));
        // Every card must be in the category, including any topics left on the server by other
        // tests.
        for (Topic shown : topics(rv)) {
            assertEquals("游戏", shown.getCategory());
        }
    }

    /** When a category fills whole pages, the empty page after them keeps the topics shown. */
    @Test
    public void emptyLoadMorePageKeepsTheCategory() {
        signUp("整十分类");
        List<String> mine = new ArrayList<>();
        // Inserting at index 0 keeps mine newest first, like the list: after ten publishes it is
        // [id10, ..., id1].
        for (int i = 1; i <= 10; i++) {
            mine.add(0, publish("整十 " + i, "整十类").getId());
        }
        // The category name belongs only to this test, so the ten topics fill exactly one page of
        // ten.
        TopicCategoryActivity screen = start(TopicCategoryActivity.class, new Intent().putExtra("category", "整十类"));
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.xRecyclerView);
        assertEquals(mine, settle(rv));
        // A full first page makes the list ask for page 2, so the footer opens.
        assertTrue(scrollToEnd(rv));
        // Page 2 comes back empty; the ten cards must remain and keep their order.
        assertEquals(mine, settle(rv));
    }

    @Test
    public void searchShowsTheMatchingTopics() {
        signUp("搜索者");
        // Only this topic contains the keyword, so it must be the search's only result.
        Topic hit = publish("j16 含有暗号kwj16的话题", "日常");
        publish("j16 别的话题", "日常");
        HomeActivity home = home();
        RecyclerView newest = feed(home, NewestTopicFragment.class);
        layout(newest, 4000);
        newest.findViewById(R.id.tv_search).performClick();
        // The search screen is launched with the intent that tapping tv_search recorded on the
        // home screen.
        HeatSearchActivity screen = start(HeatSearchActivity.class, nextStarted(home));
        ((EditText) screen.findViewById(R.id.et_search_content)).setText("kwj16");
        // tv_right_title serves as the search button.
        click(screen, R.id.tv_right_title);
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.xRecyclerView);
        row(rv, hit.getId());
        assertEquals(Arrays.asList(hit.getId()), ids(rv));
    }

    /** The screen opens with an empty search field, which sends no search; the refresh row
     *  still closes. */
    @Test
    public void emptySearchClosesTheRefreshRow() {
        signUp("空搜索");
        // The null intent opens the screen with an empty search field.
        HeatSearchActivity screen = start(HeatSearchActivity.class, null);
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.xRecyclerView);
        // settle returns only once the refresh row and the footer are both closed, so this checks
        // that the row closes and no cards appear.
        assertEquals(new ArrayList<String>(), settle(rv));
    }

    @Test
    public void friendsFeedShowsMineAndFollowedAuthors() {
        User a = signUp("好友甲");
        // A's topic is published as original, so its card shows the original mark.
        Topic ta = publishWith("j17 甲的原创", true);
        // C is followed by nobody, so C's topic must stay out of B's friends feed.
        signUp("路人丙");
        Topic tc = publish("j17 丙的话题", "日常");
        signUp("好友乙");
        // B follows A by A's user id, passed as a string.
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionUser(a.getUserId() + "", true, s));
        Topic tb = publish("j17 乙的话题", "日常");
        RecyclerView rv = feed(home(), FriendsTopicFragment.class);
        row(rv, ta.getId());
        // B's feed holds B's own topic and A's, newest first.
        assertEquals(Arrays.asList(tb.getId(), ta.getId()), ids(rv));
        assertFalse(ids(rv).contains(tc.getId()));
        assertEquals(View.VISIBLE, row(rv, ta.getId()).findViewById(R.id.tv_is_original).getVisibility());
        // B's card hides the mark with INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, row(rv, tb.getId()).findViewById(R.id.tv_is_original).getVisibility());
    }

    /** A failed load-more is asked for again by the next one, and an empty last page keeps the rows
     *  (friends, newest and my topics; the newest feed holds a multiple of ten). */
    @Test
    public void failedLoadMoreIsAskedForAgain() {
        signUp("重试者");
        int mine = 0;
        // At least 12 own topics give friends and my-topics a second page. Publishing continues
        // until the whole newest feed is a multiple of ten, so its last page is full and the page
        // after it is empty. Example: if 12 publishes bring the total to 37, three more make 15
        // own and 40 in all. newest() queries the server again on every pass.
        while (mine < 12 || newest() % 10 != 0) {
            publish("重试 " + mine++, "日常");
        }
        HomeActivity home = home();
        MyTopicsActivity my = start(MyTopicsActivity.class, null);
        // All three lists stay open at once; the home screen and the my-topics screen are both
        // started.
        RecyclerView[] lists = {feed(home, FriendsTopicFragment.class), feed(home, NewestTopicFragment.class),
                myTopics(my, MyTopicsActivity.TOPIC_TYPE_MY_PUBLISH)};
        // The new user follows nobody, so friends and my-topics hold only the user's own topics,
        // while newest holds every topic.
        int[] all = {mine, newest(), mine};
        // Only the newest list carries a header row, the one holding the category icons and search
        // field.
        int[] headers = {0, 1, 0};
        for (int i = 0; i < lists.length; i++) {
            RecyclerView rv = lists[i];
            assertEquals(10, settle(rv).size());
            // With the server down, the load-more request for page 2 fails; finally restores it so
            // a failed assertion cannot leave it down for later tests.
            server.down = true;
            try {
                assertTrue(scrollToEnd(rv));
                settle(rv);
            } finally {
                server.down = false;
            }
            // Keep loading until the footer no longer opens. The failed page must be asked for
            // again, or its topics would be missing from the count below.
            while (scrollToEnd(rv)) {
                settle(rv);
            }
            // refresh row, header rows, topics, footer row
            assertEquals(all[i], rv.getAdapter().getItemCount() - 2 - headers[i]);
        }
    }

    /** A load-more the server refuses (its session gone) is asked for once more after a
     *  new sign-in, and its page is not shown twice. */
    @Test
    public void refusedLoadMoreIsAskedForOnce() {
        User me = signUp("被拒者");
        // Each of the 12 topics is also followed, so the followed feed pages the same 12.
        for (int i = 0; i < 12; i++) {
            Topic t = publish("被拒 " + i, "日常");
            call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(t.getId(), s));
        }
        HomeActivity home = home();
        RecyclerView[] lists = {feed(home, FriendsTopicFragment.class), feed(home, AttentionFragment.class)};
        for (RecyclerView rv : lists) {
            assertEquals(10, settle(rv).size());
            // Clearing the cookies drops the session, so the server refuses the next load-more.
            CookieUtil.clearAllCookies();
            assertTrue(scrollToEnd(rv));
            // The refusal must surface as the "请先登录" toast before the test signs in again.
            waitForToast("请先登录");
            settle(rv);
            signIn(me);
            while (scrollToEnd(rv)) {
                settle(rv);
            }
            // Exactly 12: the refused page 2 is fetched once more and appended once; shown twice
            // it would make 14.
            assertEquals(12, ids(rv).size());
            // Clears the recorded toasts so the second list's wait cannot match the first list's
            // toast.
            ShadowToast.reset();
        }
    }

    /** A tab whose view is made again, as a pager detaching and attaching it, shows its rows again. */
    @Test
    public void tabsMadeAgainShowTheirRows() {
        signUp("被推荐者");
        signUp("重建者");
        Topic t = publish("重建的话题", "日常");
        // The user follows their own topic, so the followed tab has a card too.
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(t.getId(), s));
        HomeActivity home = home();
        // Both tabs must have shown the topic before their views are rebuilt.
        row(feed(home, FriendsTopicFragment.class), t.getId());
        row(feed(home, AttentionFragment.class), t.getId());
        FragmentManager fm = home.getSupportFragmentManager();
        // Iterates over a copy because the transactions run inside the loop and can change the
        // manager's fragment list.
        for (Fragment f : new ArrayList<>(fm.getFragments())) {
            if (f instanceof BaseFragment) {
                // commitNow runs each transaction at once: detach destroys the fragment's view and
                // attach creates a fresh one.
                fm.beginTransaction().detach(f).commitNow();
                fm.beginTransaction().attach(f).commitNow();
            }
        }
        row(feed(home, FriendsTopicFragment.class), t.getId());
        row(feed(home, AttentionFragment.class), t.getId());
        // The newest tab was rebuilt too and must show the topic in its new view.
        row(feed(home, NewestTopicFragment.class), t.getId());
        RecyclerView circle = feed(home, CircleFragment.class);
        // The circle tab has no topic from this test, so more than two items means at least one
        // row besides the refresh row and footer.
        waitFor(() -> circle.getAdapter().getItemCount() > 2);
    }

    @Test
    public void followedFeedShowsFollowedTopics() {
        signUp("被关注者");
        Topic t = publish("j18 被关注的话题", "日常");
        signUp("关注者");
        // A second user follows the first user's topic, so it is the only topic in the follower's
        // followed feed.
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(t.getId(), s));
        RecyclerView rv = feed(home(), AttentionFragment.class);
        View row = row(rv, t.getId());
        assertEquals(Arrays.asList(t.getId()), ids(rv));
        assertEquals("j18 被关注的话题", text(row, R.id.tv_content));
        // On followed cards a count of zero shows as "0"; newest cards show a label at zero
        // instead (see the like test).
        assertEquals("0", text(row, R.id.tv_agree));
        assertEquals("0", text(row, R.id.tv_comment));
    }

    /** A followed topic without images, shown in the row of one with a picture, shows no picture;
     *  a banner page bound again, as a cycling carousel rebinds its pages, loads without a crash. */
    @Test
    public void attentionRowDropsTheOldPictureAndBannerRebinds() {
        signUp("有图无图");
        // The picture is served by the test server, so it can load under the test.
        Topic pictured = publishWith("有图", false, server.url() + "files/banner/1.png");
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(pictured.getId(), s));
        HomeActivity home = home();
        RecyclerView rv = feed(home, AttentionFragment.class);
        ImageView iv = (ImageView) row(rv, pictured.getId()).findViewById(R.id.iv_image);
        // Waits until the picture has loaded into the card's ImageView.
        waitFor(() -> iv.getDrawable() != null);
        Topic plain = publish("无图", "日常");
        call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(plain.getId(), s));
        // The refresh puts the new picture-less topic first, in the card that showed the picture.
        pullDown(rv);
        assertEquals(Arrays.asList(plain.getId(), pictured.getId()), settle(rv));
        // The reused card must not keep the old drawable.
        assertNull(((ImageView) row(rv, plain.getId()).findViewById(R.id.iv_image)).getDrawable());

        Banner banner = call((Subscriber<List<Banner>> s) -> DataAccessUtil.banner(s)).value.get(0);
        // Builds a banner page outside any carousel and binds it to the first server banner.
        NetworkImageHolderView page = new NetworkImageHolderView();
        View view = page.createView(home);
        page.UpdateUI(home, 0, banner);
        // The second bind on the same view must succeed and leave the banner as the view's tag.
        page.UpdateUI(home, 0, banner);
        assertEquals(banner, view.getTag());
    }

    @Test
    public void likeAndUnlikeFromACard() {
        signUp("点赞者");
        Topic t = publish("j19 点个赞", "cos");
        TextView agree = (TextView) row(feed(home(), NewestTopicFragment.class), t.getId()).findViewById(R.id.tv_agree);
        // With no likes the card shows the label "赞" rather than a count.
        assertEquals("赞", agree.getText().toString());
        agree.performClick();
        // The like request runs asynchronously, so the test waits for the count to change.
        waitFor(() -> "1".equals(agree.getText().toString()));
        assertTrue(agree.isSelected());
        // The server must record the like and its count as well.
        assertTrue(topic(t.getId()).isAgreed());
        assertEquals(1, topic(t.getId()).getAgrees());
        agree.performClick();
        // After an unlike the card shows "0", not the label it showed before any like.
        waitFor(() -> "0".equals(agree.getText().toString()));
        assertFalse(agree.isSelected());
        assertEquals(0, topic(t.getId()).getAgrees());
    }

    @Test
    public void commentFromAFriendsCardAtZero() {
        signUp("评论者");
        Topic t = publish("j20 来评论", "日常");
        HomeActivity home = home();
        TextView comment = (TextView) row(feed(home, FriendsTopicFragment.class), t.getId()).findViewById(R.id.tv_comment);
        // With no comments the card shows the label "评论".
        assertEquals("评论", comment.getText().toString());
        comment.performClick();
        Intent intent = nextStarted(home);
        // The comment screen receives the topic id under "topic_id".
        assertEquals(t.getId(), intent.getStringExtra("topic_id"));
        PublishCommentActivity screen = start(PublishCommentActivity.class, intent);
        ((EditText) screen.findViewById(R.id.et_comment)).setText("第一条评论");
        click(screen, R.id.tv_right_title);
        // Posting the comment finishes the comment screen.
        waitFor(screen::isFinishing);
        // Delivers RESULT_OK to the home screen for the recorded request, as the finished screen
        // would; the checks right after show the card updates without waiting for the server.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("1", comment.getText().toString());
        assertTrue(comment.isSelected());
        assertEquals(1, topic(t.getId()).getComments());
    }

    @Test
    public void forwardFromMyTopicsAndForwardedCardOpensDetail() {
        signUp("转发者");
        Topic t = publish("j21 我的话题", "日常");
        MyTopicsActivity mine = start(MyTopicsActivity.class, null);
        // Tapping the forward icon on a card in the published tab of my topics.
        row(myTopics(mine, MyTopicsActivity.TOPIC_TYPE_MY_PUBLISH), t.getId()).findViewById(R.id.tv_forward).performClick();
        Intent intent = nextStarted(mine);
        // The forward screen receives the whole topic, serialized under "topic".
        assertEquals(t.getId(), ((Topic) intent.getSerializableExtra("topic")).getId());
        ForwardActivity screen = start(ForwardActivity.class, intent);
        assertEquals("j21 我的话题", text(screen.getWindow().getDecorView(), R.id.tv_content));
        ((EditText) screen.findViewById(R.id.et_content)).setText("转给大家");
        click(screen, R.id.tv_right_title);
        // The toast confirms the forward went through; the screen then finishes.
        waitForToast("转发成功");
        assertTrue(screen.isFinishing());
        // Reads the topic's forwards back from the server, first page of ten.
        List<Topic> forwards = call((Subscriber<List<Topic>> s) -> DataAccessUtil.forwards(t.getId(), "1", "10", s)).value;
        assertEquals(1, forwards.size());
        assertEquals("转给大家", forwards.get(0).getForwardMessage());
        // once forwarded, the card's forward icon opens the detail instead
        HomeActivity home = home();
        row(feed(home, NewestTopicFragment.class), t.getId()).findViewById(R.id.tv_forward).performClick();
        Intent next = nextStarted(home);
        assertEquals(TopicDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen also receives the topic serialized under "topic".
        assertEquals(t.getId(), ((Topic) next.getSerializableExtra("topic")).getId());
    }

    @Test
    public void followAndReportFromTheCardArrow() {
        signUp("话题作者");
        Topic t = publish("j22 可关注", "日常");
        signUp("追随者");
        HomeActivity home = home();
        View row = row(feed(home, NewestTopicFragment.class), t.getId());
        // The arrow opens a BottomSelectDialog; popup() returns its content view.
        row.findViewById(R.id.iv_down_arrow).performClick();
        View popup = popup(home);
        assertEquals("关注", text(popup, R.id.tv_first));
        popup.findViewById(R.id.tv_first).performClick();
        waitForToast("关注成功");
        // The new user follows nothing else, so the first favourite must be this topic.
        assertEquals(t.getId(),
                call((Subscriber<List<Topic>> s) -> DataAccessUtil.topicFavourites("1", "10", s)).value.get(0).getId());
        row.findViewById(R.id.iv_down_arrow).performClick();
        // popup() skips dialogs being removed, so it returns the newly opened popup, not the one
        // just dismissed.
        popup = popup(home);
        assertEquals("举报", text(popup, R.id.tv_second));
        popup.findViewById(R.id.tv_second).performClick();
        Intent intent = nextStarted(home);
        assertEquals(ReportTopicActivity.class.getName(), intent.getComponent().getClassName());
        // The report screen receives only the topic id, under "topic_id".
        assertEquals(t.getId(), intent.getStringExtra("topic_id"));
    }

    @Test
    public void tapCardOpensDetail() {
        signUp("看详情");
        Topic t = publish("j23 详情", "日常");
        HomeActivity home = home();
        // A tap on the card body, not on one of its icons.
        row(feed(home, NewestTopicFragment.class), t.getId()).performClick();
        Intent intent = nextStarted(home);
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen receives the whole topic, content included, not just its id.
        Topic sent = (Topic) intent.getSerializableExtra("topic");
        assertEquals(t.getId(), sent.getId());
        assertEquals("j23 详情", sent.getContent());
    }

    /** A topic deleted on the detail page that a list opened leaves that list. */
    @Test
    public void topicDeletedOnItsDetailPageLeavesTheList() {
        User me = signUp("详情删除者");
        // The keyword and category belong only to this test, so each of the four lists holds just
        // this topic.
        Topic t = publish("详情删除 kwdel", "删除类");
        MyTopicsActivity my = start(MyTopicsActivity.class, null);
        // The others' topics screen is opened for the current user, whose only topic is this one.
        OthersTopicsActivity others = start(OthersTopicsActivity.class, new Intent().putExtra("user", me));
        TopicCategoryActivity category = start(TopicCategoryActivity.class, new Intent().putExtra("category", "删除类"));
        HeatSearchActivity search = start(HeatSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.et_search_content)).setText("kwdel");
        click(search, R.id.tv_right_title);
        // screens and lists pair up by index.
        Activity[] screens = {my, others, category, search};
        RecyclerView[] lists = {myTopics(my, MyTopicsActivity.TOPIC_TYPE_MY_PUBLISH),
                (RecyclerView) others.findViewById(R.id.xRecyclerView),
                (RecyclerView) category.findViewById(R.id.xRecyclerView),
                (RecyclerView) search.findViewById(R.id.xRecyclerView)};
        for (RecyclerView rv : lists) {
            // Every list must show the topic before it is deleted.
            row(rv, t.getId());
        }
        // The topic is deleted on the server directly; each list learns of it only through the
        // result below.
        assertTrue(call((Subscriber<Boolean> s) -> DataAccessUtil.deleteTopic(t.getId(), s)).value);
        for (int i = 0; i < screens.length; i++) {
            RecyclerView rv = lists[i];
            row(rv, t.getId()).performClick();
            // Delivers RESULT_OK for the detail request each list made, as the detail page does
            // after a delete; the list must then drop the topic.
            shadowOf(screens[i]).receiveResult(nextStarted(screens[i]), Activity.RESULT_OK, null);
            waitFor(() -> ids(rv).isEmpty());
        }
    }

    @Test
    public void tapAvatarOpensAuthorsProfile() {
        User author = signUp("头像作者");
        Topic t = publish("j24 看作者", "日常");
        signUp("访客");
        HomeActivity home = home();
        row(feed(home, NewestTopicFragment.class), t.getId()).findViewById(R.id.iv_avatar).performClick();
        Intent intent = nextStarted(home);
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The profile screen receives the author as a Parcelable under "user".
        assertEquals(author.getUserId(), ((User) intent.getParcelableExtra("user")).getUserId());
        UserCenterActivity screen = start(UserCenterActivity.class, intent);
        // The profile loads the author's nickname asynchronously.
        waitFor(() -> "头像作者".equals(text(screen.getWindow().getDecorView(), R.id.tv_nick_name)));
    }

    @Test
    public void tapForwardBlockOpensTheOriginal() {
        signUp("原作者");
        Topic t = publish("j25 原话题", "日常");
        signUp("转发人");
        // The forward creates a new topic owned by the forwarding user.
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(t.getId(), "看这个", s));
        // The forwarding user's first page of size one holds just their newest topic, the forward.
        Topic forward = call((Subscriber<List<Topic>> s) -> DataAccessUtil.myTopics("1", "1", s)).value.get(0);
        HomeActivity home = home();
        View row = row(feed(home, NewestTopicFragment.class), forward.getId());
        assertEquals("看这个", text(row, R.id.tv_forward_message));
        // The forward block shows the original author's nickname, a colon, then the original
        // content.
        assertEquals("原作者:j25 原话题", text(row, R.id.tv_content));
        // Tapping the forward block opens the original topic, not the forward.
        row.findViewById(R.id.ll_forward).performClick();
        Intent intent = nextStarted(home);
        assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(t.getId(), ((Topic) intent.getSerializableExtra("topic")).getId());
    }

    /** After a refresh, the forward block of an ordinary card opens nothing, even in a row that
     *  showed a forward card. */
    @Test
    public void ordinaryCardForwardBlockOpensNothingAfterRefresh() {
        signUp("原作者乙");
        Topic t = publish("原话题乙", "日常");
        signUp("转发人乙");
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(t.getId(), "看", s));
        Topic forward = call((Subscriber<List<Topic>> s) -> DataAccessUtil.myTopics("1", "1", s)).value.get(0);
        HomeActivity home = home();
        RecyclerView rv = feed(home, NewestTopicFragment.class);
        // Waits for the forward card so a card view has been bound to it before the refresh.
        row(rv, forward.getId());
        publish("新话题甲", "日常");
        // Two newer topics shift every topic down, so after the refresh ordinary topics are bound
        // into cards that may have shown the forward.
        publish("新话题乙", "日常");
        pullDown(rv);
        settle(rv);
        for (Topic shown : topics(rv)) {
            if (!shown.isForward()) {
                row(rv, shown.getId()).findViewById(R.id.ll_forward).performClick();
                // A null recorded intent means the tap started nothing; a listener left over from
                // the forward card would have started a screen.
                assertNull(nextStarted(home));
            }
        }
    }

    @Test
    public void tapImageOpensFullScreenViewer() {
        signUp("看图者");
        String first = server.url() + "files/banner/1.png";
        String second = server.url() + "files/banner/2.png";
        Topic t = publishWith("j26 两张图", false, first, second);
        HomeActivity home = home();
        RecyclerView images = (RecyclerView) row(feed(home, NewestTopicFragment.class), t.getId())
                .findViewById(R.id.rv_images);
        // Taps the second image, at adapter position 1.
        images.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = nextStarted(home);
        // The viewer gets every image of the topic as Uris in order, plus the index tapped.
        assertEquals(Arrays.asList(Uri.parse(first), Uri.parse(second)), intent.getParcelableArrayListExtra("images"));
        assertEquals(1, intent.getIntExtra("image_position", -1));
        PhotoViewActivity screen = start(PhotoViewActivity.class, intent);
        // The index 1 shows as the second of two pages.
        assertEquals("2 of 2", text(screen.getWindow().getDecorView(), R.id.tv_page));
    }

    /** A lone image keeps its aspect ratio: a 720x300 picture gets a height of 300/720 of its width. */
    @Test
    public void singleImageKeepsItsAspectRatio() {
        signUp("单图者");
        // A picture no other test loads: a load of the same picture and size left running when an
        // earlier test ended never completes, and Glide would wait on it.
        Topic t = publishWith("一张宽图", false, server.url() + "files/banner/3.png");
        RecyclerView images = (RecyclerView) row(feed(home(), NewestTopicFragment.class), t.getId())
                .findViewById(R.id.rv_images);
        ImageView iv = (ImageView) images.findViewHolderForAdapterPosition(0).itemView;
        waitFor(() -> iv.getDrawable() != null);
        // Multiplying before dividing avoids integer truncation: a width of 480 gives 480 * 300 /
        // 720 = 200, whereas 480 / 720 would give 0.
        assertEquals(iv.getLayoutParams().width * 300 / 720, iv.getLayoutParams().height);
    }

    // ---------------------------------------------------------------- rules

    /** Refresh asks for page 1, load-more for the next page, a short page ends load-more (Friends and
     *  the followed feed, whose first page is as long as the later ones, so page 2 repeats nothing). */
    @Test
    public void paging_refreshLoadMoreAndLastPage() {
        signUp("翻页者");
        List<String> mine = new ArrayList<>();
        // Twelve topics, each also followed, so friends and the followed feed page the same list:
        // ten, then two.
        for (int i = 1; i <= 12; i++) {
            Topic t = publish("翻页 " + i, "日常");
            mine.add(0, t.getId());
            call((Subscriber<Boolean> s) -> DataAccessUtil.attentionTopic(t.getId(), s));
        }
        HomeActivity home = home();
        RecyclerView friends = feed(home, FriendsTopicFragment.class);
        RecyclerView attention = feed(home, AttentionFragment.class);
        assertEquals(mine.subList(0, 10), settle(friends));
        // settle also returns before the first page arrives, since both rows are then closed, so
        // it waits for a card first.
        waitFor(() -> !ids(attention).isEmpty());
        assertEquals(mine.subList(0, 10), settle(attention));

        assertTrue(scrollToEnd(friends));
        assertEquals(mine, settle(friends));
        // Page 2 held only two topics, so paging ends and the footer no longer opens.
        assertFalse(scrollToEnd(friends));
        // A pull-down refresh reloads page 1 only, dropping the two later cards.
        pullDown(friends);
        assertEquals(mine.subList(0, 10), settle(friends));
        // After the refresh paging starts over and page 2 loads again.
        assertTrue(scrollToEnd(friends));
        assertEquals(mine, settle(friends));

        assertTrue(scrollToEnd(attention));
        assertEquals(mine, settle(attention));
        assertFalse(scrollToEnd(attention));
    }

    /** The followed feed's banner shows the server's slides, not pictures of its own. */
    @Test
    public void banner_showsTheServersSlides() {
        signUp("看横幅");
        List<String> slides = new ArrayList<>();
        // Collects the URL of each slide the server returns.
        for (Banner b : call((Subscriber<List<Banner>> s) -> DataAccessUtil.banner(s)).value) {
            slides.add(b.getImage().getUrl());
        }
        RecyclerView rv = feed(home(), AttentionFragment.class);
        ViewPager[] pager = new ViewPager[1];
        // Relays out on each poll because the banner sits in a list header that exists only after
        // layout; the pager is the banner's first child.
        waitFor(() -> {
            layout(rv, 4000);
            pager[0] = (ViewPager) ((ViewGroup) rv.findViewById(R.id.cb_banner)).getChildAt(0);
            // Waits until the pager holds one page per slide and has created at least one page
            // view.
            return pager[0].getAdapter().getCount() == slides.size() && pager[0].getChildCount() > 0;
        });
        ConvenientBanner<?> banner = (ConvenientBanner<?>) rv.findViewById(R.id.cb_banner);
        // The banner's second child holds one child per slide.
        assertEquals(slides.size(), ((ViewGroup) banner.getChildAt(1)).getChildCount());
        for (int i = 0; i < pager[0].getChildCount(); i++) {
            // Each page view's tag is the Banner bound to it, so its URL must be one of the
            // server's slides.
            Banner shown = (Banner) pager[0].getChildAt(i).getTag();
            assertTrue(slides.contains(shown.getImage().getUrl()));
        }
    }

    /** Empty list replies: a load-more page of none keeps the rows and ends paging; an empty first
     *  page shows the empty view; a search that finds nothing shows no rows. */
    @Test
    public void emptyReplies_keepRowsAndEndPaging() {
        signUp("空列表");
        List<String> mine = new ArrayList<>();
        // Exactly ten topics, so page 2 is empty.
        for (int i = 1; i <= 10; i++) {
            mine.add(0, publish("空页 " + i, "日常").getId());
        }
        RecyclerView friends = feed(home(), FriendsTopicFragment.class);
        assertEquals(mine, settle(friends));
        assertTrue(scrollToEnd(friends));
        assertEquals(mine, settle(friends));
        // After the empty page, scrolling to the end opens no footer.
        assertFalse(scrollToEnd(friends));

        MyTopicsActivity my = start(MyTopicsActivity.class, null);
        // The new user follows nothing, so the followed tab's first page is empty; its empty view
        // is a sibling of the list.
        View empty = ((View) myTopics(my, MyTopicsActivity.TOPIC_TYPE_MY_ATTENTION).getParent()).findViewById(R.id.emptyView);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        HeatSearchActivity search = start(HeatSearchActivity.class, null);
        ((EditText) search.findViewById(R.id.et_search_content)).setText("无此暗号zzq");
        click(search, R.id.tv_right_title);
        assertEquals(new ArrayList<String>(), settle((RecyclerView) search.findViewById(R.id.xRecyclerView)));
        // A search that finds nothing must not show a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private static HomeActivity home() {
        // Starts a new HomeActivity on every call, with no intent.
        return start(HomeActivity.class, null);
    }

    private static int newest() {
        // Page 1 with a page size of 100000 holds every topic, so its size is the total in the
        // newest feed.
        return call((Subscriber<List<Topic>> s) -> DataAccessUtil.newestTopics("1", "100000", null, s)).value.size();
    }

    private static Topic topic(String id) {
        // Reads the server's current copy of the topic, for its like and comment state.
        return call((Subscriber<Topic> s) -> DataAccessUtil.queryTopic(id, s)).value;
    }

    /**
     * Publishes a topic in the category "日常" with no tags, the given original flag and one image
     * per URL.
     */
    private static Topic publishWith(String content, boolean original, String... imageUrls) {
        Topic topic = new Topic();
        topic.setContent(content);
        topic.setCategory("日常");
        topic.setTags(new ArrayList<String>());
        topic.setOriginal(original);
        List<ImageDetail> images = new ArrayList<>();
        for (String url : imageUrls) {
            ImageDetail image = new ImageDetail();
            image.setUrl(url);
            images.add(image);
        }
        topic.setImages(images);
        // The publish call reports success only, so the published topic is read back below.
        assertTrue(call((Subscriber<Boolean> s) -> DataAccessUtil.publishTopic(topic, s)).value);
        // The user's first page of size one is the topic just published, with the id the server
        // gave it.
        return call((Subscriber<List<Topic>> s) -> DataAccessUtil.myTopics("1", "1", s)).value.get(0);
    }

    /** The list of a HomeActivity page. */
    private static RecyclerView feed(HomeActivity home, Class<? extends Fragment> page) {
        // A one-element array lets the lambda hand its result out.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Only fragments with a view count, so a page not yet created is waited for; among
                // several matches the last one wins.
                if (page.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (RecyclerView) found[0].getView().findViewById(R.id.xRecyclerView);
    }

    /** The list of one MyTopicsActivity tab (type 1 published, 2 followed). */
    private static RecyclerView myTopics(MyTopicsActivity activity, int type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The "type" argument selects which tab's fragment is taken.
                if (f instanceof MyTopicFragment && f.getView() != null && f.getArguments().getInt("type") == type) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (RecyclerView) found[0].getView().findViewById(R.id.xRecyclerView);
    }

    private static void layout(View v, int height) {
        // Measures exactly 480 wide by the given height; the list creates only the rows that fit,
        // so a taller height shows more rows.
        v.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(height, EXACTLY));
        v.layout(0, 0, 480, height);
    }

    /** The topics of every row the list shows (each card carries its Topic as its tag). */
    private static List<Topic> topics(RecyclerView rv) {
        // A 20000-high layout lets the list bind every row of the loaded pages.
        layout(rv, 20000);
        List<Topic> topics = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            Object tag = rv.getChildAt(i).getTag();
            // Refresh, header and footer rows carry no Topic tag, so they are left out.
            if (tag instanceof Topic) {
                topics.add((Topic) tag);
            }
        }
        return topics;
    }

    private static List<String> ids(RecyclerView rv) {
        return ids(topics(rv));
    }

    private static List<String> ids(List<Topic> topics) {
        List<String> ids = new ArrayList<>();
        for (Topic t : topics) {
            ids.add(t.getId());
        }
        return ids;
    }

    /** Waits for the card of a topic and returns it. */
    private static View row(RecyclerView rv, String topicId) {
        // ids relays the list on each poll, so the cards searched below are current.
        waitFor(() -> ids(rv).contains(topicId));
        for (int i = 0; i < rv.getChildCount(); i++) {
            Object tag = rv.getChildAt(i).getTag();
            if (tag instanceof Topic && topicId.equals(((Topic) tag).getId())) {
                return rv.getChildAt(i);
            }
        }
        // Reached only if the card was gone between the wait and this search.
        throw new AssertionError(topicId);
    }

    /** Waits until neither the refresh row nor the load-more row is open; the ids then shown. */
    private static List<String> settle(RecyclerView rv) {
        waitFor(() -> {
            // Relays out on each poll so the first and last views reflect the adapter's current
            // rows.
            layout(rv, 20000);
            return closed(rv, 0) && closed(rv, rv.getAdapter().getItemCount() - 1);
        });
        return ids(rv);
    }

    private static boolean closed(RecyclerView rv, int position) {
        View v = rv.getLayoutManager().findViewByPosition(position);
        // A row that is not laid out counts as closed; an open refresh or footer row has a nonzero
        // height.
        return v == null || v.getLayoutParams().height == 0;
    }

    /** Scrolls to the end as a user does; true when the list starts loading more ("正在加载..." opens). */
    private static boolean scrollToEnd(RecyclerView rv) {
        // The last position is the load-more footer.
        int last = rv.getAdapter().getItemCount() - 1;
        // At 600 high the footer lies off screen until scrolled to; the second layout applies the
        // scroll.
        layout(rv, 600);
        rv.scrollToPosition(last);
        layout(rv, 600);
        // Reports the scroll as stopped, which is when the list checks whether to load more.
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        return !closed(rv, last);
    }

    /** Pulls the list down from its top as a user does to refresh. */
    private static void pullDown(RecyclerView rv) {
        rv.scrollToPosition(0);
        layout(rv, 600);
        // The press starts at y = 100 near the top of the 600-high list.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 100, 0));
        // Moves to y = 150, 250, 350, 450 and 550, a 450-pixel pull, with each event's time equal
        // to its y.
        for (int y = 150; y <= 550; y += 100) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        // Releasing at y = 550 ends the pull.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 240, 550, 0));
    }

    /** The content of the card arrow's popup once it shows. */
    private static View popup(FragmentActivity activity) {
        View[] found = new View[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Skips dialogs being removed, so a popup dismissed earlier is not returned again.
                if (f instanceof BottomSelectDialog && f.isAdded() && !f.isRemoving() && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
