/*
 * Carries one user between screens as a Parcelable extra, written field by field. A parcel stores
 * no field names, so any new field must be added at the same position in both writeToParcel and
 * User(Parcel), or every later field is read wrongly. Avatar and cover travel as nested
 * ImageDetail parcels, so their flags survive too. The registerState read from the login reply
 * decides which screen follows login.
 */
package com.valritro.yooo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user as the login, profile and user-list endpoints send it; passed between screens under "user".
 */
public class User implements Parcelable {

    private int userId;
    private String nickname;
    // "MALE" or "FEMAIL"
    private String gender;
    private ImageDetail avatar;
    private ImageDetail cover;
    private String description;
    /**
     * Counts with no setters; they come only from JSON or from a parcel.
     */
    private int follows;
    private int fans;
    private int visitors;
    // element ids
    private List<String> moePoints;
    private List<String> secondaryElementNatures;
    // whether the viewer follows this user
    private boolean followed;
    // TO_CTEATE_ROLE / TO_SET_NATURE / TO_SET_MOE / COMPLETE
    private String registerState;

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public ImageDetail getAvatar() {
        return avatar;
    }

    public void setAvatar(ImageDetail avatar) {
        this.avatar = avatar;
    }

    public ImageDetail getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public int getFollows() {
        return follows;
    }

    public int getFans() {
        return fans;
    }

    public int getVisitors() {
        return visitors;
    }

    public List<String> getMoePoints() {
        return moePoints;
    }

    public List<String> getSecondaryElementNatures() {
        return secondaryElementNatures;
    }

    public boolean isFollowed() {
        return followed;
    }

    public String getRegisterState() {
        return registerState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in the same order by User(Parcel).
        dest.writeInt(userId);
        dest.writeString(nickname);
        dest.writeString(gender);
        // writeParcelable stores the class name ahead of the data, so a null avatar or cover is
        // written as a null marker and comes back null.
        dest.writeParcelable(avatar, flags);
        dest.writeParcelable(cover, flags);
        dest.writeString(description);
        dest.writeInt(follows);
        dest.writeInt(fans);
        dest.writeInt(visitors);
        // A null list is written as a -1 length, and createStringArrayList then returns null, so
        // an absent list stays absent.
        dest.writeStringList(moePoints);
        dest.writeStringList(secondaryElementNatures);
        // Sent as one byte, 1 for true and 0 for false, and read back as != 0.
        dest.writeByte(followed ? (byte) 1 : (byte) 0);
        dest.writeString(registerState);
    }

    protected User(Parcel in) {
        userId = in.readInt();
        nickname = in.readString();
        gender = in.readString();
        // ImageDetail's class loader lets Parcel find ImageDetail.CREATOR from the stored class
        // name.
        avatar = in.readParcelable(ImageDetail.class.getClassLoader());
        cover = in.readParcelable(ImageDetail.class.getClassLoader());
        description = in.readString();
        follows = in.readInt();
        fans = in.readInt();
        visitors = in.readInt();
        moePoints = in.createStringArrayList();
        secondaryElementNatures = in.createStringArrayList();
        followed = in.readByte() != 0;
        registerState = in.readString();
    }

    /**
     * Rebuilds a User through User(Parcel) when an Intent extra or a Parcel is read.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
