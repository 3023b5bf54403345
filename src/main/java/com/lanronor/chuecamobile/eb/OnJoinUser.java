package com.lanronor.chuecamobile.eb;

/**
 * Event bus message for a user joining a channel.
 */
public class OnJoinUser {

    String channel;
    String name;

    public OnJoinUser(String channel, String name) {
        this.channel = channel;
        this.name = name;
    }

    public String getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }
}
