package com.lanronor.chuecamobile.irc;

import android.content.Intent;

import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.eb.OnJoinUser;
import com.lanronor.chuecamobile.eb.ServerStatusMessage;
import com.lanronor.chuecamobile.model.Channel;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.Server;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Connects the IRC service to a local server, first on a closed port and then on 6667, while a
 * second PircBot client joins, talks, parts and kicks. Every bus event is recorded as a short
 * "Type detail" string, and seen() waits for a given one. The test then compares the server
 * model's conversations, history lines, topic, mentions and status with what that traffic should
 * produce.
 */
public class IRCConnectionTest extends AppTest {
    /**
     * Filled by whichever thread posts the event and read by the test thread, so access is
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private IRCService service;
    /**
     * A 10 ms delay between sends, so the bot's lines go out almost at once and in order.
     */
    private final PircBot other = new PircBot() {{
        setName("t5other");
        setMessageDelay(10);
    }};

    /** Every event posted, as "Type name". */
    @Subscribe
    public void onEvent(Object e) {
        // Status events add their connected flag and join events add channel and nick. Any other
        // event adds what its getName method returns, or nothing if it has none or the call
        // throws.
        String s = e.getClass().getSimpleName() + " ";
        if (e instanceof ServerStatusMessage)
            s += ((ServerStatusMessage) e).isConected();
        else if (e instanceof OnJoinUser)
            s += ((OnJoinUser) e).getChannel() + " " + ((OnJoinUser) e).getName();
        else try {
            s += e.getClass().getMethod("getName").invoke(e);
        } catch (Exception ignored) {
        }
        events.add(s);
    }

    @After
    public void disconnect() {
        if (other.isConnected())
            other.dispose();
        if (service != null)
            service.onDestroy();
    }

    private void seen(String event) throws Exception {
        idleUntil(event, 10000, () -> events.contains(event));
    }

    private static List<String> lines(Conversation c) {
        List<String> lines = new ArrayList<>();
        for (Message m : c.history)
            lines.add((m.hasSender() ? "<" + m.getSender() + "> " : "") + m.getText());
        return lines;
    }

    @Test
    public void turnsServerTrafficIntoConversationsAndEvents() throws Exception {
        // Registering routes every posted event to onEvent.
        EventBus.getDefault().register(this);
        service = startIrcService();
        Server server = app.getNetModule().getServer();
        server.setHost("127.0.0.1");
        server.getIdentity().setNickname("t5me");
        // Nothing listens on port 1, so the first connect fails and reports disconnected.
        server.setPort(1); // nothing listens: the connect fails
        IRCBinder binder = (IRCBinder) service.onBind(null);
        binder.connect(server);
        seen("ServerStatusMessage false");
        assertEquals(Server.STATUS_DISCONNECTED, server.getStatus());
        server.setPort(6667);
        binder.connect(server);
        seen("ServerStatusMessage true");
        IRCConnection me = service.getConnection(server.getId());

        other.connect("127.0.0.1", 6667);
        other.joinChannel("#t5kick");
        // The app's client joins first, so it is the channel operator ("@t5me") when the bot comes
        // in.
        me.joinChannel("#t5irc");
        seen("ConversationNewMessage #t5irc");
        other.joinChannel("#t5irc");
        seen("OnJoinUser #t5irc t5other");
        String[] users = me.getUsersAsStringArray("#t5irc");
        Arrays.sort(users);
        assertArrayEquals(new String[]{"@t5me", "t5other"}, users);
        other.sendMessage("#t5irc", "hola t5me");
        other.sendMessage("t5me", "privado");
        seen("ConversationNewMessage t5other");
        // Once the bot is in the "bloqued" set, its next private message is dropped, leaving the
        // query with only "privado".
        prefs.edit().putStringSet("bloqued", Collections.singleton("t5other")).apply();
        other.sendMessage("t5me", "bloqueado"); // kept out: the query below holds only "privado"
        me.setTopic("#t5irc", "tema5");
        seen("ConversationTopicMessage #t5irc");
        other.partChannel("#t5irc");
        // Waiting for the part line is enough, since it is the channel's last line.
        idleUntil("the part line", 10000, () -> lines(server.getConversation("#t5irc")).contains("t5other ha salido de #t5irc"));

        // Lookup by name ignores case.
        Channel channel = (Channel) server.getConversation("#T5IRC");
        assertEquals("tema5", channel.getTopic());
        // One mention: the bot's channel line names "t5me".
        assertEquals(1, channel.getNewMentions());
        // Acknowledging mentions through the service's start intent, with server id 1 and the
        // title in yet another case, clears the count.
        service.onStartCommand(new Intent("com.lanronor.chuecamobile.service.ack_new_mentions")
                .putExtra("com.lanronor.chuecamobile.service.ack_serverid", 1)
                .putExtra("com.lanronor.chuecamobile.service.ack_convtitle", "#T5irc"), 0, 2);
        assertEquals(0, channel.getNewMentions());
        assertEquals(List.of("t5other ha entrado en #t5irc", "<t5other> hola t5me", "Tema: tema5", "t5other ha salido de #t5irc"),
                lines(channel));
        assertTrue(events.contains("ConversationMessage #t5irc"));
        assertEquals(Conversation.TYPE_QUERY, server.getConversation("t5other").getType());
        assertEquals(List.of("<t5other> privado"), lines(server.getConversation("t5other")));

        // The bot joined this channel first, so it is operator there and can kick the app; the
        // kick removes the conversation.
        me.joinChannel("#t5kick");
        seen("ConversationNewMessage #t5kick");
        other.kick("#t5kick", "t5me", "fuera");
        seen("ConversationRemoveMessage #t5kick");
        assertNull(server.getConversation("#t5kick"));
        events.clear();
        // After quitServer the server closes the link, which is reported as disconnected again.
        me.quitServer(); // the server closes the link
        seen("ServerStatusMessage false");
        assertEquals(Server.STATUS_DISCONNECTED, server.getStatus());
    }
}
