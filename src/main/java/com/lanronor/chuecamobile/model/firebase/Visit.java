package com.lanronor.chuecamobile.model.firebase;

import java.util.Objects;

/**
 * A profile visit, stored under userlist/<visitedDeviceId>/views/<pushId>. Two visits are equal
 * when they come from the same visitor (deviceId and nick), whatever their time.
 */
public class Visit {

    private String deviceId;
    private String nick;
    private Long time;
    private String imageProfile;

    public Visit() {
    }

    public Visit(String deviceId, String nick, long time, String imageProfile) {
        this.deviceId = deviceId;
        this.nick = nick;
        this.time = time;
        this.imageProfile = imageProfile;
    }

    public String getNick() {
        return nick;
    }

    public Long getTime() {
        return time;
    }

    public String getImageProfile() {
        return imageProfile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Visit)) return false;
        Visit other = (Visit) o;
        return Objects.equals(deviceId, other.deviceId) && Objects.equals(nick, other.nick);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, nick);
    }
}
