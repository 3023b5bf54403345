package com.lanronor.chuecamobile.model;

/**
 * A server entry shown in a server list.
 */
public class ServerInList {

    private String host;

    public ServerInList(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
