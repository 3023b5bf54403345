package com.lanronor.chuecamobile.model.firebase;

/**
 * A user record under userlist/<deviceId>. Field names are the database keys.
 */
public class User {

    private boolean appfree;
    private String nick;
    private String deviceId;
    private String signupdate;
    private String profile;
    private String model;
    private boolean conected;
    private String lastOnline;
    private String lastchannelvisited;
    private String channelVisited;

    public User() {
    }

    public User(boolean appfree, String nick, String deviceId, String signupdate) {
        this.appfree = appfree;
        this.nick = nick;
        this.deviceId = deviceId;
        this.signupdate = signupdate;
    }

    public boolean isAppfree() {
        return appfree;
    }

    public void setAppfree(boolean appfree) {
        this.appfree = appfree;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSignupdate() {
        return signupdate;
    }

    public void setSignupdate(String signupdate) {
        this.signupdate = signupdate;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isConected() {
        return conected;
    }

    public void setConected(boolean conected) {
        this.conected = conected;
    }

    public String getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getLastchannelvisited() {
        return lastchannelvisited;
    }

    public void setLastchannelvisited(String lastchannelvisited) {
        this.lastchannelvisited = lastchannelvisited;
    }

    public String getChannelVisited() {
        return channelVisited;
    }

    public void setChannelVisited(String channelVisited) {
        this.channelVisited = channelVisited;
    }
}
