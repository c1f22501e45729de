/*
 * Gathers string keys and int keys taken from generated resource ids as static fields, so other
 * code can refer to them by name instead of repeating literals.
 */
package com.valritro.yooo.bean;

import com.valritro.yooo.R;

public class Constant {
    /**
     * Unlike the other keys, this field is not final, so any code can reassign it at run time and
     * every later reader sees the new value.
     */
    public static String KEY_PHONE = "phone";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TOPIC = "topic";
    public static final String KEY_NICK_NAME = "nick_name";
    public static final String KEY_ELEMENTS = "elements";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_IMAGES = "images";
    public static final String KEY_ELEMENT_TYPE = "element_type";
    public static final String KEY_IMAGE_TYPE = "image_type";
    public static final String KEY_IMAGE_POSITION = "image_position";
    public static final String KEY_CURRENT_IMAGE_PATH = "current_image_path";
    public static final String KEY_USER = "user";
    public static final String KEY_WEB_TITLE = "web_title";
    public static final String KEY_WEB_URL = "web_url";
    public static final String KEY_TOPIC_ID = "topic_id";
    public static final String KEY_GUIDE_STATUS = "guide_status";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_IS_USER_CREATED = "is_user_created";

    /**
     * These int keys copy generated R ids rather than literals, so their values are fixed at build
     * time and are distinct from each other.
     */
    public static final int KEY_COMMENTS = R.id.BallGridBeat;
    public static final int KEY_AGREE = R.id.btn_my_moe;

    /**
     * These two come from drawable ids rather than view ids, and resource ids of different types
     * sit in separate ranges, so they cannot equal the two above.
     */
    public static final int KEY_TOPIC_ID_INT = R.drawable.arrow_normal;
    public static final int KEY_TOPIC_INT = R.drawable.down_arrow;
}
