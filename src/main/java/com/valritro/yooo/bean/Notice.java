/*
 * Read-only holder for one notice filled from JSON: a target id, the text and the creation time,
 * shown by NoticeAdapter.
 */
package com.valritro.yooo.bean;

/**
 * A notice as notice/{category}/... sends it. associateId is a topic id for "user" notices and a
 * user id for "system" notices.
 */
public class Notice {

    private int associateId;
    private String content;
    // epoch ms
    private long createTime;

    public int getAssociateId() {
        return associateId;
    }

    public String getContent() {
        return content;
    }

    /**
     * Formatted for display by DateFormatUtil.defaultTime2DateStr.
     */
    public long getCreateTime() {
        return createTime;
    }
}
