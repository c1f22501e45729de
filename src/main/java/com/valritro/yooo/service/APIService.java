/*
 * Declares the app's server endpoints as a Retrofit interface, with each method mapping to one
 * HTTP call on a path relative to the base URL. Parameters reach the server in four ways: @Path
 * segments, @Query values in the URL, @FieldMap or @Field form bodies marked @FormUrlEncoded, and
 * @Body objects serialized by the configured converter. Every method returns
 * Observable<ResponseBody>, so callers receive the raw reply and must parse it themselves.
 * DataParseUtil's methods take exactly that ResponseBody plus a Subscriber.
 */
package com.valritro.yooo.service;

import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.User;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * 服务器接口定义
 */
public interface APIService {

    /**
     * Takes no parameters. Through Retrofit's RxJava adapter, the HTTP request runs when the
     * returned Observable is subscribed, not when this method is called, and each new subscription
     * sends a new request. The reply body can be read only once, so a single consumer should read
     * it.
     */
    @GET("version/android")
    Observable<ResponseBody> version();

    // 七牛图片上传凭证获取
    @GET("file/image")
    Observable<ResponseBody> imageToken(@Query("ext") String ext);

    // 七牛头像上传凭证获取
    @GET("file/avatar")
    Observable<ResponseBody> avatarToken(@Query("ext") String ext);

    // 登录
    @FormUrlEncoded
    @POST("user/auth")
    Observable<ResponseBody> login(@FieldMap Map<String, String> params);

    /*
    重置密码手机获取验证码
     */
    @Headers("Content-Type: application/json")
    @POST("user/reset_sms")
    Observable<ResponseBody> retrievePasswordSMS(@Query("mobile") String mobile);

    /*
    重置密码
     */
    @POST("user/reset_password")
    Observable<ResponseBody> resetPassword(@Body RequestBody body);
    // 注册手机号获取验证码
    @Headers("Content-Type: application/json")
    @POST("user/register_sms")
    Observable<ResponseBody> registerSMS(@Query("mobile") String mobile);

    /*
    用户注册
     */
    @POST("user")
    Observable<ResponseBody> register(@Body RequestBody body);

    // 平台用户注册
    @POST("user/open")
    Observable<ResponseBody> registerOpen(@Body RequestBody body);

    // 获取我的资料
    @GET("userprofile")
    Observable<ResponseBody> userProfile();

    // 查看其他用户的资料
    @GET("userprofile/{id}")
    Observable<ResponseBody> otherUserInfo(@Path("id") String id);

    /*
    修改密码
     */
    @FormUrlEncoded
    @POST("account/change_password")
    Observable<ResponseBody> modifyPassword(@Field("old_password") String oldPassword, @Field("new_password") String newPassword);

    // 创建角色
    @POST("userprofile/role")
    Observable<ResponseBody> createRole(@Body User user);

    // 首页banners
    @GET("ad/slideshow")
    Observable<ResponseBody> banner();

    // 获取我关注的人
    @GET("relation/{user_id}/follows/{size}/{num}")
    Observable<ResponseBody> attentionUsers(@Path("num") String num, @Path("size") String size, @Path("user_id") String user_id);

    // 获取关注我的人
    @GET("relation/{user_id}/fans/{size}/{num}")
    Observable<ResponseBody> fansUsers(@Path("num") String num, @Path("size") String size, @Path("user_id") String user_id);

    // 关注某人
    @POST("relation/follow/{user_id}")
    Observable<ResponseBody> attentionUser(@Path("user_id") String userId);

    // 取消关注某人
    @DELETE("relation/follow/{user_id}")
    Observable<ResponseBody> cancelAttentionUser(@Path("user_id") String userId);

    //查询普通用户访问者列表，
    @GET("relation/visitors/{limit}")
    Observable<ResponseBody> visitorUsers(@Path("limit") String limit);

    /*
    获取好友列表
     */
    @GET("relation/friends")
    Observable<ResponseBody> friends();

    /*
    获取好友动态
     */
    @GET("topic/friend_topics/{size}/{num}")
    Observable<ResponseBody> friendsTopics(@Path("num") String num, @Path("size") String size);

    /*
    获取首页一页动态
     */
    @GET("home")
    Observable<ResponseBody> home();

    // 获取次生元素及属性
    @GET("tag/secondary_element_natures")
    Observable<ResponseBody> secondaryElementNatures();

    // 用户推荐列表
    @GET("userprofile/recommand/{size}/{num}")
    Observable<ResponseBody> userRecommend(@Path("num") String num, @Path("size") String size);

    // 最新或最热动态
    @GET("topic/topics/{size}/{num}")
    Observable<ResponseBody> newestTopics(@Path("num") String num, @Path("size") String size, @Query("category") String category);

    @GET("topic/recommands")
    Observable<ResponseBody> recommendTopics();

    // 我的动态
    @GET("topic/mytopics/{size}/{num}")
    Observable<ResponseBody> myTopics(@Path("num") String num, @Path("size") String size);

