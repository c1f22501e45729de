// Stand-in for Conversation of the Umeng feedback SDK (not served by any registry): the user's replies, kept in
// SharedPreferences. No feedback service exists here, so sync() marks the unsent replies sent, saves them, and
// answers later on the main thread with those replies and no developer replies.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private static final String KEY = "default_conversation";
    private final SharedPreferences mPrefs;
    private final List<Reply> mReplies;

    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
        mReplies = new Gson().fromJson(mPrefs.getString(KEY, "[]"), new TypeToken<List<Reply>>() {
        }.getType());
    }

    public void addUserReply(String content) {
        Reply reply = new Reply();
        reply.content = content;
        reply.status = Reply.STATUS_NOT_SENT;
        reply.created_at = System.currentTimeMillis();
        mReplies.add(reply);
    }

    public void sync(final SyncListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Reply> sent = new ArrayList<>();
                for (Reply reply : mReplies) {
                    if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
                        reply.status = Reply.STATUS_SENT;
                        sent.add(reply);
                    }
                }
                mPrefs.edit().putString(KEY, new Gson().toJson(mReplies)).commit();
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(new ArrayList<Reply>());
            }
        });
    }
}
