/*
 * Bean for a user record that is read from and written to the database. The four-argument
 * constructor sets only the fields known at sign-up. The other fields stay null or false unless
 * the database client fills them through the no-argument constructor.
 */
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

    public String getNick() {
        return nick;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * deviceId and signupdate are the only fields with setters, so they are the only ones that can
     * change after construction.
     */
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

}
