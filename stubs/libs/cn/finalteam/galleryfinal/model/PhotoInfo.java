// Stand-in for PhotoInfo of the cn.finalteam galleryfinal library (not served by any registry): one picked photo,
// equal to another with the same path.
package cn.finalteam.galleryfinal.model;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class PhotoInfo implements Serializable {
    private String photoPath;

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public boolean isFileExist() {
        return new File(photoPath).exists();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoInfo && TextUtils.equals(photoPath, ((PhotoInfo) o).photoPath);
    }

    @Override
    public int hashCode() {
        return photoPath == null ? 0 : photoPath.hashCode();
    }
}
