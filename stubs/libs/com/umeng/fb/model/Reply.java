// Stand-in for Reply of the Umeng feedback SDK (not served by any registry): one user reply and whether it was sent.
package com.umeng.fb.model;

public class Reply {
    static final String STATUS_NOT_SENT = "not_sent";
    static final String STATUS_SENT = "sent";

    public String content;
    public String status;
    public long created_at;
}
