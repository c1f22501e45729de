/*
 * Central parsing layer for server replies. Each public method takes an OkHttp ResponseBody and a
 * Subscriber, unwraps the envelope through getResponseData, and on success converts the body text
 * with JsonUtil into the bean or list the caller expects. Failures funnel into processError or a
 * direct onError, so the caller gets both a null or default result and an error callback.
 * processError also contains the forced-logout path, which changes shared app state: cookies, the
 * stored user and every tracked activity.
 */
package com.valritro.yooo.service;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.valritro.yooo.YoooApplication;
import com.valritro.yooo.activity.LoginActivity;
import com.valritro.yooo.bean.Element;
import com.valritro.yooo.bean.Friend;
import com.valritro.yooo.bean.Notice;
import com.valritro.yooo.bean.QiNiuAccessInfo;
import com.valritro.yooo.bean.ResponseData;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.TopicComment;
import com.valritro.yooo.bean.User;
import com.valritro.yooo.bean.VersionInfo;
import com.valritro.yooo.bean.responseBean.Banner;
import com.valritro.yooo.utils.ActivityManagerUtil;
import com.valritro.yooo.utils.CookieUtil;
import com.valritro.yooo.utils.JsonUtil;
import com.valritro.yooo.utils.L;
import com.valritro.yooo.utils.UserUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * Turns raw responses into beans. When the server reports suc=false, or the reply or its body can't
 * be read, the subscriber gets onError and the method returns null (0 for noticeNums). A "请先登录"
 * message additionally logs the user out.
 */
public class DataParseUtil {

