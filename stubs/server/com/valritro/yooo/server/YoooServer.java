// Stands in for the app's REST server (service/APIService) and for Qiniu's form-upload host: in memory, 127.0.0.1 only.
package com.valritro.yooo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Every API reply is HTTP 200 {"suc","body","message"}. Qiniu form upload is POST / on the same port; stored files
 * are served at /files/{key}. Usage: {@code YoooServer s = YoooServer.start(0); s.url(); s.smsCode(mobile); s.stop();}
 */
public class YoooServer {
    public static final String COOKIE = "YOOO_SESSION";
    static final String AK = "yooo-ak";
    static final String DATA = "stubs/server/com/valritro/yooo/server/data.json";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final JsonObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mSecret = new byte[20];
    private final List<Route> mRoutes = new ArrayList<>();
    private int mUserSeq;
    private int mIdSeq; // topics and comments share one sequence: topic/{id}/agree takes either
    private long mOrder;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, Sms> mSms = new HashMap<>();
    private final Map<String, String> mLastSms = new HashMap<>();
    private final Map<Integer, Topic> mTopics = new LinkedHashMap<>();
    private final Map<Integer, Comment> mComments = new LinkedHashMap<>();
    private final List<Notice> mNotices = new ArrayList<>();
    private final List<String[]> mReports = new ArrayList<>();
    private final Map<String, Part> mFiles = new HashMap<>();

    static class User {
        int id;
        String mobile, password, source, openSource, openId, accessToken, nickname, gender, description;
        JsonElement avatar, cover;
        List<String> natures = new ArrayList<>(), moes = new ArrayList<>();
        LinkedHashMap<Integer, Long> follows = new LinkedHashMap<>(), visitors = new LinkedHashMap<>();
    }

    static class Topic {
        int id, authorId, originalId, originalAuthorId;
        long time;
        String content, category, forwardMessage;
        JsonArray images;
        List<String> tags = new ArrayList<>();
        boolean original, forward;
        Set<Integer> agreed = new LinkedHashSet<>();
        Map<Integer, Long> favs = new HashMap<>();
    }

    static class Comment {
        int id, topicId, authorId;
        long time;
        String content;
        JsonArray images;
        Set<Integer> agreed = new LinkedHashSet<>();
    }

    static class Notice {
        int id, toUser, fromUser, associateId;
        String category, content;
        long time;
        boolean read;
    }

    static class Sms {
        String code;
        long sent;
    }

    static class Part {
        String type;
        byte[] data;
    }

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    interface Handler {
        Object go(Req r) throws Exception;
    }

    static class Route {
        String method;
        String[] segs;
        boolean pub;
        Handler h;
    }

    class Req {
        HttpExchange ex;
        List<String> p = new ArrayList<>();
        Map<String, String> q = new HashMap<>(), form = new HashMap<>();
        byte[] body;
        User me;

