/*
 * Turns app actions into HTTP calls through one shared APIService, which a static block builds
 * once on a single OkHttp client with timeouts, a network interceptor, custom TLS settings and a
 * cookie jar. Each public method that takes a Subscriber gets a cold Observable<ResponseBody> from
 * APIService and subscribes on a background scheduler. It maps the body through a matching
 * DataParseUtil method that also receives the subscriber, sometimes filters out null, empty or
 * false results, then observes on the Android main thread and returns that same subscriber.
 * Private helpers turn string maps into JSON text and request bodies for the calls that send JSON.
 */
package com.valritro.yooo.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.bean.Element;
import com.valritro.yooo.bean.Friend;
import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Notice;
import com.valritro.yooo.bean.QiNiuAccessInfo;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.bean.VersionInfo;
import com.valritro.yooo.bean.requestBean.PublishCommentRequest;
import com.valritro.yooo.bean.responseBean.Banner;
import com.valritro.yooo.common.cookieStore.CookieManger;
import com.valritro.yooo.common.hpptsTrust.HttpsAuthentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataAccessUtil {

    private static String TAG = "DataAccessUtil";

    /**
     * Retrofit proxy created once in the static block; every network method below goes through it,
     * so base URL, converters and call adapter are fixed for the life of the process.
     */
    private static APIService mAPIService;
    /**
     * The one OkHttp client behind mAPIService; because it holds the CookieManger cookie jar,
     * whatever cookies that jar stores and returns apply to every request made through this class.
     */
    private static OkHttpClient client;

    /**
     * Content type for the JSON bodies built in generateRequestJsonBody, userInfoList and
     * publishComment.
     */
    public static MediaType JSON = MediaType.parse("application/json");

    static {
        // Runs once, when the class is first used, before any method can reach mAPIService;
        // YoooApplication.getInstance() is read at that moment for the cookie jar. The socket
        // factory, trust manager and hostname verifier all come from this one HttpsAuthentication
        // instance.
        HttpsAuthentication httpsAuthentication = new HttpsAuthentication();
        // Connect timeout is 20 s, read and write 10 s each. NetworkInterceptor is registered as a
        // network interceptor, so OkHttp invokes it per request actually sent, once for each
        // redirect hop, rather than once per call.
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .addNetworkInterceptor(new NetworkInterceptor())
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .sslSocketFactory(httpsAuthentication.getSSLSocketFactory(), httpsAuthentication.getX509TrustManager())
                .hostnameVerifier(httpsAuthentication.getHostnameVerifier())
                .cookieJar(new CookieManger(YoooApplication.getInstance()))
                .build();
        // The base URL is the system property yooo.server when set, otherwise RequestUrl.baseUrl;
        // Retrofit rejects a base URL whose path lacks a trailing slash, so an override must keep
        // it. Gson converts typed bodies and RxJavaCallAdapterFactory lets APIService methods
        // return Observable.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("yooo.server", RequestUrl.baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();
        // The proxy does no network work itself; a request starts only when an Observable it
        // returns is subscribed.
        mAPIService = retrofit.create(APIService.class);
    }


    /**
     * Returns a new empty HashMap on each call, so login, register and resetPassword can fill
     * their own copy without sharing entries between requests.
     */
    public static Map<String, String> getDefaultParams() {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    /**
     * 登录验证
     *
     * @param phone
     * @param password
     */
    public static Subscriber login(String phone, String password, final Subscriber<User> subscriber) {
        // Sends mobile and password in a fresh map; DataParseUtil.login receives both the body and
        // the subscriber and yields the User that is delivered on the main thread.
        final Map<String, String> params = getDefaultParams();
        params.put("mobile", phone);
        params.put("password", password);
        Observable<ResponseBody> observable = mAPIService.login(params);
        // newThread starts a dedicated thread for this subscription instead of the io pool most
        // later methods use; the map step, and so the parsing, runs on that thread and only
        // delivery moves to the main thread.
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, User>() {
                    @Override
                    public User call(ResponseBody responseBody) {
                        return DataParseUtil.login(responseBody, subscriber);
                    }
                })
                .filter(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        // A null User is dropped here, so onNext never sees null; the Retrofit
                        // Observable then completes, and the subscriber gets onCompleted with no
                        // item.
                        return user != null ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        // Returns the subscriber that was passed in, which the caller can keep to unsubscribe and
        // stop delivery, for example when a screen goes away.
        return subscriber;
    }

    /**
     * Only builds the request: the Observable is cold, so nothing is sent until the caller
     * subscribes, and the caller chooses schedulers and reads the ResponseBody itself.
     */
    public static Observable<ResponseBody> login(String phone, String password) {
        final Map<String, String> params = getDefaultParams();
        params.put("mobile", phone);
        params.put("password", password);
        return mAPIService.login(params);
    }

    /**
     * 第三方登陆
     *
     * @param openId
     * @param accessToken
     * @param openSource
     * @param subscriber
     */
    public static Subscriber loginByPlatform(String openId, String accessToken, String openSource,
                                             final Subscriber<User> subscriber) {
        // Uses its own HashMap rather than getDefaultParams, which also yields an empty map;
        // source is fixed to ANDROID for every call.
        Map<String, String> params = new HashMap<>();
        params.put("openId", openId);
        params.put("accessToken", accessToken);
        params.put("source", "ANDROID");
        params.put("openSource", openSource);

        // MediaType.parse here gives the same application/json type held in JSON. The text comes
        // from generateBodyJsonStr, e.g.
        // {"openId":"a","accessToken":"t","source":"ANDROID","openSource":"x"} with key order
        // following the HashMap.
        RequestBody jsonBody =
                RequestBody.create(MediaType.parse("application/json"), generateBodyJsonStr(params));
        Observable<ResponseBody> observable = mAPIService.registerOpen(jsonBody);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, User>() {
                    @Override
                    public User call(ResponseBody responseBody) {
                        // Unlike login there is no null filter after this map, so a null User from
                        // loginByPlatform is passed straight to onNext.
                        return DataParseUtil.loginByPlatform(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 注册
     *
     * @param phone
     * @param password
     * @param smsCode
     * @param subscriber
     */
    public static Subscriber register(String phone, String password, String smsCode, final Subscriber<User> subscriber) {
        // Same JSON body shape as loginByPlatform, built through generateRequestJsonBody; the
        // response goes through DataParseUtil.login, the parser of the password login, and a null
        // User is not filtered.
        Map<String, String> params = getDefaultParams();
        params.put("mobile", phone);
        params.put("password", password);
        params.put("smsCode", smsCode);
        params.put("source", "ANDROID");

        RequestBody jsonBody = generateRequestJsonBody(params);
        Observable<ResponseBody> observable = mAPIService.register(jsonBody);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, User>() {
                    @Override
                    public User call(ResponseBody responseBody) {
                        return DataParseUtil.login(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 发送验证码
     *
     * @param phone
     * @param subscriber
     */
    public static Subscriber registerSMS(String phone, final Subscriber<Boolean> subscriber) {
        // The phone string goes to APIService unchanged. processResult yields a Boolean that
        // reaches onNext even when false, so the subscriber must check the value rather than treat
        // onNext as success.
        Observable<ResponseBody> observable = mAPIService.registerSMS(phone);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        return subscriber;
    }


    /**
     * 获取重置密码的短信
     *
     * @param phone
     * @param subscriber
     */
    public static Subscriber retrievePasswordSMS(String phone, final Subscriber<Boolean> subscriber) {
        // Same flow as registerSMS against the password-reset SMS endpoint; a false result is
        // still delivered.
        Observable<ResponseBody> observable = mAPIService.retrievePasswordSMS(phone);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        return subscriber;
    }

    /**
     * 重置密码
     *
     * @param phone
     * @param password
     * @param smsCode
     * @param subscriber
     */
    public static Subscriber resetPassword(String phone, String password, String smsCode, final Subscriber<Boolean> subscriber) {
        // Unlike register, no source key is added; the body holds only mobile, password and
        // smsCode, e.g. {"mobile":"13800000000","password":"p","smsCode":"1234"} in HashMap key
        // order.
        Map<String, String> params = getDefaultParams();
        params.put("mobile", phone);
        params.put("password", password);
        params.put("smsCode", smsCode);

        RequestBody jsonBody = generateRequestJsonBody(params);

        Observable<ResponseBody> observable = mAPIService.resetPassword(jsonBody);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        return subscriber;
    }

    /**
     * 上传头像
     *
     * @param ext
     * @param subscriber
     */
    public static Subscriber avatarToken(String ext, final Subscriber<QiNiuAccessInfo> subscriber) {
        // ext is passed to the avatar token endpoint; a null QiNiuAccessInfo is filtered out, so
        // onNext fires only with a parsed token and otherwise the subscriber only completes.
        Observable<ResponseBody> observable = mAPIService.avatarToken(ext);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, QiNiuAccessInfo>() {
                    @Override
                    public QiNiuAccessInfo call(ResponseBody responseBody) {
                        return DataParseUtil.qiNiuTokenInfo(responseBody, subscriber);
                    }
                })
                .filter(new Func1<QiNiuAccessInfo, Boolean>() {
                    @Override
                    public Boolean call(QiNiuAccessInfo qiNiuAccessInfo) {
                        return qiNiuAccessInfo != null ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 上传图片
     *
     * @param ext
     * @param subscriber
     */
    public static Subscriber imageToken(String ext, final Subscriber<QiNiuAccessInfo> subscriber) {
        // Same pipeline as avatarToken, with the shared qiNiuTokenInfo parser and null filter;
        // only the APIService endpoint differs.
        Observable<ResponseBody> observable = mAPIService.imageToken(ext);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, QiNiuAccessInfo>() {
                    @Override
                    public QiNiuAccessInfo call(ResponseBody responseBody) {
                        return DataParseUtil.qiNiuTokenInfo(responseBody, subscriber);
                    }
                })
                .filter(new Func1<QiNiuAccessInfo, Boolean>() {
                    @Override
                    public Boolean call(QiNiuAccessInfo qiNiuAccessInfo) {
                        return qiNiuAccessInfo != null ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 创建角色
     *
     * @param imageDetail
     * @param nickName
     * @param gender
     * @param subscriber
     */
    public static Subscriber createRole(ImageDetail imageDetail, String nickName, String gender, final Subscriber<Boolean> subscriber) {
        // Builds a User holding only gender, nickname and avatar and hands it to createRole as the
        // request object; every other User field stays at its default.
        User user = new User();
        user.setGender(gender);
        user.setNickname(nickName);
        user.setAvatar(imageDetail);
        Observable<ResponseBody> observable = mAPIService.createRole(user);
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // Only true passes, so onNext fires only on success and false ends in
                        // onCompleted with no item, unlike most Boolean methods here, which
                        // deliver false.
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 用户信息
     *
     * @param subscriber
     */
    public static Subscriber userProfile(final Subscriber<User> subscriber) {
        // Parses the profile with DataParseUtil.login and applies the same null filter as login,
        // so an unparsed profile only completes.
        Observable<ResponseBody> observable = mAPIService.userProfile();
        observable.subscribeOn(Schedulers.newThread())
                .map(new Func1<ResponseBody, User>() {
                    @Override
                    public User call(ResponseBody responseBody) {
                        return DataParseUtil.login(responseBody, subscriber);
                    }
                })
                .filter(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        return user != null ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Secondary element natures
     *
     * @param subscriber
     */
    public static Subscriber secondaryElementNatures(final Subscriber<List<Element>> subscriber) {
        Observable<ResponseBody> observable = mAPIService.secondaryElementNatures();
        // From here on most methods subscribe on the io pool, which reuses cached threads instead
        // of starting one per call.
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Element>>() {
                    @Override
                    public List<Element> call(ResponseBody responseBody) {
                        return DataParseUtil.secondaryElementNatures(responseBody, subscriber);
                    }
                })
                .filter(new Func1<List<Element>, Boolean>() {
                    @Override
                    public Boolean call(List<Element> elements) {
                        // Null and empty lists are both dropped, so onNext only ever receives a
                        // list with at least one Element; an empty response shows up only as
                        // onCompleted.
                        return elements != null && elements.size() > 0 ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * moe points
     *
     * @param subscriber
     */
    public static Subscriber moePoints(final Subscriber<List<Element>> subscriber) {
        // Parsed by secondaryElementNatures as well, so both endpoints go through one parser, with
        // the same non-empty filter.
        Observable<ResponseBody> observable = mAPIService.moePoints();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Element>>() {
                    @Override
                    public List<Element> call(ResponseBody responseBody) {
                        return DataParseUtil.secondaryElementNatures(responseBody, subscriber);
                    }
                })
                .filter(new Func1<List<Element>, Boolean>() {
                    @Override
                    public Boolean call(List<Element> elements) {
                        return elements != null && elements.size() > 0 ? true : false;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Serialises a flat string map to JSON object text. An empty map short-circuits to the literal
     * {}; otherwise org.json builds it, e.g. {mobile=1, password=p} becomes
     * {"mobile":"1","password":"p"}, with key order following the map's iteration.
     */
    private static String generateBodyJsonStr(Map<String, String> params) {
        String json;
        if (params.isEmpty()) {
            json = "{}";
        } else {
            JSONObject jsonObject = new JSONObject(params);
            json = jsonObject.toString();
        }
        return json;
    }

    /**
     * Wraps the JSON text under one key named body, e.g. {mobile=1} gives a map with body set to
     * {"mobile":"1"}.
     */
    private static Map<String, String> generateBodyMap(Map<String, String> params) {
        Map<String, String> map = new HashMap<>();
        map.put("body", generateBodyJsonStr(params));
        return map;
    }

    /**
     * Pairs generateBodyJsonStr with the JSON media type; register and resetPassword build their
     * bodies here.
     */
    private static RequestBody generateRequestJsonBody(Map<String, String> params) {
        RequestBody jsonBody =
                RequestBody.create(JSON, generateBodyJsonStr(params));
        return jsonBody;
    }

    /**
     * pointIds is passed as one string exactly as given, with no splitting or validation; a false
     * result still reaches onNext.
     */
    public static Subscriber updatePoints(String pointIds, final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable = mAPIService.updatePoints(pointIds);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Same as updatePoints for nature ids, which are also passed through as a single string.
     */
    public static Subscriber updateNatures(String natureIds, final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable = mAPIService.updateNatures(natureIds);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * The subscriber receives the Boolean from processResult, not a parsed home model.
     */
    public static Subscriber home(final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable = mAPIService.home();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Sends the id list as a JSON form part named "body".
     *
     * @param ids
     * @param subscriber
     * @return
     */
    public static Subscriber userInfoList(ArrayList<String> ids, final Subscriber<Boolean> subscriber) {
        Gson gson = new Gson();
        // getRawType yields the plain List class, so Gson serialises by the runtime element types;
        // ids ["7","9"] become the JSON array ["7","9"].
        String json = gson.toJson(ids, new TypeToken<List<String>>() {}.getRawType());
        RequestBody jsonBody = RequestBody.create(JSON, json);

        // The array is sent as a multipart/form-data part named body with no filename; setType
        // after addFormDataPart works because the type is read only at build().
        MultipartBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("body", null, jsonBody)
                .setType(MultipartBody.FORM)
                .build();
        Observable<ResponseBody> observable = mAPIService.userInfoList(requestBody);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 推荐话题
     *
     * @param subscriber
     * @return
     */
    public static Subscriber recommendTopics(final Subscriber<List<Topic>> subscriber) {
        // No filter: whatever recommendTopics returns, null or empty included, reaches onNext, so
        // the subscriber handles the empty case.
        Observable<ResponseBody> observable = mAPIService.recommendTopics();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 转发列表
     *
     * @param topicId
     * @param page
     * @param size
     * @param subscriber
     */
    public static Subscriber forwards(String topicId, String page, String size, final Subscriber<List<Topic>> subscriber) {
        // This method takes topicId first but APIService.forwards takes page, size, topicId; keep
        // that reordering intact if either signature changes. Parsed with the shared topic-list
        // parser.
        Observable<ResponseBody> observable = mAPIService.forwards(page, size, topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 最新话题
     *
     * @param page
     * @param size
     * @param subscriber
     */
    public static Subscriber newestTopics(String page, String size, String category, final Subscriber<List<Topic>> subscriber) {
        // category goes along with page and size; paging values are strings passed through without
        // checks.
        Observable<ResponseBody> observable = mAPIService.newestTopics(page, size, category);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 好友最新话题
     *
     * @param page
     * @param size
     * @param subscriber
     */
    public static Subscriber friendsTopics(String page,String size, final Subscriber<List<Topic>> subscriber) {
        // Same topic-list parser and delivery as recommendTopics, with page and size passed
        // through.
        Observable<ResponseBody> observable = mAPIService.friendsTopics(page, size);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 搜索用户
     *
     * @param page
     * @param size
     * @param keyWords
     * @param subscriber
     */
    public static Subscriber userSearch(String page, String size, String keyWords, final Subscriber<List<User>> subscriber) {
        // Search results use the userRecommend parser, the one every List<User> method in this
        // class shares.
        Observable<ResponseBody> observable = mAPIService.userSearch(page, size, keyWords);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<User>>() {
                    @Override
                    public List<User> call(ResponseBody responseBody) {
                        return DataParseUtil.userRecommend(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * The flag picks the endpoint, agree for true and cancelAgree for false; both responses go
     * through processResult, so the Boolean alone does not say which call ran.
     */
    public static Subscriber agree(String topicId, boolean agree, final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable;
        if (agree)
            observable = mAPIService.agree(topicId);
        else
            observable = mAPIService.cancelAgree(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Whatever Boolean processResult returns is delivered, false included, so the caller checks
     * the value before updating its list.
     */
    public static Subscriber deleteTopic(String topicId, final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable = mAPIService.deleteTopic(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 发表评论
     *
     * @param topicId
     * @param content
     * @param images
     * @param subscriber
     * @return
     */
    public static Subscriber publishComment(String topicId, String content, List<ImageDetail> images, final Subscriber<Boolean> subscriber) {
        // Gson omits null fields by default, so a null images list leaves that field out of the
        // JSON, while an empty list is sent as an empty array.
        Gson gson = new Gson();
        PublishCommentRequest request = new PublishCommentRequest();
        request.setContent(content);
        request.setImages(images);
        String json = gson.toJson(request);

        RequestBody jsonBody =
                RequestBody.create(JSON, json);

        // topicId travels to the service separately from the JSON body, which holds only the
        // comment request.
        Observable<ResponseBody> observable = mAPIService.publishComment(topicId, jsonBody);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 转发
     *
     * @param topicId
     * @param message
     * @param subscriber
     * @return
     */
    public static Subscriber forwardTopic(String topicId, String message, final Subscriber<Boolean> subscriber) {
        // message is passed to the service as a plain argument, not wrapped in a JSON body.
        Observable<ResponseBody> observable = mAPIService.forwardTopic(topicId, message);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 获取广告
     *
     * @param subscriber
     */
    public static Subscriber banner(final Subscriber<List<Banner>> subscriber) {
        // No filter, so whatever DataParseUtil.banner returns, null included, is passed to onNext.
        Observable<ResponseBody> observable = mAPIService.banner();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Banner>>() {
                    @Override
                    public List<Banner> call(ResponseBody responseBody) {
                        return DataParseUtil.banner(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Favourite topics use the shared recommendTopics parser; page and size pass through
     * unchanged.
     */
    public static Subscriber topicFavourites(String page, String size, final Subscriber<List<Topic>> subscriber) {
        Observable<ResponseBody> observable = mAPIService.topicFavourites(page, size);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * Same pipeline as topicFavourites against the myTopics endpoint.
     */
    public static Subscriber myTopics(String page, String size, final Subscriber<List<Topic>> subscriber) {
        Observable<ResponseBody> observable = mAPIService.myTopics(page, size);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * userId comes last, matching APIService.othersTopics(page, size, userId), so no reordering is
     * needed here as it is in forwards.
     */
    public static Subscriber othersTopics(String page, String size, String userId, final Subscriber<List<Topic>> subscriber) {
        Observable<ResponseBody> observable = mAPIService.othersTopics(page, size, userId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 评论列表
     */
    public static Subscriber topicComments(String topicId, String page, String size, final Subscriber<List<TopicComment>> subscriber) {
        // Arguments go on in the order topicId, page, size; comments use their own parser,
        // DataParseUtil.topicComments.
        Observable<ResponseBody> observable = mAPIService.topicComments(topicId, page, size);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<TopicComment>>() {
                    @Override
                    public List<TopicComment> call(ResponseBody responseBody) {
                        return DataParseUtil.topicComments(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 查询话题
     *
     * @param topicId
     * @param subscriber
     * @return
     */
    public static Subscriber queryTopic(String topicId, final Subscriber<Topic> subscriber) {
        // A single Topic from DataParseUtil.queryTopic; a null result is not filtered and reaches
        // onNext.
        Observable<ResponseBody> observable = mAPIService.queryTopic(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Topic>() {
                    @Override
                    public Topic call(ResponseBody responseBody) {
                        return DataParseUtil.queryTopic(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 搜索话题
     *
     * @param page
     * @param size
     * @param key
     * @param subscriber
     * @return
     */
    public static Subscriber searchTopics(String page, String size, String key, final Subscriber<List<Topic>> subscriber) {
        // key is the search text; results go through the shared topic-list parser.
        Observable<ResponseBody> observable = mAPIService.searchTopics(page, size, key);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Topic>>() {
                    @Override
                    public List<Topic> call(ResponseBody responseBody) {
                        return DataParseUtil.recommendTopics(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber attentionTopic(String topicId, final Subscriber<Boolean> subscriber) {
        // Attention and cancel are separate methods here, whereas agree and attentionUser choose
        // the endpoint from a boolean flag.
        Observable<ResponseBody> observable = mAPIService.attentionTopic(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber cancelAttentionTopic(String topicId, final Subscriber<Boolean> subscriber) {
        // Counterpart of attentionTopic with the same Boolean delivery, false included.
        Observable<ResponseBody> observable = mAPIService.cancelAttentionTopic(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 举报话题
     *
     * @param topicId
     * @param content
     * @param subscriber
     * @return
     */
    public static Subscriber reportTopic(String topicId, String content, final Subscriber<Boolean> subscriber) {
        // content is the report text, passed with topicId as plain arguments.
        Observable<ResponseBody> observable = mAPIService.reportTopic(topicId, content);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber modifyPassword(String originalKey, String newKey,
                                            final Subscriber<Boolean> subscriber) {
        // Old and new passwords go to the service as two plain arguments; this method does not
        // compare or validate them.
        Observable<ResponseBody> observable = mAPIService.modifyPassword(originalKey, newKey);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        return subscriber;
    }

    public static Subscriber modifyNickName(String nickName,
                                            final Subscriber<Boolean> subscriber) {
        // Only the processResult Boolean comes back; this method does not store the new nickname
        // anywhere locally.
        Observable<ResponseBody> observable = mAPIService.modifyNickName(nickName);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber modifyDescription(String desc,
                                               final Subscriber<Boolean> subscriber) {
        // Same shape as modifyNickName for the description text.
        Observable<ResponseBody> observable = mAPIService.modifyDescription(desc);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 用户推荐
     *
     * @param page
     * @param size
     * @param subscriber
     * @return
     */
    public static Subscriber userRecommend(String page, String size, final Subscriber<List<User>> subscriber) {
        // Recommended users use the same userRecommend parser as userSearch, attentionUsers,
        // fansUsers and visitorUsers.
        Observable<ResponseBody> observable = mAPIService.userRecommend(page, size);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<User>>() {
                    @Override
                    public List<User> call(ResponseBody responseBody) {
                        return DataParseUtil.userRecommend(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 朋友列表
     */
    public static Subscriber friends(final Subscriber<List<Friend>> subscriber) {
        // Takes no paging arguments; the whole list comes back through DataParseUtil.friends.
        Observable<ResponseBody> observable = mAPIService.friends();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Friend>>() {
                    @Override
                    public List<Friend> call(ResponseBody responseBody) {
                        return DataParseUtil.friends(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }


    public static Subscriber userNotice(String page, String size, final Subscriber<List<Notice>> subscriber) {
        // The literal user selects the notice category; systemNotice calls the same endpoint and
        // parser with system.
        Observable<ResponseBody> observable = mAPIService.notice(page, size, "user");
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Notice>>() {
                    @Override
                    public List<Notice> call(ResponseBody responseBody) {
                        return DataParseUtil.notice(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber modifyAvatar(ImageDetail data,
                                          final Subscriber<Boolean> subscriber) {
        // The ImageDetail is handed to APIService unchanged; unlike createRole, no User wrapper is
        // built.
        Observable<ResponseBody> observable = mAPIService.modifyAvatar(data);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }


    public static Subscriber modifyCover(ImageDetail data,
                                         final Subscriber<Boolean> subscriber) {
        // Same as modifyAvatar against the cover endpoint.
        Observable<ResponseBody> observable = mAPIService.modifyCover(data);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }


    public static Subscriber attentionUser(String userId, boolean isAttention, final Subscriber<Boolean> subscriber) {
        Observable<ResponseBody> observable;
        // true follows the user and false calls cancelAttentionUser; both share one result
        // pipeline.
        if (isAttention)
            observable = mAPIService.attentionUser(userId);
        else
            observable = mAPIService.cancelAttentionUser(userId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }


    public static Subscriber systemNotice(String page, String size, final Subscriber<List<Notice>> subscriber) {
        // Same endpoint and parser as userNotice with the category system.
        Observable<ResponseBody> observable = mAPIService.notice(page, size, "system");
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<Notice>>() {
                    @Override
                    public List<Notice> call(ResponseBody responseBody) {
                        return DataParseUtil.notice(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber otherUserInfo(String userId, final Subscriber<User> subscriber) {
        // Uses the login parser like userProfile but has no null filter, so a null User can reach
        // onNext here.
        Observable<ResponseBody> observable = mAPIService.otherUserInfo(userId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, User>() {
                    @Override
                    public User call(ResponseBody responseBody) {
                        return DataParseUtil.login(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }


    public static Subscriber publishTopic(Topic topic, final Subscriber<Boolean> subscriber) {
        // The Topic object itself is the request, so its fields decide what is sent.
        Observable<ResponseBody> observable = mAPIService.publishTopic(topic);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Boolean>() {
                    @Override
                    public Boolean call(ResponseBody responseBody) {
                        return DataParseUtil.processResult(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    /**
     * 获取分享地址
     *
     * @param topicId
     * @param subscriber
     * @return
     */
    public static Subscriber getShareUrl(String topicId, final Subscriber<String> subscriber) {
        // Delivers a String from DataParseUtil.getResponseStr rather than a Boolean or model.
        Observable<ResponseBody> observable = mAPIService.getShareUrl(topicId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, String>() {
                    @Override
                    public String call(ResponseBody responseBody) {
                        return DataParseUtil.getResponseStr(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber version(final Subscriber<VersionInfo> subscriber) {
        // VersionInfo comes from DataParseUtil.version; nothing filters a null result.
        Observable<ResponseBody> observable = mAPIService.version();
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, VersionInfo>() {
                    @Override
                    public VersionInfo call(ResponseBody responseBody) {
                        return DataParseUtil.version(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber attentionUsers(String page, String size, String userId, final Subscriber<List<User>> subscriber) {
        // userId is forwarded after page and size; parsed with the shared user-list parser.
        Observable<ResponseBody> observable = mAPIService.attentionUsers(page, size, userId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<User>>() {
                    @Override
                    public List<User> call(ResponseBody responseBody) {
                        return DataParseUtil.userRecommend(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber fansUsers(String page, String size, String userId, final Subscriber<List<User>> subscriber) {
        // Same argument order and parser as attentionUsers against the fans endpoint.
        Observable<ResponseBody> observable = mAPIService.fansUsers(page, size, userId);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<User>>() {
                    @Override
                    public List<User> call(ResponseBody responseBody) {
                        return DataParseUtil.userRecommend(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber visitorUsers(String limit, final Subscriber<List<User>> subscriber) {
        // Takes a single limit string instead of page and size.
        Observable<ResponseBody> observable = mAPIService.visitorUsers(limit);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<User>>() {
                    @Override
                    public List<User> call(ResponseBody responseBody) {
                        return DataParseUtil.userRecommend(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }

    public static Subscriber noticeNums(String category, final Subscriber<Integer> subscriber) {
        // category is forwarded as given; no filter runs, so whatever Integer noticeNums returns,
        // null included, is delivered.
        Observable<ResponseBody> observable = mAPIService.noticeNums(category);
        observable.subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, Integer>() {
                    @Override
                    public Integer call(ResponseBody responseBody) {
                        return DataParseUtil.noticeNums(responseBody, subscriber);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        return subscriber;
    }
}
