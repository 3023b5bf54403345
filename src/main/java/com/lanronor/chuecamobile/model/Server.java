/*
 * Keeps a server's connection settings, its status flags and a map from lowercased name to
 * Conversation. Lookups, adds and removes all lowercase the name, so names that differ only in
 * case share one entry, and a later add replaces the earlier one. The map is a LinkedHashMap, so
 * listings keep insertion order, with the server conversation "" first because the constructor
 * puts it in. Access to the map is synchronized on the instance, but the settings and flags are
 * not.
 */
package com.lanronor.chuecamobile.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Configuration and state of the IRC server, with its conversations keyed by lowercased name.
 * The server conversation "" always exists.
 */
public class Server {

    /**
     * Values kept in status, which starts as STATUS_IDLE; isConnected returns true only for
     * STATUS_CONNECTED.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_DISCONNECTED = 3;

    private int id;
    private String title;
    private String host = "";
    private int port;
    private String password;
    private String charset;
    private boolean useSSL;
    private Identity identity;
    private Authentication authentication;
    private List<String> autoJoinChannels = new ArrayList<>();
    private List<String> connectCommands = new ArrayList<>();

    private int status = STATUS_IDLE;
    private boolean isForeground = false;
    private boolean mayReconnect = false;

    private final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<>();

    public Server() {
        conversations.put("", new Conversation("", Conversation.TYPE_SERVER));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public void setAutoJoinChannels(List<String> autoJoinChannels) {
        this.autoJoinChannels = autoJoinChannels;
    }

    public void setConnectCommands(List<String> connectCommands) {
        this.connectCommands = connectCommands;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }

    public void setIsForeground(boolean isForeground) {
        this.isForeground = isForeground;
    }

    public boolean mayReconnect() {
        return mayReconnect;
    }

    public void setMayReconnect(boolean mayReconnect) {
        this.mayReconnect = mayReconnect;
    }

    /**
     * Looks a conversation up ignoring case; null when absent.
     */
    public synchronized Conversation getConversation(String name) {
        if (name == null) {
            return null;
        }
        // toLowerCase uses the default locale, the same as the keys written by addConversation, so
        // a lookup matches an add made on the same device.
        return conversations.get(name.toLowerCase());
    }

    public synchronized void addConversation(Conversation conversation) {
        // A null conversation name throws here, because toLowerCase is called on it. A name
        // already present in any case has its entry replaced.
        conversations.put(conversation.getName().toLowerCase(), conversation);
    }

    public synchronized void removeConversation(String name) {
        // Uses the same lowercasing as the lookup, so "#Foo" removes the entry that was added as
        // "#foo". A null name throws.
        conversations.remove(name.toLowerCase());
    }

    /**
     * A copy of all conversations, in the order they were added.
     */
    public synchronized Collection<Conversation> getConversations() {
        // The copy is made under the lock, so callers can iterate over it while other threads add
        // or remove conversations.
        return new ArrayList<>(conversations.values());
    }

    /**
     * Drops every conversation but the server conversation "".
     */
    public synchronized void clearConversations() {
        // Removing keys through the live key view deletes their map entries. The kept "" entry
        // holds on to its existing Conversation and history.
        conversations.keySet().retainAll(Collections.singleton(""));
    }

    /**
     * A new list with the names of the channel conversations.
     */
    public synchronized ArrayList<String> getCurrentChannelNames() {
        ArrayList<String> names = new ArrayList<>();
        // Returns each name as stored in its Conversation, in its original case, not the
        // lowercased map key.
        for (Conversation conversation : conversations.values()) {
            if (conversation.getType() == Conversation.TYPE_CHANNEL) {
                names.add(conversation.getName());
            }
        }
        return names;
    }

    /**
     * Nothing selects another conversation, so this is always the server conversation "".
     */
    public String getSelectedConversation() {
        return "";
    }
}
