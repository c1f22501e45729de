/*
 * Runs the account flows under Robolectric against the test server. Screens are driven through
 * their views, and each result is checked on screen and by reading the profile back with the app's
 * own requests. Most tests start from a freshly registered phone or a signUp user. Tests that must
 * begin signed out first clear the cookie jar and UserUtil. Toasts, started intents and finishing
 * activities show each step's outcome.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valritro.yooo.activity.CreateMoeActivity;
import com.valritro.yooo.activity.CreatePropertiesActivity;
import com.valritro.yooo.activity.CreateRoleActivity;
import com.valritro.yooo.activity.HomeActivity;
import com.valritro.yooo.activity.LoginActivity;
import com.valritro.yooo.activity.RegisterActivity;
import com.valritro.yooo.activity.ResetPasswordActivity;
import com.valritro.yooo.activity.SettingActivity;
import com.valritro.yooo.activity.WebActivity;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.common.cookieStore.CookieManger;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.CookieUtil;
import com.valritro.yooo.utils.UserUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import rx.Subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and onboarding, log out, forced logout, and the rules they rest on. */
public class AccountTest extends YoooTest {
    /**
     * Password every registered test user gets. Its seven characters sit inside the 6-16 range
     * VerifyUtils allows.
     */
    private static final String PW = "secret1";

    /** A new user registered through the app's requests and signed in, without a role; returns the phone. */
    private static String register() {
        String phone = newPhone();
        // The SMS request must come first, because register then sends the code the server just
        // issued, read back through server.smsCode.
        call((Subscriber<Boolean> s) -> DataAccessUtil.registerSMS(phone, s));
        User user = call((Subscriber<User> s) -> DataAccessUtil.register(phone, PW, server.smsCode(phone), s)).value;
        // Stores the id as the screens would after login, since later steps read it through
        // UserUtil.
        UserUtil.setUserId(user.getUserId());
        return phone;
    }

    /**
     * Reads the signed-in user with the current cookies. error is set instead of value once the
     * session is gone, as the logout tests check.
     */
    private static Reply<User> profile() {
        return call((Subscriber<User> s) -> DataAccessUtil.userProfile(s));
    }

    /**
     * Logs in through the app's request, outside any screen, so the test can check what the server
     * accepts.
     */
    private static Reply<User> login(String phone, String password) {
        return call((Subscriber<User> s) -> DataAccessUtil.login(phone, password, s));
    }

    /**
     * Class name of the intent nextStarted gives for the activity, meaning the screen it opened.
     */
    private static String opened(Activity a) {
        return nextStarted(a).getComponent().getClassName();
    }

