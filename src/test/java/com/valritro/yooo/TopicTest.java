/*
 * Drives the topic screens end to end under Robolectric. Each test signs up one or more users
 * through the shared YoooTest helpers and publishes data straight through DataAccessUtil. It then
 * opens TopicDetailActivity, PublishTopicActivity, PublishCommentActivity, ForwardActivity or
 * ReportTopicActivity, and checks both the views and what the server returns afterwards. signUp
 * also signs the new user in, so the order of signUp calls decides who acts in each later step.
 * Screen results are carried by hand: an intent taken with nextStarted is opened with start, and
 * its result is fed back with receiveResult.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valritro.yooo.activity.ForwardActivity;
import com.valritro.yooo.activity.PublishCommentActivity;
import com.valritro.yooo.activity.PublishTopicActivity;
import com.valritro.yooo.activity.ReportTopicActivity;
import com.valritro.yooo.activity.TopicDetailActivity;
import com.valritro.yooo.activity.UserCenterActivity;
import com.google.gson.Gson;
import com.valritro.yooo.adapter.MultiPhotosAdapter;
import com.valritro.yooo.adapter.PublishImageGridViewAdapter;
import com.valritro.yooo.adapter.TopicDetailCommentAdapter;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.fragment.TopicCommentFragment;
import com.valritro.yooo.fragment.TopicForwardFragment;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.QiNiuUploadUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import rx.Subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topic detail, writing and the rules they rest on. */
public class TopicTest extends YoooTest {

