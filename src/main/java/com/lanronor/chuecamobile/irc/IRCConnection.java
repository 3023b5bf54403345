package com.lanronor.chuecamobile.irc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanronor.chuecamobile.eb.ConversationMessage;
import com.lanronor.chuecamobile.eb.ConversationNewMessage;
import com.lanronor.chuecamobile.eb.ConversationRemoveMessage;
import com.lanronor.chuecamobile.eb.ConversationTopicMessage;
import com.lanronor.chuecamobile.eb.OnJoinUser;
import com.lanronor.chuecamobile.eb.ServerReconnectMessage;
import com.lanronor.chuecamobile.eb.ServerStatusMessage;
import com.lanronor.chuecamobile.model.Channel;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Identity;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.Query;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.firebase.MessagesInfo;

import org.greenrobot.eventbus.EventBus;
import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.User;

import java.util.Date;
import java.util.HashSet;

/**
 * The IRC connection of one server. What arrives goes into the server's conversations, and the
 * screens are told through EventBus. Callbacks run on PircBot's input thread.
 */
public class IRCConnection extends PircBot {

    private final IRCService service;
    private final Server server;

    public IRCConnection(IRCService service, Server server) {
        this.service = service;
        this.server = server;
        setAutoNickChange(true);
    }

    /**
     * Nick, login and real name (sent as the version) for the next connect.
     */
    void setIdentity(Identity identity) {
        setName(identity.getNickname());
        setLogin(identity.getIdent());
        setVersion(identity.getRealName());
    }

    /**
     * A fresh array of the channel's users as mode prefix + nick, e.g. "@nick".
     */
    public String[] getUsersAsStringArray(String channel) {
        User[] users = getUsers(channel);
        String[] result = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            result[i] = users[i].getPrefix() + users[i].getNick();
        }
        return result;
    }

    @Override
    protected void onConnect() {
        server.setStatus(Server.STATUS_CONNECTED);
        server.setMayReconnect(true);
        EventBus.getDefault().post(new ServerStatusMessage(true));
    }

    @Override
    protected void onDisconnect() {
        // Status 0 means the user logged out, which keeps it.
        if (server.getStatus() != Server.STATUS_IDLE) {
            server.setStatus(Server.STATUS_DISCONNECTED);
        }
        EventBus.getDefault().post(new ServerStatusMessage(false));
        if (server.mayReconnect()) {
            EventBus.getDefault().post(new ServerReconnectMessage());
        }
    }

    @Override
    protected void onJoin(String channel, String sender, String login, String hostname) {
        if (sender.equalsIgnoreCase(getNick())) {
            if (server.getConversation(channel) == null) {
                Channel conversation = new Channel(channel);
                conversation.setHistorySize(service.getSettings().getHistorySize());
                server.addConversation(conversation);
            }
            EventBus.getDefault().post(new ConversationNewMessage(channel));
        } else {
            addMisc(channel, sender + " ha entrado en " + channel);
            EventBus.getDefault().post(new OnJoinUser(channel, sender));
        }
    }

    @Override
    protected void onMessage(String channel, String sender, String login, String hostname, String message) {
        Conversation conversation = server.getConversation(channel);
        if (conversation == null) {
            return;
        }
        conversation.addMessage(new Message(message, sender));
        if (message.toLowerCase().contains(getNick().toLowerCase())) {
            conversation.addNewMention();
        }
        EventBus.getDefault().post(new ConversationMessage(channel, message));
    }

    @Override
    protected void onPrivateMessage(String sender, String login, String hostname, String message) {
        onPrivate(sender, message);
    }

    @Override
    protected void onAction(String sender, String login, String hostname, String target, String action) {
        if (target.equalsIgnoreCase(getNick())) {
            onPrivate(sender, action);
        } else {
            onMessage(target, sender, login, hostname, action);
        }
    }

    private void onPrivate(String sender, String text) {
        SharedPreferences preferences = service.getSharedPreferences("chueca", Context.MODE_PRIVATE);
        if (preferences.getStringSet("bloqued", new HashSet<String>()).contains(sender.toLowerCase())) {
            return;
        }
        Conversation query = server.getConversation(sender);
        boolean isNew = query == null;
        if (isNew) {
            query = new Query(sender);
            query.setHistorySize(service.getSettings().getHistorySize());
            server.addConversation(query);
        }
        query.addMessage(new Message(text, sender));
        if (isNew) {
            EventBus.getDefault().post(new ConversationNewMessage(sender, text));
        } else {
            EventBus.getDefault().post(new ConversationMessage(sender, text));
        }
        recordPrivateMessage(preferences.getString("deviceid", ""), sender.toLowerCase(), text);
    }

    /**
     * Updates userlist/<deviceId>/messages/<nick> for the private chats list: last message, date
     * and one more unread. A transaction, so lines that arrive together are each counted.
     */
    private void recordPrivateMessage(String deviceId, final String nick, final String text) {
        if (deviceId.isEmpty()) {
            return;
        }
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("userlist")
                .child(deviceId).child("messages").child(Uri.encode(nick));
        reference.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                MessagesInfo stored = currentData.getValue(MessagesInfo.class);
                MessagesInfo messagesInfo = new MessagesInfo(nick, nick, new Date().toString());
                messagesInfo.setLastMessage(text);
                int count = stored == null ? 0 : Integer.parseInt(stored.getNumberMessage());
                messagesInfo.setNumberMessage(Integer.toString(count + 1));
                currentData.setValue(messagesInfo);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    @Override
    protected void onPart(String channel, String sender, String login, String hostname) {
        if (sender.equalsIgnoreCase(getNick())) {
            removeConversation(channel);
        } else {
            addMisc(channel, sender + " ha salido de " + channel);
        }
    }

    @Override
    protected void onKick(String channel, String kickerNick, String kickerLogin, String kickerHostname,
                          String recipientNick, String reason) {
        if (recipientNick.equalsIgnoreCase(getNick())) {
            removeConversation(channel);
        } else {
            addMisc(channel, kickerNick + " ha expulsado a " + recipientNick + " (" + reason + ")");
        }
    }

    /**
     * Public so that TopicHandler can show the current topic (empty setter, date 0).
     */
    @Override
    public void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
        Conversation conversation = server.getConversation(channel);
        if (!(conversation instanceof Channel)) {
            return;
        }
        ((Channel) conversation).setTopic(topic);
        conversation.addMessage(new Message("Tema: " + topic));
        EventBus.getDefault().post(new ConversationTopicMessage(channel));
        EventBus.getDefault().post(new ConversationMessage(channel));
    }

    @Override
    protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
        // PircBot has already renamed the user in its channel lists.
        for (String channel : getChannels()) {
            for (User user : getUsers(channel)) {
                if (user.getNick().equalsIgnoreCase(newNick)) {
                    addMisc(channel, oldNick + " ahora es " + newNick);
                    break;
                }
            }
        }
    }

    private void addMisc(String name, String text) {
        Conversation conversation = server.getConversation(name);
        if (conversation == null) {
            return;
        }
        conversation.addMessage(new Message(text));
        EventBus.getDefault().post(new ConversationMessage(name));
    }

    private void removeConversation(String channel) {
        server.removeConversation(channel);
        EventBus.getDefault().post(new ConversationRemoveMessage(channel));
    }
}
