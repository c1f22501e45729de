/*
 * View helpers for topic cards. They turn image lists into URIs, set category and tag labels that
 * hide when empty, and read the number a count label shows.
 */
package com.valritro.yooo.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valritro.yooo.bean.ImageDetail;
import com.valritro.yooo.bean.Topic;
import com.valritro.yooo.bean.TopicComment;

import java.util.ArrayList;
import java.util.List;

public class TopicUtil {

    /**
     * The raw image URLs, without a size suffix (ImageAdapter appends one); empty when there are none.
     */
    public static ArrayList<Uri> getImageUris(Topic topic) {
        return toUris(topic.getImages());
    }

    public static ArrayList<Uri> getImageUris(TopicComment comment) {
        return toUris(comment.getImages());
    }

    /**
     * Shared by topics and comments. A null list gives an empty one.
     */
    private static ArrayList<Uri> toUris(List<ImageDetail> images) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (images != null) {
            for (ImageDetail image : images) {
                uris.add(Uri.parse(image.getUrl()));
            }
        }
        return uris;
    }

    /**
     * Shows the category name (cos/展会/动漫/周边/游戏/日常); hidden when there is none.
     */
    public static void setCategoryIcon(TextView tv, String category) {
        tv.setText(category);
        // The text is set even when hidden. Null or empty hides the view.
        tv.setVisibility(TextUtils.isEmpty(category) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the tags as "#a #b", skipping empty ones; hidden when none is left.
     */
    public static void setTags(TextView tv, List<String> tags) {
        StringBuilder sb = new StringBuilder();
        if (tags != null) {
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag)) {
                    // For example, ["a", "", "b"] becomes "#a #b". A null or all-empty list hides
                    // the view.
                    sb.append(sb.length() > 0 ? " #" : "#").append(tag);
                }
            }
        }
        tv.setText(sb.toString());
        tv.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The count a card's like, comment or forward button shows; the word it shows at zero (e.g.
     * "赞") counts as 0.
     */
    public static int parseCount(String text) {
        // isDigitsOnly is true for an empty string, so the length check keeps "" away from
        // parseInt. "12" gives 12 and "赞" gives 0.
        return TextUtils.isDigitsOnly(text) && text.length() > 0 ? Integer.parseInt(text) : 0;
    }
}