        String p(int i) {
            return p.get(i);
        }

        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return host == null ? url() : "http://" + host + "/";
        }
    }

    private YoooServer(int port) throws IOException {
        mRandom.nextBytes(mSecret);
        InputStream in = YoooServer.class.getResourceAsStream("data.json");
        if (in == null) {
            in = Files.newInputStream(Paths.get(DATA));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            mData = new JsonParser().parse(reader).getAsJsonObject();
        }
        JsonArray banners = mData.getAsJsonArray("banners");
        for (int i = 0; i < banners.size(); i++) {
            BufferedImage img = new BufferedImage(720, 300, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.decode(banners.get(i).getAsJsonObject().get("color").getAsString()));
            g.fillRect(0, 0, 720, 300);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            Part part = new Part();
            part.type = "image/png";
            part.data = out.toByteArray();
            mFiles.put("banner/" + (i + 1) + ".png", part);
        }
        routes();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts on 127.0.0.1:port; 0 picks a free port. */
    public static YoooServer start(int port) throws IOException {
        return new YoooServer(port);
    }

    /** Base URL for the app (system property yooo.server), e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Upload host for the app (system property yooo.upload), e.g. http://127.0.0.1:8080 */
    public String uploadHost() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The last SMS code issued for this mobile (register or reset), or null. */
    public synchronized String smsCode(String mobile) {
        return mLastSms.get(mobile);
    }

    /** While set, every REST call answers HTTP 503, as when the network or the server is down. */
    public volatile boolean down;

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        YoooServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("YoooServer at " + s.url() + " (-Dyooo.server=" + s.url() + " -Dyooo.upload=" + s.uploadHost() + ")");
    }

    // Wall clock from java.time: Robolectric rewrites System.currentTimeMillis() in the classes it loads.
    static long now() {
        return Instant.now().toEpochMilli();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (method.equals("POST") && path.equals("/")) {
                upload(ex, body);
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                Part f;
                synchronized (this) {
                    f = mFiles.get(decode(path.substring(7)));
                }
                if (f == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, f.type, f.data);
                }
            } else if (method.equals("GET") && path.startsWith("/share/topic/")) {
                send(ex, 200, "text/html; charset=utf-8", share(decode(path.substring(13))).getBytes(StandardCharsets.UTF_8));
            } else if (down) {
                send(ex, 503, "text/plain", new byte[0]);
            } else {
                api(ex, method, path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        JsonObject env = new JsonObject();
        try {
            List<String> segs = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(decode(s));
                }
            }
            Req r = new Req();
            Route route = null;
            for (Route rt : mRoutes) {
                if (rt.method.equals(method) && rt.segs.length == segs.size() && match(rt.segs, segs, r.p)) {
                    route = rt;
                    break;
                }
                r.p.clear();
            }
            if (route == null) {
                throw new Fail("接口不存在");
            }
            r.ex = ex;
            r.body = body;
            parse(ex.getRequestURI().getRawQuery(), r.q, false);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), r.form, true);
            }
            Object result;
            synchronized (this) {
                r.me = sessionUser(ex);
                if (!route.pub && r.me == null) {
                    throw new Fail("请先登录");
                }
                result = route.h.go(r);
            }
            env.addProperty("suc", true);
            if (result != null) {
                env.add("body", GSON.toJsonTree(result));
            }
            env.addProperty("message", "");
        } catch (Fail f) {
            env.addProperty("suc", false);
            env.addProperty("message", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            env.addProperty("suc", false);
            env.addProperty("message", "服务器错误");
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean match(String[] pattern, List<String> segs, List<String> params) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*")) {
                params.add(segs.get(i));
            } else if (!pattern[i].equals(segs.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // In a query or path "+" is a literal plus; in a form body it is a space.
    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            throw new Fail("参数错误");
        }
    }

    private static void parse(String text, Map<String, String> into, boolean form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(form ? k.replace("+", " ") : k), decode(form ? v.replace("+", " ") : v));
        }
    }

    private User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && mSessions.containsKey(kv[1])) {
                        return mUsers.get(mSessions.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }

    private User signIn(Req r, User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(sid, u.id);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; Max-Age=2592000; HttpOnly");
        return u;
    }

    // ---------------------------------------------------------------- routes

    private void route(String method, String pattern, boolean pub, Handler h) {
        Route r = new Route();
        r.method = method;
        r.segs = pattern.split("/");
        r.pub = pub;
        r.h = h;
        mRoutes.add(r);
    }

    private void routes() {
        route("GET", "version/android", true, r -> mData.get("version"));
        route("GET", "file/image", false, r -> token("image/", r));
        route("GET", "file/avatar", false, r -> token("avatar/", r));
        route("POST", "user/auth", true, r -> {
            User u = byMobile(r.form.get("mobile"));
            if (u == null || u.password == null || !u.password.equals(r.form.get("password"))) {
                throw new Fail("手机号或密码错误");
            }
            return user(signIn(r, u), u);
        });
        route("POST", "user/reset_sms", true, r -> sms(r.q.get("mobile"), "reset"));
        route("POST", "user/reset_password", true, r -> {
            JsonObject j = r.json();
            User u = byMobile(str(j, "mobile"));
            if (u == null) {
                throw new Fail("该手机号未注册");
            }
            checkPassword(str(j, "password"));
            useCode("reset", u.mobile, str(j, "smsCode"));
            u.password = str(j, "password");
            return null;
        });
        route("POST", "user/register_sms", true, r -> sms(r.q.get("mobile"), "register"));
        route("POST", "user", true, r -> {
            JsonObject j = r.json();
            String mobile = str(j, "mobile");
            checkMobile(mobile);
            if (byMobile(mobile) != null) {
                throw new Fail("该手机号已注册");
            }
            checkPassword(str(j, "password"));
            useCode("register", mobile, str(j, "smsCode"));
            User u = newUser();
            u.mobile = mobile;
            u.password = str(j, "password");
            u.source = str(j, "source");
            return user(signIn(r, u), u);
        });
        route("POST", "user/open", true, r -> {
            JsonObject j = r.json();
            String openId = str(j, "openId"), openSource = str(j, "openSource"), accessToken = str(j, "accessToken");
            if (empty(openId) || empty(openSource) || empty(accessToken)) {
                throw new Fail("登录参数错误");
            }
            User u = null;
            for (User x : mUsers.values()) {
                if (openId.equals(x.openId) && openSource.equals(x.openSource)) {
                    u = x;
                }
            }
            if (u == null) {
                u = newUser();
                u.openId = openId;
                u.openSource = openSource;
                u.source = str(j, "source");
            }
            u.accessToken = accessToken;
            return user(signIn(r, u), u);
        });
        route("GET", "userprofile", false, r -> user(r.me, r.me));
        route("GET", "userprofile/*", false, r -> {
            User u = user(r.p(0));
            if (u != r.me) {
                u.visitors.remove(r.me.id);
                u.visitors.put(r.me.id, ++mOrder);
            }
            return user(u, r.me);
        });
        route("POST", "account/change_password", false, r -> {
            if (r.me.password == null || !r.me.password.equals(r.form.get("old_password"))) {
                throw new Fail("原密码错误");
            }
            checkPassword(r.form.get("new_password"));
            r.me.password = r.form.get("new_password");
            return null;
        });
        route("POST", "userprofile/role", false, r -> {
            JsonObject j = r.json();
            r.me.nickname = nickname(str(j, "nickname"));
            r.me.gender = str(j, "gender");
            if (!empty(str(obj(j.get("avatar")), "url"))) {
                r.me.avatar = j.get("avatar");
            }
            return null;
        });
        route("GET", "ad/slideshow", true, r -> {
            List<Object> list = new ArrayList<>();
            JsonArray banners = mData.getAsJsonArray("banners");
            for (int i = 0; i < banners.size(); i++) {
                String title = banners.get(i).getAsJsonObject().get("title").getAsString();
                list.add(map("image", map("url", r.base() + "files/banner/" + (i + 1) + ".png"), "title", title));
            }
            return list;
        });
        route("GET", "relation/*/follows/*/*", false, r -> users(page(reversed(user(r.p(0)).follows.keySet()), r), r.me));
        route("GET", "relation/*/fans/*/*", false, r -> users(page(fans(user(r.p(0))), r), r.me));
        route("POST", "relation/follow/*", false, r -> {
            User u = user(r.p(0));
            if (u == r.me) {
                throw new Fail("不能关注自己");
            }
            if (!r.me.follows.containsKey(u.id)) {
                r.me.follows.put(u.id, ++mOrder);
                notice(u.id, r.me.id, "system", "关注了你", r.me.id);
            }
            return null;
        });
        route("DELETE", "relation/follow/*", false, r -> {
            r.me.follows.remove(user(r.p(0)).id);
            return null;
        });
        route("GET", "relation/visitors/*", false, r -> {
            List<Integer> ids = reversed(r.me.visitors.keySet());
            return users(ids.subList(0, Math.min(ids.size(), positive(r.p(0)))), r.me);
        });
        route("GET", "relation/friends", false, r -> {
            List<Object> list = new ArrayList<>();
            for (int id : reversed(r.me.follows.keySet())) {
                User u = mUsers.get(id);
                if (u.follows.containsKey(r.me.id)) {
                    list.add(map("userId", u.id, "nickname", u.nickname, "avatar", str(obj(u.avatar), "url")));
                }
            }
            return list;
        });
        route("GET", "topic/friend_topics/*/*", false, r -> topics(page(newest(mTopics.values(),
                t -> t.authorId == r.me.id || r.me.follows.containsKey(t.authorId)), r), r.me));
        route("GET", "home", false, r -> map());
        route("GET", "tag/secondary_element_natures", false, r -> mData.get("secondaryElementNatures"));
        route("GET", "userprofile/recommand/*/*", false, r -> users(page(ids(newest(mUsers.values(),
                u -> u != r.me && u.nickname != null && !r.me.follows.containsKey(u.id))), r), r.me));
        route("GET", "topic/topics/*/*", false, r -> {
            String category = r.q.get("category");
            return topics(page(newest(mTopics.values(), t -> empty(category) || category.equals(t.category)), r), r.me);
        });
        route("GET", "topic/recommands", false, r -> {
            List<Topic> list = newest(mTopics.values(), t -> !t.forward);
            list.sort((a, b) -> hot(b) - hot(a));
            return topics(list.subList(0, Math.min(list.size(), 20)), r.me);
        });
        route("GET", "topic/mytopics/*/*", false, r -> topics(page(newest(mTopics.values(), t -> t.authorId == r.me.id), r), r.me));
        route("GET", "topic/search/*/*", false, r -> {
            String key = lower(r.q.get("key"));
            return topics(page(key.isEmpty() ? new ArrayList<>() : newest(mTopics.values(), t -> lower(t.content).contains(key)
                    || lower(t.category).contains(key) || lower(String.join(" ", t.tags)).contains(key)
                    || lower(mUsers.get(t.authorId).nickname).contains(key)), r), r.me);
        });
        route("GET", "userprofile/search/*/*", false, r -> {
            String key = lower(r.q.get("key"));
            return users(page(ids(newest(mUsers.values(), u -> !key.isEmpty() && lower(u.nickname).contains(key))), r), r.me);
        });
        route("POST", "userprofile/avatar", false, r -> r.me.avatar = image(r.json()));
        route("POST", "userprofile/cover", false, r -> r.me.cover = image(r.json()));
        route("POST", "userprofile/nickname", false, r -> r.me.nickname = nickname(r.q.get("nickname")));
        route("POST", "userprofile/description", false, r -> {
            String d = r.q.get("description") == null ? "" : r.q.get("description").trim();
            if (d.codePointCount(0, d.length()) > 40) {
                throw new Fail("签名最多40个字");
            }
            return r.me.description = d;
        });
        route("POST", "userprofile/moe_points", false, r -> r.me.moes = elements(r.q.get("values"), "moePoints"));
        route("POST", "userprofile/secondary_element_natures", false,
                r -> r.me.natures = elements(r.q.get("values"), "secondaryElementNatures"));
        route("GET", "tag/moe_points", false, r -> mData.get("moePoints"));
        route("POST", "userprofile/list", false, r -> {
            Part part = multipart(r.body, r.ex.getRequestHeaders().getFirst("Content-Type")).get("body");
            List<Integer> ids = new ArrayList<>();
            if (part != null) {
                for (JsonElement e : new JsonParser().parse(new String(part.data, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    User u = mUsers.get(id(e.getAsString()));
                    if (u != null) {
                        ids.add(u.id);
                    }
                }
            }
            return users(ids, r.me);
        });
        route("POST", "topic", false, r -> {
            JsonObject j = r.json();
            String content = trim(str(j, "content")), category = trim(str(j, "category"));
            if (content.isEmpty()) {
                throw new Fail("内容不能为空");
            }
            if (category.isEmpty()) {
                throw new Fail("请选择分类");
            }
            List<String> tags = new ArrayList<>();
            if (j.get("tags") != null && j.get("tags").isJsonArray()) {
                for (JsonElement e : j.getAsJsonArray("tags")) {
                    String tag = e.isJsonNull() ? "" : e.getAsString().trim();
                    if (!tag.isEmpty()) {
                        tags.add(tag);
                    }
                    if (tags.size() > 3 || tag.codePointCount(0, tag.length()) > 8) {
                        throw new Fail("标签最多3个，每个最多8个字");
                    }
                }
            }
            Topic t = newTopic(r.me);
            t.tags = tags;
            t.content = content;
            t.category = category;
            t.images = images(j.get("images"));
            t.original = bool(j, "original") || bool(j, "isOriginal");
            mTopics.put(t.id, t);
            return topic(t, r.me);
        });
        route("GET", "topic/favourites/*/*", false, r -> {
            List<Topic> list = newest(mTopics.values(), t -> t.favs.containsKey(r.me.id));
            list.sort((a, b) -> Long.compare(b.favs.get(r.me.id), a.favs.get(r.me.id)));
            return topics(page(list, r), r.me);
        });
        route("GET", "topic/othertopics/*/*", false, r -> {
            User u = user(r.q.get("userId"));
            return topics(page(newest(mTopics.values(), t -> t.authorId == u.id), r), r.me);
        });
        route("GET", "topic/*", false, r -> topic(topic(r.p(0)), r.me));
        route("DELETE", "topic/*", false, r -> {
            Topic t = topic(r.p(0));
            if (t.authorId != r.me.id) {
                throw new Fail("无权删除");
            }
            mTopics.remove(t.id);
            mComments.values().removeIf(c -> c.topicId == t.id);
            mNotices.removeIf(n -> n.category.equals("user") && n.associateId == t.id);
            return null;
        });
        route("POST", "topic/*/agree", false, r -> agree(r, true));
        route("DELETE", "topic/*/agree", false, r -> agree(r, false));
        route("GET", "topic/*/comment/*/*", false, r -> {
            Topic t = topic(r.p(0));
            List<Object> list = new ArrayList<>();
            for (Comment c : page(newest(mComments.values(), c -> c.topicId == t.id), r)) {
                User a = mUsers.get(c.authorId);
                list.add(map("id", c.id, "topicId", c.id, "authorId", a.id, "authorName", trim(a.nickname), "authorAvatar", a.avatar,
                        "publishTime", c.time, "content", c.content, "agrees", c.agreed.size(), "agreed", c.agreed.contains(r.me.id),
                        "images", c.images));
            }
            return list;
        });
        route("POST", "topic/*/comment", false, r -> {
            Topic t = topic(r.p(0));
            JsonObject j = r.json();
            Comment c = new Comment();
            c.content = trim(str(j, "content"));
            if (c.content.isEmpty()) {
                throw new Fail("评论不能为空");
            }
            c.id = ++mIdSeq;
            c.topicId = t.id;
            c.authorId = r.me.id;
            c.time = now();
            c.images = images(j.get("images"));
            mComments.put(c.id, c);
            notice(t.authorId, r.me.id, "user", "评论了你的话题", t.id);
            return null;
        });
        route("POST", "topic/*/share", false, r -> r.base() + "share/topic/" + topic(r.p(0)).id);
        route("POST", "topic/*/forward", false, r -> {
            Topic t = topic(r.p(0));
            Topic root = t.forward ? mTopics.get(t.originalId) : t;
            if (root == null) {
                throw new Fail("原话题已删除");
            }
            Topic f = newTopic(r.me);
            f.forward = true;
            f.forwardMessage = trim(r.q.get("message"));
            f.originalId = root.id;
            f.originalAuthorId = root.authorId;
            f.content = root.content;
            f.images = images(root.images);
            f.category = root.category;
            f.tags.addAll(root.tags);
            mTopics.put(f.id, f);
            notice(root.authorId, r.me.id, "user", "转发了你的话题", root.id);
            return null;
        });
        route("GET", "topic/*/forwards/*/*", false, r -> {
            int id = id(r.p(0));
            return topics(page(newest(mTopics.values(), t -> t.forward && t.originalId == id), r), r.me);
        });
        route("POST", "topic/*/favourite", false, r -> {
            Topic t = topic(r.p(0));
            if (!t.favs.containsKey(r.me.id)) {
                t.favs.put(r.me.id, ++mOrder);
            }
            return null;
        });
        route("DELETE", "topic/*/favourite", false, r -> {
            topic(r.p(0)).favs.remove(r.me.id);
            return null;
        });
        route("POST", "report/topic/*", false, r -> {
            Topic t = topic(r.p(0));
            String grievance = trim(r.form.get("grievance"));
            if (grievance.isEmpty()) {
                throw new Fail("请填写举报内容");
            }
            mReports.add(new String[]{String.valueOf(r.me.id), String.valueOf(t.id), grievance});
            System.out.println("REPORT topic " + t.id + " by user " + r.me.id + ": " + grievance);
            return null;
        });
        route("GET", "notice/*/count", false, r -> {
            String category = category(r.p(0));
            return newest(mNotices, n -> n.toUser == r.me.id && n.category.equals(category) && !n.read).size();
        });
        route("GET", "notice/*/*/*", false, r -> {
            String category = category(r.p(0));
            List<Object> list = new ArrayList<>();
            for (Notice n : page(newest(mNotices, n -> n.toUser == r.me.id && n.category.equals(category)), r)) {
                User from = mUsers.get(n.fromUser);
                list.add(map("id", n.id, "category", n.category, "content", n.content, "associateId", n.associateId,
                        "fromUserId", from.id, "fromUserName", from.nickname, "fromUserAvatar", from.avatar, "createTime", n.time,
                        "read", n.read));
                n.read = true;
            }
            return list;
        });
    }

    // ---------------------------------------------------------------- users, SMS, profile

    private User newUser() {
        User u = new User();
        u.id = ++mUserSeq;
        mUsers.put(u.id, u);
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : mUsers.values()) {
            if (u.mobile != null && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private User user(String id) {
        User u = mUsers.get(id(id));
        if (u == null) {
            throw new Fail("用户不存在");
        }
        return u;
    }

    private static void checkMobile(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Fail("手机号格式不正确");
        }
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6 || password.length() > 16) {
            throw new Fail("密码长度为6-16位");
        }
    }

    private Object sms(String mobile, String purpose) {
        checkMobile(mobile);
        boolean registered = byMobile(mobile) != null;
        if (purpose.equals("register") && registered) {
            throw new Fail("该手机号已注册");
        }
        if (purpose.equals("reset") && !registered) {
            throw new Fail("该手机号未注册");
        }
        Sms old = mSms.get(purpose + mobile);
        if (old != null && now() - old.sent < 60_000) {
            throw new Fail("发送太频繁，请稍后再试");
        }
        Sms sms = new Sms();
        sms.code = String.format("%06d", mRandom.nextInt(1_000_000));
        sms.sent = now();
        mSms.put(purpose + mobile, sms);
        mLastSms.put(mobile, sms.code);
        System.out.println("SMS " + purpose + " " + mobile + " -> " + sms.code);
        return null;
    }

    private void useCode(String purpose, String mobile, String code) {
        Sms sms = mSms.get(purpose + mobile);
        if (sms == null || !sms.code.equals(code)) {
            throw new Fail("验证码错误");
        }
        mSms.remove(purpose + mobile);
        if (now() - sms.sent > 600_000) {
            throw new Fail("验证码已过期");
        }
    }

    private static String nickname(String nickname) {
        String n = trim(nickname);
        if (n.isEmpty()) {
            throw new Fail("昵称不能为空");
        }
        if (n.codePointCount(0, n.length()) > 15) {
            throw new Fail("昵称最多15个字");
        }
        return n;
    }

    private List<String> elements(String values, String catalogue) {
        Set<String> known = new LinkedHashSet<>();
        for (JsonElement e : mData.getAsJsonArray(catalogue)) {
            known.add(e.getAsJsonObject().get("id").getAsString());
        }
        Set<String> picked = new LinkedHashSet<>();
        for (String v : trim(values).split(",")) {
            if (known.contains(v.trim())) {
                picked.add(v.trim());
            }
        }
        if (picked.size() > 8) {
            throw new Fail("最多选择8个");
        }
        return new ArrayList<>(picked);
    }

    private static JsonObject image(JsonObject j) {
        if (empty(str(j, "url"))) {
            throw new Fail("图片地址不能为空");
        }
        return j;
    }

    private static String state(User u) {
        return u.nickname == null ? "TO_CTEATE_ROLE" : u.natures.isEmpty() ? "TO_SET_NATURE" : u.moes.isEmpty() ? "TO_SET_MOE" : "COMPLETE";
    }

    private List<Integer> fans(User u) {
        List<Integer> fans = new ArrayList<>();
        for (User x : mUsers.values()) {
            if (x.follows.containsKey(u.id)) {
                fans.add(x.id);
            }
        }
        fans.sort((a, b) -> Long.compare(mUsers.get(b).follows.get(u.id), mUsers.get(a).follows.get(u.id)));
        return fans;
    }

    private Map<String, Object> user(User u, User viewer) {
        return map("userId", u.id, "mobile", u == viewer ? u.mobile : null, "nickname", u.nickname, "gender", u.gender,
                "avatar", u.avatar, "cover", u.cover, "description", u.description, "follows", u.follows.size(),
                "fans", fans(u).size(), "visitors", u.visitors.size(), "moePoints", u.moes, "secondaryElementNatures", u.natures,
                "followed", viewer.follows.containsKey(u.id), "registerState", state(u));
    }

    private List<Object> users(List<Integer> ids, User viewer) {
        List<Object> list = new ArrayList<>();
        for (int id : ids) {
            list.add(user(mUsers.get(id), viewer));
        }
        return list;
    }

    // ---------------------------------------------------------------- topics, notices

    private Topic newTopic(User me) {
        Topic t = new Topic();
        t.id = ++mIdSeq;
        t.authorId = me.id;
        t.time = now();
        return t;
    }

    private Topic topic(String id) {
        Topic t = mTopics.get(id(id));
        if (t == null) {
            throw new Fail("话题不存在");
        }
        return t;
    }

    private int hot(Topic t) {
        return t.agreed.size() + newest(mComments.values(), c -> c.topicId == t.id).size()
                + newest(mTopics.values(), f -> f.forward && f.originalId == t.id).size();
    }

    private Map<String, Object> topic(Topic t, User me) {
        User a = mUsers.get(t.authorId);
        int root = t.forward ? t.originalId : t.id;
        List<Topic> forwards = newest(mTopics.values(), f -> f.forward && f.originalId == root);
        Map<String, Object> m = map("id", String.valueOf(t.id), "authorId", a.id, "authorName", trim(a.nickname),
                "authorAvatar", a.avatar, "publishTime", t.time, "content", t.content, "images", t.images, "category", t.category,
                "tags", t.tags, "original", t.original, "agrees", t.agreed.size(), "agreed", t.agreed.contains(me.id),
                "comments", newest(mComments.values(), c -> c.topicId == t.id).size(),
                "myComments", newest(mComments.values(), c -> c.topicId == t.id && c.authorId == me.id).size(),
                "forwardCount", forwards.size(), "forwarded", !newest(forwards, f -> f.authorId == me.id).isEmpty(),
                "focused", t.favs.containsKey(me.id), "forward", t.forward, "forwardMessage", t.forwardMessage,
                "originalId", t.originalId);
        if (t.forward) {
            User o = mUsers.get(t.originalAuthorId);
            m.put("originalAuthor", map("authorId", o.id, "authorName", trim(o.nickname), "authorAvatar", o.avatar));
        }
        return m;
    }

    private List<Object> topics(List<Topic> topics, User me) {
        List<Object> list = new ArrayList<>();
        for (Topic t : topics) {
            list.add(topic(t, me));
        }
        return list;
    }

    private Object agree(Req r, boolean on) {
        int id = id(r.p(0));
        Topic t = mTopics.get(id);
        Comment c = mComments.get(id);
        if (t == null && c == null) {
            throw new Fail("话题不存在");
        }
        Set<Integer> agreed = t != null ? t.agreed : c.agreed;
        if (!on) {
            agreed.remove(r.me.id);
        } else if (agreed.add(r.me.id)) {
            notice(t != null ? t.authorId : c.authorId, r.me.id, "user", t != null ? "赞了你的话题" : "赞了你的评论",
                    t != null ? t.id : c.topicId);
        }
        return null;
    }

    private void notice(int to, int from, String category, String content, int associateId) {
        if (to == from) {
            return;
        }
        Notice n = new Notice();
        n.id = (int) ++mOrder;
        n.toUser = to;
        n.fromUser = from;
        n.category = category;
        n.content = content;
        n.associateId = associateId;
        n.time = now();
        mNotices.add(n);
    }

    private static String category(String c) {
        if (!c.equals("user") && !c.equals("system")) {
            throw new Fail("参数错误");
        }
        return c;
    }

    private synchronized String share(String id) {
        Topic t = mTopics.get(id.matches("\\d{1,9}") ? Integer.parseInt(id) : -1);
        String text = t == null ? "话题不存在" : trim(mUsers.get(t.authorId).nickname) + "：" + t.content;
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>话题分享</title></head><body><p>" + text + "</p></body></html>";
    }

    // ---------------------------------------------------------------- Qiniu

    private Object token(String prefix, Req r) throws Exception {
        String ext = trim(r.q.get("ext")).replaceFirst("^\\.", "").toLowerCase();
        String key = prefix + UUID.randomUUID().toString().replace("-", "") + "." + (ext.matches("[a-z0-9]{1,5}") ? ext : "jpg");
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "yooo:" + key);
        policy.addProperty("deadline", now() / 1000 + 3600);
        String encoded = b64(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
        return map("uploadToken", AK + ":" + sign(encoded) + ":" + encoded, "imageName", key, "url", r.base() + "files/" + key);
    }

    /**
     * The fixed AK and the random mSecret drawn for each server instance sign every token here, so
     * an upload passes only with a token from this same running server. A token signed with a real
     * Qiniu account's keys gets 401 "bad token".
     */
    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(mSecret, "HmacSHA1"));
        return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private void upload(HttpExchange ex, byte[] body) throws Exception {
        Map<String, Part> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
        String token = text(parts.get("token")), key = text(parts.get("key")), error = null;
        Part file = parts.get("file");
        int status = 401;
        String[] t = token == null ? new String[0] : token.split(":");
        if (t.length != 3 || !t[0].equals(AK) || !t[1].equals(sign(t[2]))) {
            error = "bad token";
        } else {
            // Only scope and deadline are read from the put policy. Other policy fields Qiniu acts
            // on, such as returnBody or callbackUrl, are ignored, so a successful upload always
            // answers with Qiniu's default hash and key.
            JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A scope that is a bare bucket name lets Qiniu accept any key. That form is not
            // handled here: everything after the first five characters is taken as the one key
            // allowed, and any other key gets 403.
            String scope = policy.get("scope").getAsString().substring(5);
            key = key == null ? scope : key;
            if (policy.get("deadline").getAsLong() < now() / 1000) {
                error = "token out of date";
            } else if (!scope.equals(key)) {
                error = "key doesn't match with scope";
                status = 403;
            } else if (file == null || file.data.length == 0) {
                error = "file is empty";
                status = 400;
            } else if (parts.containsKey("crc32") && Long.parseLong(text(parts.get("crc32"))) != crc32(file.data)) {
                error = "crc32 not match";
                status = 406;
            }
        }
        Map<String, Object> reply;
        if (error != null) {
            reply = map("error", error);
        } else {
            if (file.type == null || file.type.equals("application/octet-stream")) {
                String guess = URLConnection.guessContentTypeFromName(key);
                file.type = guess != null ? guess : "application/octet-stream";
            }
            synchronized (this) {
                mFiles.put(key, file);
            }
            status = 200;
            reply = map("hash", etag(file.data), "key", key);
        }
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        send(ex, status, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    // Qiniu's etag: 0x16 + SHA-1 of a file up to 4 MB, else 0x96 + SHA-1 of the 4 MB blocks' SHA-1s.
    static String etag(byte[] data) throws Exception {
        int block = 4 << 20;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        if (data.length <= block) {
            return b64(concat(new byte[]{0x16}, sha1.digest(data)));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            all.write(sha1.digest(Arrays.copyOfRange(data, off, Math.min(data.length, off + block))));
        }
        return b64(concat(new byte[]{(byte) 0x96}, sha1.digest(all.toByteArray())));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String text(Part p) {
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int from = start + delim.length + 2, next = indexOf(body, delim, from);
            int headEnd = next < 0 ? -1 : indexOf(body, crlf2, from);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            Part p = new Part();
            String name = null;
            for (String h : new String(body, from, headEnd - from, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(h, "name");
                } else if (lower.startsWith("content-type:")) {
                    p.type = h.substring(13).trim();
                }
            }
            p.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (name != null) {
                parts.put(name, p);
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String a : header.split(";")) {
            a = a.trim();
            if (a.startsWith(name + "=")) {
                return a.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- small helpers

    // Drops null values, so Gson leaves those keys out.
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    // Items in reverse insertion order (newest first) that pass keep.
    static <T> List<T> newest(Iterable<T> items, Predicate<T> keep) {
        List<T> list = new ArrayList<>();
        for (T t : items) {
            if (keep.test(t)) {
                list.add(t);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static List<Integer> ids(List<User> users) {
        List<Integer> ids = new ArrayList<>();
        for (User u : users) {
            ids.add(u.id);
        }
        return ids;
    }

    static <T> List<T> reversed(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T t : items) {
            list.add(0, t);
        }
        return list;
    }

    // {size}/{num} are always the last two path parameters; num is 1-based.
    static <T> List<T> page(List<T> all, Req r) {
        int size = positive(r.p.get(r.p.size() - 2)), num = positive(r.p.get(r.p.size() - 1));
        long from = (long) (num - 1) * size;
        return from >= all.size() ? new ArrayList<>() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    static int positive(String s) {
        int n = s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
        if (n <= 0) {
            throw new Fail("参数错误");
        }
        return n;
    }

    static int id(String s) {
        if (s == null || !s.trim().matches("\\d{1,9}")) {
            throw new Fail("参数错误");
        }
        return Integer.parseInt(s.trim());
    }

    static JsonArray images(JsonElement e) {
        JsonArray out = new JsonArray();
        if (e != null && e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) {
                if (!empty(str(obj(i), "url"))) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static String lower(String s) {
        return trim(s).toLowerCase();
    }
}
