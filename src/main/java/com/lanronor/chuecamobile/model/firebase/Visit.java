package com.lanronor.chuecamobile.model.firebase;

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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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
        return equal(deviceId, other.deviceId) && equal(nick, other.nick);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = deviceId != null ? deviceId.hashCode() : 0;
        return 31 * result + (nick != null ? nick.hashCode() : 0);
    }
}