    // 用户登入
    public static User login(ResponseBody responseBody, Subscriber subscriber){
        // Reading the envelope consumes the response body, and OkHttp lets string() be called only
        // once, so each reply must go through just one of these methods.
        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // The body is a JSON object decoded to a single User; a decode error lands in the
                // catch and reaches the subscriber as onError.
                return JsonUtil.GsonToBean(body, User.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        return null;
    }
    // 用户登陆
    public static User loginByPlatform(ResponseBody responseBody, Subscriber subscriber){
        // Platform login replies share the same envelope and User shape, so parsing is delegated
        // unchanged.
        return login(responseBody, subscriber);
    }

    /**
     * Unwraps the suc/body/message envelope and returns null when the reply can't be read or isn't
     * a JSON object. A missing suc counts as false, a missing body gives null and a missing
     * message gives an empty string. Example: {"suc":true,"body":[1,2]} yields suc=true, body
     * "[1,2]" and message "".
     */
    public static ResponseData getResponseData(ResponseBody responseBody){
        ResponseData responseData = null;
        try {
            String responseStr = responseBody.string();
            JSONObject jsonObject = new JSONObject(responseStr);
            boolean suc = jsonObject.optBoolean("suc", false);
            String body = jsonObject.optString("body", null);
            String message = jsonObject.optString("message");
            responseData = new ResponseData(suc,body,message);

            // Logged only after a successful parse, so an unreadable reply leaves only a stack
            // trace.
            L.d(responseStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseData;
    }
    private static void processError(ResponseData responseData,Subscriber subscriber){
        // The guard repeats each caller's own check, so calling this for a successful envelope
        // does nothing.
        if(responseData == null || !responseData.isSuc()){
            // A null envelope, meaning the reply couldn't be read, produces an Exception whose
            // message is null.
            String errorMessage = responseData != null ? responseData.getMessage() : null;
            // onError is sent before the logout steps, so the subscriber learns of the failure
            // even when its screen is about to close.
            subscriber.onError(new Exception(errorMessage));
            if(TextUtils.equals(errorMessage,"请先登录")){
                YoooApplication app = YoooApplication.getInstance();

                List<Activity> activities = ActivityManagerUtil.getActivities();
                // Cookies and the saved user are cleared before the screens close and login opens,
                // so the new login screen starts with no session.
                CookieUtil.clearAllCookies();
                UserUtil.clear();

                if(activities != null && activities.size()>0){
                    for(int i=0; i<activities.size(); i++){
                        activities.get(i).finish();
                    }
                }

                // The intent is started from the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK removes whatever remains of the old task.
                Intent intent = new Intent(app, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(intent);
            }
        }
    }

    /**
     * For calls whose body isn't needed: returns true only when suc is true, and otherwise sends
     * onError and returns false.
     */
    public static boolean processResult(ResponseBody responseBody, Subscriber subscriber){
        ResponseData responseData = getResponseData(responseBody);
        boolean result = false;
        if(responseData!=null && responseData.isSuc()){
            result = true;
        } else {
            processError(responseData, subscriber);
        }
        return result;
    }

    /**
     * Returns the body text unparsed, for callers that decode it themselves; the result can be
     * null even on success when the reply carries no body.
     */
    public static String getResponseStr(ResponseBody responseBody, Subscriber subscriber){
        String result = null;
        ResponseData responseData = getResponseData(responseBody);
        if(responseData!=null && responseData.isSuc()){
            result = responseData.getBody();
        } else {
            processError(responseData, subscriber);
        }
        return result;
    }
    /*
    图片上传token获取
     */
    public static QiNiuAccessInfo qiNiuTokenInfo(ResponseBody responseBody, Subscriber subscriber){
        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // The body holds the upload key and token that QiNiuUpload.upload later reads
                // through getImageName and getUploadToken.
                return JsonUtil.GsonToBean(body, QiNiuAccessInfo.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    // 获取次生元素

    public static List<Element> secondaryElementNatures(ResponseBody responseBody, Subscriber subscriber){

        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // The body is expected to be a JSON array, and GsonToList maps each entry to an
                // Element.
                return JsonUtil.GsonToList(body, Element.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    public static List<Topic> recommendTopics(ResponseBody responseBody, Subscriber subscriber){

        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // Same list flow as secondaryElementNatures, with Topic entries.
                return JsonUtil.GsonToList(body, Topic.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }
    // 用户推荐
    public static List<User> userRecommend(ResponseBody responseBody, Subscriber subscriber){

        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // Same list flow, with User entries for the recommendation list.
                return JsonUtil.GsonToList(body,User.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }
    // 获取好友列表
    public static List<Friend> friends(ResponseBody responseBody, Subscriber subscriber){
        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // Same list flow, with Friend entries.
                return JsonUtil.GsonToList(body,Friend.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    public static List<Notice> notice(ResponseBody responseBody, Subscriber subscriber){
        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // Same list flow, with Notice entries.
                return JsonUtil.GsonToList(body,Notice.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    public static List<TopicComment> topicComments(ResponseBody responseBody, Subscriber subscriber){
        ResponseData responseData = getResponseData(responseBody);
        try {
            if(responseData != null && responseData.isSuc()){
                String body = responseData.getBody();
                // Same list flow, with TopicComment entries.
                return JsonUtil.GsonToList(body,TopicComment.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    // 获取首页banner
    public static List<Banner> banner(ResponseBody responseBody, Subscriber subscriber) {
        ResponseData responseData = getResponseData(responseBody);
        try {
            if (responseData != null && responseData.isSuc()) {
                String body = responseData.getBody();
                // Same list flow, with Banner entries.
                return JsonUtil.GsonToList(body, Banner.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }

        return null;
    }

    // 查询指定已发布动态
    public static Topic queryTopic(ResponseBody responseBody, Subscriber subscriber) {
        ResponseData responseData = getResponseData(responseBody);
        try {
            if (responseData != null && responseData.isSuc()) {
                String body = responseData.getBody();
                // Single-object flow like login: the body is one JSON object decoded to a Topic.
                return JsonUtil.GsonToBean(body, Topic.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        return null;
    }
    // 获取版本更新信息
    public static VersionInfo version(ResponseBody responseBody, Subscriber subscriber) {
        ResponseData responseData = getResponseData(responseBody);
        try {
            if (responseData != null && responseData.isSuc()) {
                String body = responseData.getBody();
                // Single-object flow, with the body decoded to a VersionInfo.
                return JsonUtil.GsonToBean(body, VersionInfo.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        return null;
    }

    public static int noticeNums(ResponseBody responseBody, Subscriber subscriber) {
        // Stays 0 on suc=false or on any parse failure, since exceptions are caught before nums is
        // reassigned; the subscriber gets onError for both.
        int nums = 0;
        ResponseData responseData = getResponseData(responseBody);
        try {
            if (responseData != null && responseData.isSuc()) {
                String body = responseData.getBody();
                // The body is read as a single Integer and unboxed into nums.
                nums = JsonUtil.GsonToBean(body, Integer.class);
            } else {
                processError(responseData, subscriber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        return nums;
    }
}
