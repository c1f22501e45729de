/*
 * Shared base for the app's Robolectric tests. It starts one YoooServer for the whole run, points
 * the app at it through system properties, and gives tests blocking helpers. call sends a
 * DataAccessUtil request with a Subscriber and pumps the main looper through waitFor until that
 * subscriber finishes, so app code posted to the main thread runs while the test waits. signUp
 * registers and signs in a fresh user, changing who acts in every later request. Two @Before hooks
 * and one @After reset state that would otherwise leak between tests.
 */
package com.valritro.yooo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.server.YoooServer;
import com.valritro.yooo.service.DataAccessUtil;
import com.valritro.yooo.utils.UserUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Scheduler;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement server, started once and named to the
 * app through the yooo.server and yooo.upload settings before DataAccessUtil is first used.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class YoooTest {
    /**
     * Static, so every test class shares one server and switches such as down.
     */
    protected static final YoooServer server;
    /**
     * Counts the numbers handed out by newPhone, so each sign-up in the run gets a new phone.
     */
    private static int sPhones;
    /**
     * Remembers each signed-up user's phone by user id, for signIn.
     */
    private static final Map<Integer, String> sPhoneOf = new HashMap<>();

    static {
        // A static initializer cannot throw checked exceptions, so a failed start is rethrown
        // unchecked and the class fails to load.
        try {
            server = YoooServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Both settings are made in the same initializer, right after the start, so they exist
        // before any test touches the app.
        System.setProperty("yooo.server", server.url());
        System.setProperty("yooo.upload", server.uploadHost());
    }

    /**
     * RxView throttles read Schedulers.computation().now(), the JVM clock (rx is not instrumented); here it follows
     * Robolectric's clock, so later() opens the next tap.
     */
    @Before
    public void throttlesFollowRobolectricClock() {
        // Only now() changes; scheduling is delegated to the original scheduler's workers.
        RxJavaHooks.setOnComputationScheduler(s -> new Scheduler() {
            @Override
            public Worker createWorker() {
                return s.createWorker();
            }

            @Override
            public long now() {
                return SystemClock.uptimeMillis();
            }
        });
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the first test's cache dir; every test has a new one.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, reached by reflection; clearing it makes the next
        // lookup build roots for the current test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void realClockForThrottles() {
        // Passing null restores RxJava's default computation scheduler for the next test.
        RxJavaHooks.setOnComputationScheduler(null);
    }

    interface Request<T> {
        void send(Subscriber<T> subscriber);
    }

    /** What a request's subscriber got: the value, or the error. */
    static class Reply<T> {
        /**
         * value holds the last onNext, and error is set only by onError. Both are written before
         * done, which is volatile, so a reader that sees done true also sees them.
         */
        T value;
        Throwable error;
        volatile boolean done;
    }

    /** Sends a request through DataAccessUtil and waits for its subscriber to finish. */
    protected static <T> Reply<T> call(Request<T> request) {
        final Reply<T> reply = new Reply<>();
        // The subscriber may be called on another thread. done is set on completion or on error,
        // so waitFor ends in both cases.
        request.send(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                reply.done = true;
            }

            @Override
            public void onError(Throwable e) {
                reply.error = e;
                reply.done = true;
            }

            @Override
            public void onNext(T t) {
                reply.value = t;
            }
        });
        // A request that never finishes fails here once waitFor times out.
        waitFor(() -> reply.done);
        return reply;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) {
        // Robolectric's clock stands still, so the loop counts real sleeps instead.
        try {
            // 500 rounds of 20 ms sleeps give the 10 s limit. The looper is idled before each
            // check so main-thread callbacks run in between.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
            // fail throws an AssertionError, which is an Error and so is not caught below; only
            // exceptions from the condition are wrapped.
            fail("timed out");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the clock past the 3 s that the screens' throttled buttons wait between taps. */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String newPhone() {
        // Zero-padded to 8 digits after the prefix, so the first call gives the prefix followed by
        // 00000001, eleven digits in all.
        return String.format("139%08d", ++sPhones);
    }

    /** A new user, signed up and signed in as the app does it, with a role and a nickname. */
    protected static User signUp(String nickname) {
        String phone = newPhone();
        // Asks the server to issue a code, which server.smsCode then reads back to finish
        // registering.
        call((Subscriber<Boolean> s) -> DataAccessUtil.registerSMS(phone, s));
        User user = call((Subscriber<User> s) ->
                DataAccessUtil.register(phone, "secret1", server.smsCode(phone), s)).value;
        // The app's current user becomes this one, so every request after this acts as the new
        // user.
        UserUtil.setUserId(user.getUserId());
        ImageDetail avatar = new ImageDetail();
        avatar.setUrl(server.url() + "avatar.png");
        call((Subscriber<Boolean> s) -> DataAccessUtil.createRole(avatar, nickname, "MALE", s));
        // Set locally so the returned User carries the nickname that createRole stored.
        user.setNickname(nickname);
        sPhoneOf.put(user.getUserId(), phone);
        return user;
    }

    /** Signs in again as a user made by signUp. */
    protected static void signIn(User user) {
        call((Subscriber<User> s) -> DataAccessUtil.login(sPhoneOf.get(user.getUserId()), "secret1", s));
        UserUtil.setUserId(user.getUserId());
    }

    /** Publishes a topic as the signed-in user and returns it as the server holds it. */
    protected static Topic publish(String content, String category, String... tags) {
        Topic topic = new Topic();
        topic.setContent(content);
        topic.setCategory(category);
        topic.setTags(Arrays.asList(tags));
        topic.setImages(new ArrayList<ImageDetail>());
        // The topic is sent with an empty image list; a false reply fails the test before the
        // lookup.
        assertTrue(call((Subscriber<Boolean> s) -> DataAccessUtil.publishTopic(topic, s)).value);
        // Asks for one topic of the user's own list and takes it as the one just published.
        return call((Subscriber<java.util.List<Topic>> s) -> DataAccessUtil.myTopics("1", "1", s)).value.get(0);
    }

    protected static <A extends Activity> A start(Class<A> cls, Intent intent) {
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        // An always-true condition still idles the main looper once, running work posted during
        // setup.
        waitFor(() -> true);
        return activity;
    }

    protected static Intent nextStarted(Activity activity) {
        // Removes and returns the next intent the activity started, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
