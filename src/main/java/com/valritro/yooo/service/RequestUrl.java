/*
 * Holds the server base URL, the APK download URL, relative API paths and image-URL suffixes as
 * string constants.
 */
package com.valritro.yooo.service;

/**
 * The relative paths below match annotation values in APIService, such as user/auth and
 * user/reset_sms, so changing one means changing the other.
 */
public class RequestUrl {
    /**
     * The trailing slash lets relative paths such as login be appended directly.
     */
    public static final String baseUrl = "https://api.sample-service.example/";
    public static final String apk_download = "http://www.sample-service.example/app/client.apk";

    // 登录
    public static final String login = "user/auth";
    // 注册
    public static final String register = "user";
    // 平台用户注册
    public static final String register_open = "user/open";
    // 获取短信验证码
    public static final String register_sms = "user/register_sms";
    // 忘记密码获取短信验证码
    public static final String retrieve_password_sms = "user/reset_sms";
    // 重置密码
    public static final String reset_password = "user/reset_password";
    // 新建角色
    public static final String create_role = "userprofile/role";

    // 七牛头像后缀
    public static final String avatar_suffix = "?imageView2/2/w/200";


    // 动态图片后缀
    public static final String topic_image_suffix = "?imageView2/2/w/400";
}
