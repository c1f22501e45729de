/*
 * Holds an upload token, an image name and a URL, and can travel in a Parcel: writeToParcel writes
 * the three strings, and CREATOR rebuilds the object through the Parcel constructor.
 */
package com.valritro.yooo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QiNiuAccessInfo implements Parcelable{
  private String uploadToken;
  private String imageName;
  private String url;

  public String getUploadToken() {
    return uploadToken;
  }

  public void setUploadToken(String uploadToken) {
    this.uploadToken = uploadToken;
  }

  public String getImageName() {
    return imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in the Parcel constructor, so adding or reordering
    // a field means changing both methods together.
    dest.writeString(this.uploadToken);
    dest.writeString(this.imageName);
    dest.writeString(this.url);
  }

  public QiNiuAccessInfo() {
  }

  protected QiNiuAccessInfo(Parcel in) {
    // Reads the strings back in the same order they were written; a null written earlier comes
    // back as null.
    this.uploadToken = in.readString();
    this.imageName = in.readString();
    this.url = in.readString();
  }

  public static final Parcelable.Creator<QiNiuAccessInfo> CREATOR =
          new Parcelable.Creator<QiNiuAccessInfo>() {
    @Override
    public QiNiuAccessInfo createFromParcel(Parcel source) {
      return new QiNiuAccessInfo(source);
    }

    @Override
    public QiNiuAccessInfo[] newArray(int size) {
      // Returns an array of nulls for the framework to fill.
      return new QiNiuAccessInfo[size];
    }
  };


}
