/*
 * Read-only bean for a party record. The no-argument constructor lets the database client fill the
 * fields on read, and the full constructor builds a record to write. Every field is a String,
 * likes included, so a caller must parse any count, and there are no setters.
 */
package com.lanronor.chuecamobile.model.firebase;

/**
 * A party announcement, stored under parties/<key>; the key is also kept inside the record.
 */
public class Party {

    private String imageUrl;
    private String title;
    private String date;
    private String description;
    private String locality;
    private String likes;
    private String key;
    private String deviceId;

    public Party() {
    }

    /**
     * All eight arguments are Strings, so passing two of them in the wrong order still compiles
     * without any error.
     */
    public Party(String imageUrl, String title, String date, String description, String locality,
                 String likes, String key, String deviceId) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.date = date;
        this.description = description;
        this.locality = locality;
        this.likes = likes;
        this.key = key;
        this.deviceId = deviceId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getLocality() {
        return locality;
    }

    public String getLikes() {
        return likes;
    }

    public String getKey() {
        return key;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
