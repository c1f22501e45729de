/*
 * Immutable holder for one reply, with its success flag, payload text and message set once through
 * the constructor.
 */
package com.valritro.yooo.bean;

/**
 * The reply envelope {"suc", "body", "message"}; body is the raw JSON text of the payload.
 */
public class ResponseData {

    private boolean suc;
    /**
     * Kept as a String rather than a parsed object, so one envelope type serves every payload.
     */
    private String body;
    private String message;

    public ResponseData(boolean suc, String body, String message) {
        this.suc = suc;
        this.body = body;
        this.message = message;
    }

    public boolean isSuc() {
        return suc;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }
}
