/*
 * Holds one image URL plus a flag that lives only on the client. The parcel form writes the url
 * and then the flag, and the Parcel constructor reads them back in that order.
 */
package com.valritro.yooo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An uploaded image: JSON {"url"}. Serializable inside Topic, Parcelable inside User.
 */
public class ImageDetail implements Serializable, Parcelable {

    private String url;
    // Client-only (1 role avatar, 3 edit avatar, 110 cover); transient so Gson does not send it.
    private transient int flag;

    public ImageDetail() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // Unlike JSON and Serializable, the parcel form keeps the flag.
        dest.writeInt(flag);
    }

    protected ImageDetail(Parcel in) {
        url = in.readString();
        flag = in.readInt();
    }

    /**
     * Parcel.readParcelable looks this up, as User does for avatar and cover.
     */
    public static final Creator<ImageDetail> CREATOR = new Creator<ImageDetail>() {
        @Override
        public ImageDetail createFromParcel(Parcel source) {
            return new ImageDetail(source);
        }

        @Override
        public ImageDetail[] newArray(int size) {
            return new ImageDetail[size];
        }
    };
}
