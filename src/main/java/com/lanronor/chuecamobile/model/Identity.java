/*
 * Plain holder for the names used to register a server connection. Every field starts null and
 * stays null until its setter is called, and no value is checked.
 */
package com.lanronor.chuecamobile.model;

/**
 * Nickname, ident and real name used to register on the server.
 */
public class Identity {

    private String nickname;
    private String ident;
    private String realName;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }
}
