/*
 * Holds one int flag, set when built and changeable later, that event-bus subscribers compare with
 * the constants defined here.
 */
package com.valritro.yooo.event;

public class YoooEvent {
    public static final int FLAG_LOGIN = 1;
    public static final int FLAG_NOTICE_NUM = 2;
    public static final int FLAG_MESSAGE_NUM = 3;

    private int eventFlag;

    public YoooEvent(int eventFlag){
        this.eventFlag = eventFlag;
    }

    public int getEventFlag() {
        return eventFlag;
    }

    public void setEventFlag(int eventFlag) {
        this.eventFlag = eventFlag;
    }
}
