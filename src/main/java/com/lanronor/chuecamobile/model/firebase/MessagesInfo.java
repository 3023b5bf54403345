/*
 * Bean for one private-chat summary as stored in the database. The no-argument constructor and the
 * getters let the database client build and write the record by field name. Only url, lastMessage
 * and the unread count can be changed after construction.
 */
package com.lanronor.chuecamobile.model.firebase;

/**
 * Summary of one private chat, stored under userlist/<deviceId>/messages/<nick>.
 * numberMessage is the unread count as a String and is never null.
 */
public class MessagesInfo {

    private String username;
    private String id;
    private String date;
    private String url;
    private String lastMessage;
    /**
     * The count is held as text, so callers must parse it to get a number. It starts as "0", which
     * parses to zero.
     */
    private String numberMessage = "0";

    public MessagesInfo() {
    }

    public MessagesInfo(String username, String id, String date) {
        this.username = username;
        this.id = id;
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getNumberMessage() {
        return numberMessage;
    }

    public void setNumberMessage(String numberMessage) {
        this.numberMessage = numberMessage;
    }
}