    /**
     * The author publishes, then a second user comments and forwards. The forward button shows
     * selected because the viewer is that forwarder, each tab label carries its count of 1, and
     * each tab's first row shows the comment text or the forwarder's nickname.
     */
    @Test
    public void viewTopicWithCommentsAndForwards() {
        signUp("阿作");
        Topic t = publish("详情内容", "cos", "猫");
        signUp("阿评");
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(t.getId(), "好看", null, s));
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(t.getId(), "转一下", s));
        TopicDetailActivity a = detail(t);
        assertEquals("阿作", text(a, R.id.tv_nick_name));
        assertEquals("cos", text(a, R.id.tv_category));
        assertEquals("#猫", text(a, R.id.tv_tags));
        assertEquals("评论 1", tab(a, 0));
        assertEquals("转发 1", tab(a, 1));
        assertTrue(a.findViewById(R.id.tv_detail_forward).isSelected());
        assertEquals("好看", text(row(a, TopicCommentFragment.class, 1), R.id.tv_content));
        assertEquals("阿评", text(row(a, TopicForwardFragment.class, 1), R.id.tv_nick_name));
    }

    /** A comment row of TopicDetailCommentAdapter (no screen uses it, so bound here) shows its date
     *  as yyyy-MM-dd HH:mm, also when the author has no avatar, and others' likes are not shown as mine. */
    @Test
    public void detailCommentRowDateAndLikeWithoutAvatar() throws Exception {
        // Parsed with the same pattern the row must show, so the expected string is exactly what
        // formatting this time back yields.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse("2016-03-05 14:07").getTime();
        // The JSON leaves out the author and any agreed flag, so the avatar is absent and the
        // single like is not the viewer's; only the named fields are set.
        TopicComment c = new Gson().fromJson("{\"id\":7,\"content\":\"无头像\",\"agrees\":1,\"publishTime\":" + time + "}",
                TopicComment.class);
        // A bare activity is enough to inflate the row; the RecyclerView serves as the parent
        // passed to createViewHolder.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TopicDetailCommentAdapter adapter = new TopicDetailCommentAdapter(a, Arrays.asList(c));
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // View type 0 and position 0 bind the single comment directly, without laying out a list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder((TopicDetailCommentAdapter.ViewHolder) holder, 0);
        assertEquals("2016-03-05 14:07", text(holder.itemView, R.id.tv_date));
        assertFalse(holder.itemView.findViewById(R.id.tv_agree).isSelected());
    }

    // A comments or forwards tab whose view is made again, as a pager detaching and
    // attaching it, shows its rows again.
    @Test
    public void commentsAndForwardsMadeAgain() {
        // One user both comments and forwards, so the forward row's nickname is the author's own.
        signUp("重建作者");
        Topic t = publish("重建详情", "日常");
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(t.getId(), "再看看", null, s));
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(t.getId(), "再转转", s));
        TopicDetailActivity a = detail(t);
        // Waiting for one row in each tab makes sure both lists have loaded before their views are
        // torn down.
        row(a, TopicCommentFragment.class, 1);
        row(a, TopicForwardFragment.class, 1);
        android.support.v4.app.FragmentManager fm = a.getSupportFragmentManager();
        // The fragment list is copied because the loop commits transactions on the same manager.
        // commitNow applies each step at once, so the view is destroyed before it is made again.
        for (android.support.v4.app.Fragment f : new ArrayList<>(fm.getFragments())) {
            if (f instanceof TopicCommentFragment || f instanceof TopicForwardFragment) {
                fm.beginTransaction().detach(f).commitNow();
                fm.beginTransaction().attach(f).commitNow();
            }
        }
        // The rows are read again through row, which looks up each fragment's current view, so
        // they must come from the remade views.
        assertEquals("再看看", text(row(a, TopicCommentFragment.class, 1), R.id.tv_content));
        assertEquals("重建作者", text(row(a, TopicForwardFragment.class, 1), R.id.tv_nick_name));
    }

    /**
     * Each tap toggles the like. The test waits for both the selected state and the count text
     * before asking the server, so the server check follows the screen's own update.
     */
    @Test
    public void likeAndUnlikeFromDetail() {
        signUp("赞者");
        Topic t = publish("点个赞", "日常");
        TextView agree = (TextView) detail(t).findViewById(R.id.tv_detail_agree);
        agree.performClick();
        waitFor(() -> agree.isSelected() && agree.getText().toString().equals("1"));
        assertTrue(query(t).isAgreed());
        assertEquals(1, query(t).getAgrees());
        agree.performClick();
        waitFor(() -> !agree.isSelected() && agree.getText().toString().equals("0"));
        assertEquals(0, query(t).getAgrees());
    }

    // The comment screen's RESULT_OK reloads the topic and its comments
    @Test
    public void commentFromDetailReloads() {
        signUp("评者");
        Topic t = publish("等评论", "日常");
        TopicDetailActivity a = detail(t);
        // Tapping comment posts nothing; it starts the comment screen, whose intent is taken here
        // and opened by hand.
        click(a, R.id.tv_detail_comment);
        Intent sent = nextStarted(a);
        assertEquals(PublishCommentActivity.class.getName(), sent.getComponent().getClassName());
        PublishCommentActivity s = start(PublishCommentActivity.class, sent);
        ((EditText) s.findViewById(R.id.et_comment)).setText("一楼");
        click(s, R.id.tv_right_title);
        waitForToast("评论发布成功");
        // Robolectric does not pass results between these activities by itself, so the comment
        // screen's result code and intent are handed to the detail screen as if it had come back.
        shadowOf(a).receiveResult(sent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The reload shows as the comments tab label's count going from 0 to 1.
        waitFor(() -> tab(a, 0).equals("评论 1"));
        assertEquals("一楼", text(row(a, TopicCommentFragment.class, 1), R.id.tv_content));
    }

    // Forwarding with no message is allowed; RESULT_OK reloads the topic and its forwards
    @Test
    public void forwardFromDetailReloads() {
        signUp("原帖");
        Topic t = publish("转我", "游戏");
        // A second user forwards, so after the reload the forward button turns selected and the
        // first forward row shows that user.
        signUp("转者");
        TopicDetailActivity a = detail(t);
        click(a, R.id.tv_detail_forward);
        Intent sent = nextStarted(a);
        ForwardActivity s = start(ForwardActivity.class, sent);
        // The message field is left empty on purpose.
        click(s, R.id.tv_right_title);
        waitForToast("转发成功");
        shadowOf(a).receiveResult(sent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        waitFor(() -> tab(a, 1).equals("转发 1"));
        assertTrue(a.findViewById(R.id.tv_detail_forward).isSelected());
        assertEquals("转者", text(row(a, TopicForwardFragment.class, 1), R.id.tv_nick_name));
    }

    // The panel lists the platforms (not WechatFavorite) and the custom entries; a platform answers the callback
    @Test
    public void sharePanel() {
        signUp("分享者");
        Topic t = publish("分享我", "cos");
        TopicDetailActivity a = detail(t);
        // The title-bar action opens the share panel as an AlertDialog, read back through
        // ShadowAlertDialog.
        click(a, R.id.tv_right_title);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("分享者在YOOO上发表的话题", shadowOf(d).getTitle().toString());
        List<Object> labels = labels(d);
        assertTrue(labels.containsAll(Arrays.asList("微信", "删除", "关注")));
        assertFalse(labels.contains("微信收藏"));
        // Position 0 is a platform entry; tapping it must end in the toast for an unavailable
        // share service.
        d.getListView().performItemClick(null, 0, 0);
        waitForToast("分享服务不可用");
    }

    /**
     * The author's panel holds a delete entry. Deleting finishes the screen with RESULT_OK, and
     * the server then reports the topic missing.
     */
    @Test
    public void deleteOwnTopicFromPanel() {
        signUp("删者");
        Topic t = publish("将删除", "cos");
        TopicDetailActivity a = detail(t);
        panel(a, "删除");
        waitForToast("已删除");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The error message is compared instead of the value, since a deleted topic comes back
        // through onError.
        assertEquals("话题不存在", call((Subscriber<Topic> s) -> DataAccessUtil.queryTopic(t.getId(), s)).error.getMessage());
    }

    // Another user's panel offers 举报 instead of 删除
    @Test
    public void reportFromPanel() {
        signUp("甲");
        Topic t = publish("可举报", "cos");
        signUp("乙");
        TopicDetailActivity a = detail(t);
        // panel taps the report entry and returns every label, which must not include delete for a
        // user who is not the author.
        assertFalse(panel(a, "举报").contains("删除"));
        // The report screen gets only the topic id, under the topic_id extra.
        Intent sent = nextStarted(a);
        assertEquals(ReportTopicActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(t.getId(), sent.getStringExtra("topic_id"));
    }

    /**
     * The second user follows the author's topic from the panel; that topic then leads the first
     * page of topicFavourites.
     */
    @Test
    public void followFromPanel() {
        signUp("被关注");
        Topic t = publish("关注我", "动漫");
        signUp("关注者");
        panel(detail(t), "关注");
        waitForToast("已关注");
        List<Topic> favs = call((Subscriber<List<Topic>> s) -> DataAccessUtil.topicFavourites("1", "10", s)).value;
        assertEquals(t.getId(), favs.get(0).getId());
    }

    // The like goes to the comment, not to its topic
    @Test
    public void likeComment() {
        signUp("帖主");
        Topic t = publish("有评论", "日常");
        signUp("评论者");
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(t.getId(), "评论一", null, s));
        // The tapped button is the like button of the first comment row, not the detail bar's.
        TextView agree = row(detail(t), TopicCommentFragment.class, 1).findViewById(R.id.tv_agree);
        agree.performClick();
        waitFor(() -> agree.isSelected() && agree.getText().toString().equals("1"));
        TopicComment c = comments(t).get(0);
        assertTrue(c.isAgreed());
        assertEquals(1, c.getAgrees());
        // The topic's own like count stays 0, which shows the like went to the comment only.
        assertEquals(0, query(t).getAgrees());
    }

    // A commenter's or forwarder's avatar opens their profile
    @Test
    public void openCommenterAndForwarderProfile() {
        signUp("话主");
        Topic t = publish("看看谁", "日常");
        // The same user comments and forwards with an empty message, so both rows belong to u.
        User u = signUp("路过");
        call((Subscriber<Boolean> s) -> DataAccessUtil.publishComment(t.getId(), "路过", null, s));
        call((Subscriber<Boolean> s) -> DataAccessUtil.forwardTopic(t.getId(), "", s));
        TopicDetailActivity a = detail(t);
        // Each tab's avatar must start UserCenterActivity with u as the parcelable user extra.
        // nextStarted consumes the intent, so the second round reads the forward tab's.
        for (Class<?> tab : Arrays.asList(TopicCommentFragment.class, TopicForwardFragment.class)) {
            row(a, tab, 1).findViewById(R.id.iv_avatar).performClick();
            Intent sent = nextStarted(a);
            assertEquals(UserCenterActivity.class.getName(), sent.getComponent().getClassName());
            assertEquals(u.getUserId(), ((User) sent.getParcelableExtra("user")).getUserId());
        }
    }

    // The photo goes through GalleryFinal's picker and the Qiniu upload; the topic keeps its url
    @Test
    public void publishTopicWithPhoto() throws Exception {
        signUp("发布者");
        File png = photo("j37.png");
        // Content is typed with surrounding spaces, and the tags are two names joined by '#'. The
        // stored topic must hold the trimmed text and the two tags in order.
        PublishTopicActivity a = start(PublishTopicActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.et_content)).setText(" 新话题 ");
        category(a, "动漫");
        ((EditText) a.findViewById(R.id.et_tags)).setText("猫#狗");
        ((CheckBox) a.findViewById(R.id.cb_original)).setChecked(true);
        pick(a, png);
        click(a, R.id.tv_right_title);
        waitForToast("创建成功");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Topic t = mine().get(0);
        assertEquals("新话题", t.getContent());
        assertEquals("动漫", t.getCategory());
        assertEquals(Arrays.asList("猫", "狗"), t.getTags());
        assertTrue(t.isOriginal());
        assertEquals(1, t.getImages().size());
        // The uploaded image is fetched back from its stored URL and must match the PNG byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), get(t.getImages().get(0).getUrl()));
    }

    // An upload that fails closes the loading dialog and sends no topic
    @Test
    public void failedTopicUploadClosesLoading() throws Exception {
        signUp("断网话题");
        File png = photo("down37.png");
        PublishTopicActivity a = start(PublishTopicActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.et_content)).setText("发不出");
        category(a, "cos");
        pick(a, png);
        // server.down belongs to the static server shared by every test, so it is reset in finally
        // even when the wait times out.
        server.down = true;
        try {
            click(a, R.id.tv_right_title);
            // The loading dialog lives in the framework FragmentManager under the tag
            // LoadingDialog; its removal shows the failure was handled.
            waitFor(() -> a.getFragmentManager().findFragmentByTag("LoadingDialog") == null);
        } finally {
            server.down = false;
        }
        // The screen stays open and the user still has no topics.
        assertFalse(a.isFinishing());
        assertTrue(mine().isEmpty());
    }

    // The comment picker allows 3; a file gone before 确定 is dropped; ✕ removes a photo
    @Test
    public void pickAndRemovePhotos() throws Exception {
        // Both files exist when the picker lists them.
        File kept = photo("kept.png"), gone = photo("gone.png");
        PublishCommentActivity a = start(PublishCommentActivity.class, new Intent().putExtra("topic_id", "1"));
        // choose selects both without confirming, so the picker's title still shows 2 chosen of a
        // limit of 3.
        Activity picker = choose(a, kept, gone);
        assertNotNull(find(picker.getWindow().getDecorView(), "选择图片(2/3)"));
        // One file is deleted after it is selected but before confirming, which checks that
        // missing files are dropped on confirm.
        assertTrue(gone.delete());
        find(picker.getWindow().getDecorView(), "确定").performClick();
        GridView gv = (GridView) a.findViewById(R.id.gv);
        MultiPhotosAdapter adapter = (MultiPhotosAdapter) gv.getAdapter();
        // There are two entries: the kept photo and the add tile.
        assertEquals(2, adapter.getCount());
        assertEquals(kept.getAbsolutePath(), adapter.getList().get(0).getPhotoPath());
        // Tapping ✕ on the photo's tile leaves one entry, and that entry is no longer the kept
        // file.
        adapter.getView(0, null, gv).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("aaa", adapter.getList().get(0).getPhotoPath());
    }

    /** A tile that reuses the view of the slot hidden at the limit shows its picture: a photo tile,
     *  and the add tile after ✕ (also in PublishImageGridViewAdapter, which no screen uses). */
    @Test
    public void tileReusingTheHiddenSlotShows() throws Exception {
        PublishCommentActivity a = start(PublishCommentActivity.class, new Intent().putExtra("topic_id", "1"));
        // Three photos reach the limit of 3, so the grid has four positions, and the last one, the
        // add tile, hides its image.
        pick(a, photo("p1.png"), photo("p2.png"), photo("p3.png"));
        GridView gv = (GridView) a.findViewById(R.id.gv);
        MultiPhotosAdapter adapter = (MultiPhotosAdapter) gv.getAdapter();
        assertEquals(4, adapter.getCount());
        View hidden = adapter.getView(3, null, gv);
        assertEquals(View.GONE, hidden.findViewById(R.id.iv_image).getVisibility());
        // The hidden slot's view is passed as the recycled view for photo position 1, which must
        // set its image visible again rather than keep GONE.
        View photo = adapter.getView(1, adapter.getView(3, null, gv), gv);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_image).getVisibility());
        // After ✕ on the first photo, two photos remain, so position 2 is the add tile again and
        // must show even when bound into the hidden view.
        adapter.getView(0, null, gv).findViewById(R.id.iv_delete).performClick();
        assertEquals(View.VISIBLE, adapter.getView(2, hidden, gv).findViewById(R.id.iv_image).getVisibility());

        // The same reuse is checked on PublishImageGridViewAdapter. Four images with a limit of 3
        // put position 3 past the limit; after one is removed, position 2 bound into that view
        // must be visible.
        List<ImageDetail> images = new ArrayList<>(Arrays.asList(new ImageDetail(), new ImageDetail(),
                new ImageDetail(), new ImageDetail()));
        PublishImageGridViewAdapter grid = new PublishImageGridViewAdapter(a, images);
        grid.setMaxNum(3);
        View slot = grid.getView(3, null, gv);
        images.remove(0);
        assertEquals(View.VISIBLE, grid.getView(2, slot, gv).findViewById(R.id.iv_image).getVisibility());
    }

    /**
     * Comments with a photo. The counter shows 2 typed characters of the 140 allowed, and the
     * stored comment keeps the uploaded image's URL, whose bytes must match the file.
     */
    @Test
    public void publishCommentWithPhoto() throws Exception {
        signUp("楼主");
        Topic t = publish("求评论", "日常");
        File png = photo("j39.png");
        PublishCommentActivity a = start(PublishCommentActivity.class, new Intent().putExtra("topic_id", t.getId()));
        ((EditText) a.findViewById(R.id.et_comment)).setText("沙发");
        assertEquals("2/140", text(a, R.id.tv_num));
        pick(a, png);
        click(a, R.id.tv_right_title);
        waitForToast("评论发布成功");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        TopicComment c = comments(t).get(0);
        assertEquals("沙发", c.getContent());
        assertArrayEquals(Files.readAllBytes(png.toPath()), get(c.getImages().get(0).getUrl()));
    }

    // An upload that fails closes the loading dialog and sends no comment
    @Test
    public void failedCommentUploadClosesLoading() throws Exception {
        signUp("断网评论");
        Topic t = publish("等评论", "日常");
        File png = photo("down39.png");
        PublishCommentActivity a = start(PublishCommentActivity.class, new Intent().putExtra("topic_id", t.getId()));
        ((EditText) a.findViewById(R.id.et_comment)).setText("发不出");
        pick(a, png);
        // Reset in finally so the shared server serves the tests that follow.
        server.down = true;
        try {
            click(a, R.id.tv_right_title);
            waitFor(() -> a.getFragmentManager().findFragmentByTag("LoadingDialog") == null);
        } finally {
            server.down = false;
        }
        assertFalse(a.isFinishing());
        // No comment reaches the topic after the failed upload.
        assertTrue(comments(t).isEmpty());
    }

    // Opened from a card with the whole topic
    @Test
    public void forwardTopic() {
        signUp("原作者");
        Topic t = publish("值得转发", "游戏");
        signUp("转发者");
        // The whole Topic goes in the topic extra, so the author's nickname and content show
        // without a load.
        ForwardActivity a = start(ForwardActivity.class, new Intent().putExtra("topic", t));
        assertEquals("原作者", text(a, R.id.tv_nick_name));
        assertEquals("值得转发", text(a, R.id.tv_content));
        ((EditText) a.findViewById(R.id.et_content)).setText("转走");
        click(a, R.id.tv_right_title);
        waitForToast("转发成功");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The first forward listed for the topic must carry the isForward flag and the typed
        // message.
        Topic f = call((Subscriber<List<Topic>> s) -> DataAccessUtil.forwards(t.getId(), "1", "10", s)).value.get(0);
        assertTrue(f.isForward());
        assertEquals("转走", f.getForwardMessage());
    }

    // An empty report reaches the server, which refuses it; a filled one is taken
    @Test
    public void reportTopic() {
        signUp("被举报");
        Topic t = publish("广告贴", "cos");
        signUp("举报人");
        ReportTopicActivity a = start(ReportTopicActivity.class, new Intent().putExtra("topic_id", t.getId()));
        // Submitting with nothing typed must be answered with the refusal toast, and the screen
        // must stay open.
        click(a, R.id.btn_submit);
        waitForToast("请填写举报内容");
        assertFalse(a.isFinishing());
        ((EditText) a.findViewById(R.id.et_content)).setText("广告");
        // The counter shows 2 characters of the 40 allowed.
        assertEquals("2/40", text(a, R.id.tv_num));
        click(a, R.id.btn_submit);
        waitForToast("举报成功");
        assertTrue(a.isFinishing());
    }

    // Checks, in order; a tag of exactly 8 passes and a leading "#" is left out by the server
    @Test
    public void publishTopicChecksInOrder() {
        signUp("规则");
        PublishTopicActivity a = start(PublishTopicActivity.class, new Intent());
        EditText tags = (EditText) a.findViewById(R.id.et_tags);
        ((EditText) a.findViewById(R.id.et_content)).setText("   ");
        // Whitespace-only content fails even though no category is chosen yet, which shows content
        // is checked first.
        assertEquals("主人加油码字！", submit(a));
        ((EditText) a.findViewById(R.id.et_content)).setText("有字");
        // With text but no category, the category message comes next.
        assertEquals("主人记得选类别哦！", submit(a));
        category(a, "周边");
        // Four tags exceed the limit of three.
        tags.setText("a#b#c#d");
        assertEquals("最多三个标签", submit(a));
        // Three tags behind a leading '#' still get the three-tag message.
        tags.setText("#a#b#c");
        assertEquals("最多三个标签", submit(a));
        // Nine characters in one tag exceed the limit of 8.
        tags.setText("一二三四五六七八九");
        assertEquals("单个标签最多8个汉字", submit(a));
        // None of the refused submits published anything.
        assertTrue(mine().isEmpty());
        // Exactly 8 characters pass. The leading '#' adds no tag on the server, which keeps only
        // the two named tags.
        tags.setText("#一二三四五六七八#b");
        click(a, R.id.tv_right_title);
        waitForToast("创建成功");
        assertEquals(Arrays.asList("一二三四五六七八", "b"), mine().get(0).getTags());
    }

    @Test
    public void publishCommentNeedsText() {
        signUp("空评");
        Topic t = publish("无评论", "cos");
        PublishCommentActivity a = start(PublishCommentActivity.class, new Intent().putExtra("topic_id", t.getId()));
        ((EditText) a.findViewById(R.id.et_comment)).setText("  ");
        click(a, R.id.tv_right_title);
        // The toast is read without waiting, so the empty-text check answers synchronously on the
        // tap.
        assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(comments(t).isEmpty());
    }

    // A failed upload publishes nothing; QiNiuUploadUtil answers once, with the details before the failure
    @Test
    public void failedUploadPublishesNothing() throws Exception {
        signUp("传图");
        File empty = photo("empty.png");
        // The file is truncated to zero bytes, which makes its upload fail.
        Files.write(empty.toPath(), new byte[0]);
        PublishTopicActivity a = start(PublishTopicActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.et_content)).setText("带坏图");
        category(a, "cos");
        pick(a, empty);
        click(a, R.id.tv_right_title);
        waitForToast("图片上传失败");
        assertFalse(a.isFinishing());
        assertTrue(mine().isEmpty());

        // The upload utility is then called directly, with a good file first and the empty one
        // second.
        File good = photo("good.png");
        List<Object[]> answers = new ArrayList<>();
        QiNiuUploadUtil.uploadMultiFiles(Arrays.asList(good, empty), (d, ok) -> answers.add(new Object[]{d, ok}));
        waitFor(() -> !answers.isEmpty());
        // After the first answer the looper runs about ten more rounds so a second answer would
        // have time to arrive. The condition turns true on its eleventh call, after ten 20 ms
        // sleeps.
        int[] n = {0};
        waitFor(() -> ++n[0] > 10);
        // There must be exactly one answer, marked failed. Its details hold only the good file's
        // image, already uploaded and served back with the same bytes.
        assertEquals(1, answers.size());
        assertEquals(false, answers.get(0)[1]);
        List<?> details = (List<?>) answers.get(0)[0];
        assertEquals(1, details.size());
        assertArrayEquals(Files.readAllBytes(good.toPath()), get(((ImageDetail) details.get(0)).getUrl()));
    }

    // Only the author may delete
    @Test
    public void othersCannotDeleteATopic() {
        signUp("主人");
        Topic t = publish("别删我", "cos");
        signUp("路人");
        // The second user, now signed in, is refused with an error message, and the topic's
        // content stays unchanged.
        assertEquals("无权删除", call((Subscriber<Boolean> s) -> DataAccessUtil.deleteTopic(t.getId(), s)).error.getMessage());
        assertEquals("别删我", query(t).getContent());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the detail page with a Topic holding only its id, as MessageActivity does, and waits for the load. */
    private static TopicDetailActivity detail(Topic topic) {
        // Only the id is copied, so the screen must load everything else. The wait ends when the
        // content text matches the server's topic.
        Topic t = new Topic();
        t.setId(topic.getId());
        TopicDetailActivity a = start(TopicDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class).putExtra("topic", t));
        waitFor(() -> text(a, R.id.tv_content).equals(topic.getContent()));
        return a;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Reads the label of tab i from the TabLayout; String.valueOf turns a null text into the
     * string null instead of throwing.
     */
    private static String tab(TopicDetailActivity a, int i) {
        return String.valueOf(((android.support.design.widget.TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(i).getText());
    }

    /** The first row of a tab's list once it holds count rows. */
    private static View row(TopicDetailActivity a, Class<?> tab, int count) {
        // The array lets the lambda store the list it found. The lookup repeats each round because
        // a fragment's view may appear or be remade between rounds.
        ListView[] lv = new ListView[1];
        waitFor(() -> {
            for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(f) && f.getView() != null) {
                    lv[0] = (ListView) f.getView().findViewById(R.id.listView);
                }
            }
            // The list is ready only when its adapter holds exactly count rows; a list with more
            // rows keeps waiting until waitFor times out.
            return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() == count;
        });
        // Position 0 is built fresh with no recycled view, so the row is bound from the adapter's
        // data alone.
        return lv[0].getAdapter().getView(0, null, lv[0]);
    }

    /**
     * Collects the panel's items through the list adapter in display order, so indexOf gives the
     * position to tap.
     */
    private static List<Object> labels(AlertDialog d) {
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            labels.add(d.getListView().getAdapter().getItem(i));
        }
        return labels;
    }

    /** Opens the share panel and taps the entry with this label; returns the panel's labels. */
    private static List<Object> panel(TopicDetailActivity a, String label) {
        click(a, R.id.tv_right_title);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<Object> labels = labels(d);
        // Checked first so indexOf never yields -1 for the tap.
        assertTrue(labels.contains(label));
        d.getListView().performItemClick(null, labels.indexOf(label), 0);
        return labels;
    }

    /**
     * Taps every radio button whose text equals name; with no match, no category is chosen.
     */
    private static void category(PublishTopicActivity a, String name) {
        RadioGroup rg = (RadioGroup) a.findViewById(R.id.rg_category);
        for (int i = 0; i < rg.getChildCount(); i++) {
            if (((RadioButton) rg.getChildAt(i)).getText().toString().equals(name)) {
                rg.getChildAt(i).performClick();
            }
        }
    }

    /**
     * The toast text is read right after the tap, so only checks that answer synchronously are
     * reported. If the tap raised no toast, the latest earlier one comes back.
     */
    private static String submit(PublishTopicActivity a) {
        click(a, R.id.tv_right_title);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A small PNG in the Pictures folder, where the GalleryFinal stand-in's picker looks for photos. */
    private static File photo(String name) throws Exception {
        // The result of mkdirs is not checked, since the folder may already exist from an earlier
        // test.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        // A 2 by 2 RGB image is written as a valid PNG file.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Taps the add tile of the screen's photo grid and checks the files in the picker it opens. */
    private static Activity choose(Activity screen, File... files) {
        // The add tile is the grid's last position, and its image view is what opens the picker.
        GridView gv = (GridView) screen.findViewById(R.id.gv);
        gv.getAdapter().getView(gv.getCount() - 1, null, gv).findViewById(R.id.iv_image).performClick();
        // The picker is opened by hand from the intent the screen started.
        Activity picker = start(PhotoSelectActivity.class, nextStarted(screen));
        GridView grid = grid(picker.getWindow().getDecorView());
        for (File f : files) {
            for (int i = 0; i < grid.getCount(); i++) {
                // The picker's adapter items are absolute paths; a file not listed is simply not
                // selected.
                if (f.getAbsolutePath().equals(grid.getAdapter().getItem(i))) {
                    grid.performItemClick(null, i, i);
                }
            }
        }
        return picker;
    }

    private static void pick(Activity screen, File... files) {
        // Selects the files, then confirms with the picker's confirm button, which hands the
        // choice back to the screen.
        find(choose(screen, files).getWindow().getDecorView(), "确定").performClick();
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null if there is none.
     */
    private static GridView grid(View v) {
        if (v instanceof GridView) {
            return (GridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView with exactly this text. Buttons match too, since
     * Button extends TextView.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response. The loop ends when read returns -1 at end of stream, since the
        // 4096-byte buffer is never empty.
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads the topic back from the server as the signed-in user sees it.
     */
    private static Topic query(Topic t) {
        return call((Subscriber<Topic> s) -> DataAccessUtil.queryTopic(t.getId(), s)).value;
    }

    /**
     * The topic's comments as the server lists them, using the same page arguments as the other
     * list helpers.
     */
    private static List<TopicComment> comments(Topic t) {
        return call((Subscriber<List<TopicComment>> s) -> DataAccessUtil.topicComments(t.getId(), "1", "10", s)).value;
    }

    /**
     * The signed-in user's topics; tests take entry 0 as the most recent publish.
     */
    private static List<Topic> mine() {
        return call((Subscriber<List<Topic>> s) -> DataAccessUtil.myTopics("1", "10", s)).value;
    }
}