    /**
     * Text of a view found from the window's decor view.
     */
    private static String shown(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Fills the four inputs shared by register and reset password. An empty string leaves a field
     * blank for the order-of-checks test.
     */
    private static void fill(Activity a, String phone, String code, String password, String confirm) {
        type(a, R.id.et_phone, phone);
        type(a, R.id.et_verify_code, code);
        type(a, R.id.et_password, password);
        type(a, R.id.et_confirm_password, confirm);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a button (after its throttle window) and waits for the toast it brings. */
    private static void tap(Activity a, int id, String toast) {
        // Reset first, so a toast left by an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        later();
        click(a, id);
        waitForToast(toast);
    }

    /**
     * Waits until the tag layout holds twelve cells, the count these tests expect from the server,
     * before any is tapped or read.
     */
    private static ViewGroup loadedTags(Activity a) {
        ViewGroup tags = (ViewGroup) a.findViewById(R.id.tagLayout);
        waitFor(() -> tags.getChildCount() == 12);
        return tags;
    }

    /**
     * Each tag cell is a group whose first child is its label.
     */
    private static String tag(ViewGroup tags, int i) {
        return ((TextView) ((ViewGroup) tags.getChildAt(i)).getChildAt(0)).getText().toString();
    }

    /**
     * Signs in through the login screen with PW and returns the screen it opened, which depends on
     * the user's register state.
     */
    private static String signInFromLogin(String phone) {
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.et_phone, phone);
        type(a, R.id.et_password, PW);
        click(a, R.id.btn_login);
        // Login finishes the activity once it has routed, so isFinishing marks the end of the
        // asynchronous request.
        waitFor(a::isFinishing);
        return opened(a);
    }

    @Test
    public void loginOpensTheNextScreenAndKeepsTheUser() {
        String phone = register();
        int id = UserUtil.getUserId();
        // With cookies and the stored id cleared, the id check below can only pass if this login
        // restores both.
        CookieUtil.clearAllCookies();
        UserUtil.clear();
        // A freshly registered user has no role yet, so login routes to CreateRoleActivity.
        assertEquals(CreateRoleActivity.class.getName(), signInFromLogin(phone));
        assertEquals(id, UserUtil.getUserId());
        assertEquals(id, profile().value.getUserId());
    }

    @Test
    public void platformLoginSignsInANewUser() {
        // Signs in with no phone or password entered. The server then holds a new user at
        // TO_CTEATE_ROLE.
        CookieUtil.clearAllCookies();
        UserUtil.clear();
        LoginActivity a = start(LoginActivity.class, null);
        click(a, R.id.tv_platform_login);
        waitFor(a::isFinishing);
        assertEquals(CreateRoleActivity.class.getName(), opened(a));
        User me = profile().value;
        assertEquals(me.getUserId(), UserUtil.getUserId());
        assertEquals("TO_CTEATE_ROLE", me.getRegisterState());
    }

    @Test
    public void registerSmsCodeCountsDown() {
        String phone = newPhone();
        RegisterActivity a = start(RegisterActivity.class, null);
        type(a, R.id.et_phone, phone);
        click(a, R.id.tv_get_verify_code);
        waitForToast("短信发送成功");
        assertTrue(server.smsCode(phone).matches("\\d{6}"));
        // Right after the send, the label shows the full 60 seconds, rounded up by
        // CountDownTextView.
        assertEquals("60秒后重发", shown(a, R.id.tv_get_verify_code));
        later();
        // later() lets the main looper's clock run, and the label follows the timer's ticks.
        assertEquals("56秒后重发", shown(a, R.id.tv_get_verify_code));
        // Idling 57 more seconds passes the end of the timer, whose onFinish restores the original
        // label.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(57));
        assertEquals("获取验证码", shown(a, R.id.tv_get_verify_code));
    }

    @Test
    public void registerOpensCreateRole() {
        String phone = newPhone();
        RegisterActivity a = start(RegisterActivity.class, null);
        type(a, R.id.et_phone, phone);
        click(a, R.id.tv_get_verify_code);
        waitForToast("短信发送成功");
        fill(a, phone, server.smsCode(phone), " " + PW + " ", PW); // inputs are trimmed
        click(a, R.id.btn_register);
        waitFor(a::isFinishing);
        assertEquals(CreateRoleActivity.class.getName(), opened(a));
        User me = profile().value;
        assertEquals(me.getUserId(), UserUtil.getUserId());
        assertEquals("TO_CTEATE_ROLE", me.getRegisterState());
        // With cookies dropped, a login with the untrimmed PW returns the same id, so the server
        // stored the trimmed password.
        CookieUtil.clearAllCookies();
        assertEquals(me.getUserId(), login(phone, PW).value.getUserId());
    }

    @Test
    public void termsOpenInWebActivity() throws Exception {
        RegisterActivity a = start(RegisterActivity.class, null);
        click(a, R.id.tv_items);
        // WebActivity is started with the intent RegisterActivity sent, so its title and URL come
        // from that intent.
        WebActivity web = start(WebActivity.class, nextStarted(a));
        assertEquals("条款和隐私", shown(web, R.id.tv_title));
        WebView page = (WebView) web.findViewById(R.id.wv_action_web);
        assertEquals("file:///android_asset/service.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset proves the page the WebView loads is packaged with the app.
        web.getAssets().open("service.html").close();
    }

    // Keys other than back leave the page open; back with no history closes it
    @Test
    public void webPageClosesOnlyOnBack() {
        // An empty intent, so the page has no history to go back through.
        WebActivity web = start(WebActivity.class, new Intent());
        web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void registerLinksToLogin() {
        RegisterActivity a = start(RegisterActivity.class, null);
        click(a, R.id.tv_login);
        assertEquals(LoginActivity.class.getName(), opened(a));
        // The register screen closes itself when it hands over to login.
        assertTrue(a.isFinishing());
    }

    @Test
    public void resetSmsCodeCountsDown() {
        String phone = register();
        String registerCode = server.smsCode(phone);
        ResetPasswordActivity a = start(ResetPasswordActivity.class, null);
        type(a, R.id.et_phone, phone);
        click(a, R.id.tv_get_verify_code);
        waitForToast("短信发送成功");
        // The reset request must issue a new code rather than resend the registration one.
        assertNotEquals(registerCode, server.smsCode(phone));
        assertEquals("60秒后重发", shown(a, R.id.tv_get_verify_code));
    }

    @Test
    public void resetPasswordChangesIt() {
        String phone = register();
        ResetPasswordActivity a = start(ResetPasswordActivity.class, null);
        type(a, R.id.et_phone, phone);
        click(a, R.id.tv_get_verify_code);
        waitForToast("短信发送成功");
        fill(a, phone, server.smsCode(phone), "newpass1", "newpass1");
        click(a, R.id.btn_confirm_modify);
        waitForToast("修改成功");
        // A successful reset closes the screen.
        assertTrue(a.isFinishing());
        // The old password is now refused with the server's message, and the new one signs in the
        // same user.
        assertEquals("手机号或密码错误", login(phone, PW).error.getMessage());
        assertEquals(UserUtil.getUserId(), login(phone, "newpass1").value.getUserId());
    }

    @Test
    public void createRoleUploadsTheAvatar() throws Exception {
        register();
        CreateRoleActivity a = start(CreateRoleActivity.class, null);
        // With nothing filled, the first check to fail is the nickname, and the avatar is checked
        // next.
        tap(a, R.id.btn_my_property, "请输入昵称");
        // Surrounding spaces are trimmed before saving, as the stored nickname shows.
        type(a, R.id.et_nick_name, " 小八 ");
        tap(a, R.id.btn_my_property, "请选择用户头像");
        click(a, R.id.iv_avatar);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("SelectPhotoDialog") != null);
        // Picks the camera entry of the photo dialog, which must start an image capture intent.
        a.getFragmentManager().findFragmentByTag("SelectPhotoDialog").getView().findViewById(R.id.tv_camera).performClick();
        Intent camera = nextStarted(a);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 64×48 JPEG to headImage.jpg in the cache dir before the result arrives, where
        // the activity reads the shot.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(a.getCacheDir(), "headImage.jpg"));
        ImageView avatar = (ImageView) a.findViewById(R.id.iv_avatar);
        Drawable before = avatar.getDrawable();
        // Delivers RESULT_OK for the capture intent. The activity then crops, uploads and shows
        // the avatar.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> avatar.getDrawable() != before && avatar.getDrawable() != null); // the uploaded avatar shows
        click(a, R.id.rb_female);
        // Moves past the throttle window so the save tap reaches its handler.
        later();
        click(a, R.id.btn_my_property);
        waitFor(a::isFinishing);
        assertEquals(CreatePropertiesActivity.class.getName(), opened(a));
        User me = profile().value;
        assertEquals("小八", me.getNickname());
        // The server's stored value for female is the string FEMAIL.
        assertEquals("FEMAIL", me.getGender());
        assertEquals("TO_SET_NATURE", me.getRegisterState());
        // The cropped file is what was uploaded, so its bytes must equal those served at the
        // stored avatar URL.
        byte[] sent = Files.readAllBytes(new File(a.getCacheDir(), "headImage_crop.jpg").toPath());
        try (InputStream in = new URL(me.getAvatar().getUrl()).openStream()) {
            ByteArrayOutputStream held = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                held.write(b);
            }
            assertArrayEquals(sent, held.toByteArray());
        }
    }

    @Test
    public void pickNaturesUpToEight() {
        signUp("j10");
        CreatePropertiesActivity a = start(CreatePropertiesActivity.class, null);
        assertEquals("我的次元", shown(a, R.id.tv_title));
        ViewGroup tags = loadedTags(a);
        // With no tag picked, saving is refused.
        tap(a, R.id.btn_my_moe, "请至少选择一项");
        List<String> picked = new ArrayList<>();
        // Taps nine tags. The ninth is refused with a toast and not added, leaving eight in the
        // selected layout.
        for (int i = 0; i < 9; i++) {
            tags.getChildAt(i).performClick();
            picked.add(tag(tags, i));
        }
        assertEquals("只能选8个哦", ShadowToast.getTextOfLatestToast());
        assertEquals(8, ((ViewGroup) a.findViewById(R.id.selected_flow_layout)).getChildCount());
        // Saving sends the eight and opens the moe screen while this one stays open.
        tap(a, R.id.btn_my_moe, "更新成功");
        assertEquals(CreateMoeActivity.class.getName(), opened(a));
        assertFalse(a.isFinishing());
        User me = profile().value;
        // Only membership is compared, not order: the first eight tapped are the ones stored.
        assertEquals(new HashSet<>(picked.subList(0, 8)), new HashSet<>(me.getSecondaryElementNatures()));
        assertEquals("TO_SET_MOE", me.getRegisterState());
    }

    @Test
    public void skipNatures() {
        signUp("j11");
        CreatePropertiesActivity a = start(CreatePropertiesActivity.class, null);
        // Skip saves nothing, closes the screen and still moves on to the moe step.
        click(a, R.id.tv_skip);
        assertEquals(CreateMoeActivity.class.getName(), opened(a));
        assertTrue(a.isFinishing());
        assertTrue(profile().value.getSecondaryElementNatures().isEmpty());
    }

    @Test
    public void pickMoeOpensHome() {
        signUp("j12");
        // Sets natures directly so the user is at the moe step.
        call((Subscriber<Boolean> s) -> DataAccessUtil.updateNatures("宅", s));
        CreatePropertiesActivity natures = start(CreatePropertiesActivity.class, null); // left open by its save
        CreateMoeActivity a = start(CreateMoeActivity.class, null);
        assertEquals("我的萌点", shown(a, R.id.tv_title));
        ViewGroup tags = loadedTags(a);
        tap(a, R.id.btn_complete, "请至少选择一项");
        tags.getChildAt(0).performClick();
        tags.getChildAt(1).performClick();
        later();
        click(a, R.id.btn_complete);
        waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), opened(a));
        // Finishing onboarding also closes the natures screen left open earlier.
        assertTrue(natures.isFinishing());
        User me = profile().value;
        assertEquals(new HashSet<>(Arrays.asList(tag(tags, 0), tag(tags, 1))), new HashSet<>(me.getMoePoints()));
        assertEquals("COMPLETE", me.getRegisterState());
    }

    @Test
    public void skipMoe() {
        signUp("j13");
        CreateMoeActivity a = start(CreateMoeActivity.class, null);
        click(a, R.id.tv_skip);
        assertEquals(HomeActivity.class.getName(), opened(a));
        // Unlike skipping natures, skipping moe leaves its screen open behind home.
        assertFalse(a.isFinishing());
        assertTrue(profile().value.getMoePoints().isEmpty());
    }

    @Test
    public void logoutClearsTheSession() {
        signUp("j70");
        CreateMoeActivity other = start(CreateMoeActivity.class, null);
        SettingActivity a = start(SettingActivity.class, null);
        click(a, R.id.ll_exit);
        // Logout finishes every registered activity, not only the settings screen, and then opens
        // login.
        assertTrue(other.isFinishing());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened(a));
        assertEquals(-1, UserUtil.getUserId());
        // The server session is gone too, not just the stored id.
        assertEquals("请先登录", profile().error.getMessage());
    }

    @Test
    public void pleaseLoginFirstLogsOut() {
        signUp("j72");
        SettingActivity other = start(SettingActivity.class, null);
        CookieUtil.clearAllCookies(); // the session is gone, as when the server drops it
        CreatePropertiesActivity a = start(CreatePropertiesActivity.class, null);
        // A screen whose load needs the session gets 请先登录 from the server, which logs the app out.
        waitForToast("请先登录");
        assertTrue(a.isFinishing());
        assertTrue(other.isFinishing());
        assertEquals(-1, UserUtil.getUserId());
        // Read from the application, not an activity. The intent carries NEW_TASK with CLEAR_TASK,
        // so the old task is replaced.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    // RegisterActivity.isRegisterInputRight, ResetPasswordActivity's copy and VerifyUtils: the first failing check speaks.
    @Test
    public void registerAndResetInputChecksInOrder() {
        String phone = register();
        Activity[] screens = {start(RegisterActivity.class, null), start(ResetPasswordActivity.class, null)};
        int[] buttons = {R.id.btn_register, R.id.btn_confirm_modify};
        for (int i = 0; i < 2; i++) {
            Activity a = screens[i];
            // Ten digits fail the phone check before any other field is looked at.
            fill(a, "1390000000", "", "", "");
            tap(a, buttons[i], "请输入正确的手机号");
            // A code of one space counts as empty, so the code is trimmed before the check.
            fill(a, phone, " ", "", "");
            tap(a, buttons[i], "请输入验证码");
            // An empty password fails before the confirm field is compared.
            fill(a, phone, "123456", "", "x");
            tap(a, buttons[i], "请输入密码");
            // Five characters break VerifyUtils' length rule.
            fill(a, phone, "123456", "12345", "12345");
            tap(a, buttons[i], "密码长度为6-16位");
            fill(a, phone, "123456", PW, "secret2");
            tap(a, buttons[i], "两次密码输入不一致");
        }
        // past the checks, the server's answer is shown
        fill(screens[1], phone, "000000", PW, PW);
        // Only reset is sent. A wrong code comes back as the server's message, and the screen
        // stays open.
        tap(screens[1], buttons[1], "验证码错误");
        assertFalse(screens[1].isFinishing());
    }

    @Test
    public void loginChecksAndServerError() {
        String phone = register();
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.et_phone, "1390000000");
        tap(a, R.id.btn_login, "请输入正确的手机号");
        type(a, R.id.et_phone, phone);
        // A valid number with an empty password is stopped locally.
        tap(a, R.id.btn_login, "请输入密码");
        type(a, R.id.et_password, "wrong12");
        // wrong12 passes the local checks, so this toast is the server's reply.
        tap(a, R.id.btn_login, "手机号或密码错误");
        assertFalse(a.isFinishing());
    }

    // the SMS buttons: register checks the number's form, reset only its presence; the countdown starts with the request
    @Test
    public void smsChecksAndServerErrors() {
        String phone = register();
        RegisterActivity r = start(RegisterActivity.class, null);
        type(r, R.id.et_phone, "1390000000");
        tap(r, R.id.tv_get_verify_code, "请输入正确的手机号");
        assertEquals("获取验证码", shown(r, R.id.tv_get_verify_code));
        type(r, R.id.et_phone, phone);
        // A registered number passes the form check, but the server refuses it. The countdown
        // still runs because it starts with the request.
        tap(r, R.id.tv_get_verify_code, "该手机号已注册");
        assertTrue(shown(r, R.id.tv_get_verify_code).endsWith("秒后重发"));
        ResetPasswordActivity a = start(ResetPasswordActivity.class, null);
        // Reset with an empty phone asks only for presence.
        tap(a, R.id.tv_get_verify_code, "请输入手机号");
        type(a, R.id.et_phone, newPhone());
        tap(a, R.id.tv_get_verify_code, "该手机号未注册");
        assertTrue(shown(a, R.id.tv_get_verify_code).endsWith("秒后重发"));
    }

    // LoginActivity.goNext routes as RegisterActivity.goNext: role, natures, moe, home
    @Test
    public void loginFollowsRegisterState() {
        String phone = register();
        ImageDetail avatar = new ImageDetail();
        // An avatar URL on the test server, set without uploading, since createRole only needs an
        // ImageDetail.
        avatar.setUrl(server.url() + "avatar.png");
        // Each direct call advances the register state one step, and the next login must route to
        // the following screen.
        call((Subscriber<Boolean> s) -> DataAccessUtil.createRole(avatar, "路由", "MALE", s));
        assertEquals(CreatePropertiesActivity.class.getName(), signInFromLogin(phone));
        call((Subscriber<Boolean> s) -> DataAccessUtil.updateNatures("宅", s));
        assertEquals(CreateMoeActivity.class.getName(), signInFromLogin(phone));
        call((Subscriber<Boolean> s) -> DataAccessUtil.updatePoints("傲娇", s));
        assertEquals(HomeActivity.class.getName(), signInFromLogin(phone));
    }

    // CookieManger keeps the session on the device: a new jar after a restart still signs the app's requests
    @Test
    public void sessionCookieOutlivesRestart() {
        // A new jar reloads the preferences into the shared static map, as an app restart would.
        new CookieManger(RuntimeEnvironment.getApplication());
        User me = signUp("cookie");
        new CookieManger(RuntimeEnvironment.getApplication());
        assertEquals(me.getUserId(), profile().value.getUserId());
        CookieUtil.clearAllCookies();
        // After clearing, even a freshly loaded jar has no session to send.
        new CookieManger(RuntimeEnvironment.getApplication());
        assertEquals("请先登录", profile().error.getMessage());
    }
}
