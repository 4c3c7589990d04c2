package com.zenmeria.db;

import java.util.Date;

/**
 * One stored photo. The key is the photo's time in milliseconds, so it also gives its date.
 */
public class Photo {
    private long key;
    private String photoPath;
    private String description;

    public Photo(long key, String photoPath, String description) {
        this.key = key;
        this.photoPath = photoPath;
        this.description = description;
    }

    public long getKey() {
        return key;
    }

    public Date getDate() {
        return new Date(key);
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