    //  动态搜索
    @GET("topic/search/{size}/{num}")
    Observable<ResponseBody> searchTopics(@Path("num") String num, @Path("size") String size, @Query("key") String key);
    //  用户搜索
    @GET("userprofile/search/{size}/{num}")
    Observable<ResponseBody> userSearch(@Path("num") String num, @Path("size") String size, @Query("key") String key);
    /*
    个人主页
     */
    //修改自己的头像Url
    @POST("userprofile/avatar")
    Observable<ResponseBody> modifyAvatar(@Body ImageDetail imageDetail);

    // 修改自己的封面Url
    @POST("userprofile/cover")
    Observable<ResponseBody> modifyCover(@Body ImageDetail imageDetail);

    // 修改自己的昵称
    @Headers("Content-Type: application/json")
    @POST("userprofile/nickname")
    Observable<ResponseBody> modifyNickName(@Query("nickname") String name);

    // 修改自己的描述
    @Headers("Content-Type: application/json")
    @POST("userprofile/description")
    Observable<ResponseBody> modifyDescription(@Query("description") String des);

    // 修改燃点
    @Headers("Content-Type: application/json")
    @POST("userprofile/moe_points")
    Observable<ResponseBody> updatePoints(@Query("values") String values);

    // 修改STN
    @Headers("Content-Type: application/json")
    @POST("userprofile/secondary_element_natures")
    Observable<ResponseBody> updateNatures(@Query("values") String values);

    // 燃点等级
    @GET("tag/moe_points")
    Observable<ResponseBody> moePoints();

    // 根据ID值获取用户列表信息
    @POST("userprofile/list")
    Observable<ResponseBody> userInfoList(@Body RequestBody body);

    /*
    发布、删除、分享动态，评论，赞
     */
    // 发布动态
    @POST("topic")
    Observable<ResponseBody> publishTopic(@Body Topic topic);

    // 查询某动态
    @GET("topic/{id}")
    Observable<ResponseBody> queryTopic(@Path("id") String id);

    // 删除动态
    @DELETE("topic/{id}")
    Observable<ResponseBody> deleteTopic(@Path("id") String id);

    /*
     取消赞动态
     */
    @DELETE("topic/{id}/agree")
    Observable<ResponseBody> cancelAgree(@Path("id") String id);

    // 赞动态
    @POST("topic/{id}/agree")
    Observable<ResponseBody> agree(@Path("id") String id);

    //动态评论列表
    @GET("topic/{topic_id}/comment/{size}/{num}")
    Observable<ResponseBody> topicComments(@Path("topic_id") String topic_id, @Path("num") String num, @Path("size") String size);

    //发布动态评论
    @POST("topic/{topic_id}/comment")
    Observable<ResponseBody> publishComment(@Path("topic_id") String topic_id, @Body RequestBody body);

    //获取动态分享url
    @POST("topic/{id}/share")
    Observable<ResponseBody> getShareUrl(@Path("id") String topicId);

    //转发动态
    @POST("topic/{id}/forward")
    Observable<ResponseBody> forwardTopic(@Path("id") String id, @Query("message") String message);

    //查询被转发列表

    /**
     * 获取原动态转发列表
     * @param num  页码
     * @param size 每页返回条目最大数量
     * @param id   原动态id
     * */
    @GET("topic/{id}/forwards/{size}/{num}")
    Observable<ResponseBody> forwards(@Path("num") String num, @Path("size") String size, @Path("id") String id);

    //动态收藏列表
    @GET("topic/favourites/{size}/{num}")
    Observable<ResponseBody> topicFavourites(@Path("num") String num, @Path("size") String size);

    //关注（收藏）动态
    @POST("topic/{id}/favourite")
    Observable<ResponseBody> attentionTopic(@Path("id") String id);

    //取消关注某动态
    @DELETE("topic/{id}/favourite")
    Observable<ResponseBody> cancelAttentionTopic(@Path("id") String id);

    //根据Id查询该模块下其他用户的动态

    /**
     * 查询他人动态
     * @param num    页码
     * @param size   每页返回条目最大数量
     * @param userId  用户 Id
     * */
    @GET("topic/othertopics/{size}/{num}")
    Observable<ResponseBody> othersTopics(@Path("num") String num, @Path("size") String size, @Query("userId") String userId);

    // 举报动态
    @FormUrlEncoded
    @POST("report/topic/{id}")
    Observable<ResponseBody> reportTopic(@Path("id") String id, @Field("grievance") String grievance);

    /*
      通知
       */
    // 通知未读总数
    @GET("notice/{category}/count")
    Observable<ResponseBody> noticeNums(@Path("category") String category);

    /*
       通知列表
        */
    @GET("notice/{category}/{size}/{num}")
    Observable<ResponseBody> notice(@Path("num") String num, @Path("size") String size, @Path("category") String category);

}
