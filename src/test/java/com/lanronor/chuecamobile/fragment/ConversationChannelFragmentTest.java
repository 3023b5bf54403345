/*
 * Drives the channel screen against a local IRC server on 127.0.0.1. channelScreen logs in with
 * the preferences the profile screen leaves, connects through the IRC service and joins a channel.
 * It then waits until a second client, the peer, is seen there before building the activity. Tests
 * type into the input, read pages through their adapters, click rows of laid-out lists and post
 * bus events. They check the server model, the peer's log, Firebase data and started intents, and
 * leave both connections to hangUp.
 */
package com.lanronor.chuecamobile.fragment;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.*;
import com.google.gson.Gson;
import com.lanronor.chuecamobile.*;
import com.lanronor.chuecamobile.adapter.ConversationPagerAdapter;
import com.lanronor.chuecamobile.eb.*;
import com.lanronor.chuecamobile.irc.*;
import com.lanronor.chuecamobile.model.*;
import com.lanronor.chuecamobile.model.firebase.*;

import org.greenrobot.eventbus.EventBus;
import org.jibble.pircbot.PircBot;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConversationChannelFragmentTest extends AppTest {
    /**
     * The other IRC client in the channel; set by channelScreen and disposed after each test.
     */
    Peer peer;
    /**
     * Service holding the app's connection; the tests treat connection 1 as the one made for the
     * server.
     */
    IRCService svc;

    /**
     * A plain PircBot that connects and joins in its constructor, so it is in the channel as soon
     * as it is built.
     */
    static class Peer extends PircBot {
        /**
         * Written from the bot's own thread and polled from the test thread, hence the
         * copy-on-write list.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        Peer(String nick, String channel) throws Exception {
            setName(nick);
            connect("127.0.0.1");
            joinChannel(channel);
        }

        @Override
        protected void onMessage(String channel, String sender, String login, String host, String text) {
            // Logged as "sender: text", the same form the tests look for.
            log.add(sender + ": " + text);
        }
    }

    @After
    public void hangUp() {
        // Either bot may be absent or already gone (a test that never connects, or one that quit),
        // so each is checked before dispose.
        for (PircBot bot : new PircBot[]{peer, svc == null ? null : svc.getConnection(1)})
            if (bot != null && bot.isConnected())
                bot.dispose();
    }

    /** Connects as the user nick (prefs as ProfileActivity leaves them), joins, lets the peer join, opens the screen. */
    ConversationChannelFragment channelScreen(String nick, String channel, String peerNick) throws Exception {
        prefs.edit().putString("nick", nick).putString("host", "127.0.0.1").putString("deviceid", nick + "dev")
                .putString("user", new Gson().toJson(new User(false, nick, nick + "dev", ""))).commit();
        // A fresh server built from the saved preferences replaces the one in the network module,
        // so the nick and host written above take effect.
        app.getNetModule().setServer(app.getNetModule().initServerChueca());
        Server server = app.getNetModule().getServer();
        svc = startIrcService();
        ((IRCBinder) svc.onBind(null)).connect(server);
        // Every wait is polled with a timeout; connecting gets the longest one.
        idleUntil("connected", 10000, server::isConnected);
        svc.getConnection(1).joinChannel(channel);
        idleUntil("joined", 5000, () -> server.getConversation(channel) != null);
        peer = new Peer(peerNick, channel);
        // Two users means both this client and the peer are in the channel, which the user-list
        // test relies on when it expects a count of 2.
        idleUntil("peer seen", 5000, () -> svc.getConnection(1).getUsers(channel).length == 2);
        return Robolectric.buildActivity(ConversationChannelFragment.class).setup().get();
    }

    /**
     * Sets the input text and clicks send, so the screen's own send handler runs as it would for a
     * user.
     */
    static void say(ConversationChannelFragment a, String text) {
        ((EditText) a.findViewById(R.id.input)).setText(text);
        a.findViewById(R.id.send).performClick();
    }

    static ConversationPagerAdapter pages(ConversationChannelFragment a) {
        return (ConversationPagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
    }

    /** Lays the list out and returns its row showing text in the view textId. */
    public static View rowWith(RecyclerView rv, int textId, String text) {
        // An exact 1500 by 1500 measure and layout pass makes the list create its child rows; only
        // rows fitting in that area are searched.
        int spec = View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 1500, 1500);
        // No upper bound: the loop returns the first matching row, and with none it throws once it
        // runs past the last child.
        for (int i = 0; ; i++) {
            TextView view = rv.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText()))
                return rv.getChildAt(i);
        }
    }

    /** The lines of a message list, as its rows show them. */
    @SuppressWarnings("unchecked")
    static String lines(RecyclerView rv) {
        RecyclerView.Adapter a = rv.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Every row is created with view type 0 and read as a single TextView; binding each
            // position gives the text exactly as the adapter formats it.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
            a.bindViewHolder(h, i);
            sb.append(((TextView) h.itemView).getText()).append('\n');
        }
        return sb.toString();
    }


    @Test
    public void channelLineShowsOnItsPageAndTypedLineReachesTheChannel() throws Exception {
        ConversationChannelFragment a = channelScreen("t6nick", "#t6chan", "t6peer");
        RecyclerView page = pages(a).getItemInfo("#t6chan").view;
        // The peer's line should show as "t6peer: hola desde fuera" on the page keyed by the
        // channel name.
        peer.sendMessage("#t6chan", "hola desde fuera");
        idleUntil("line on page", 5000, () -> lines(page).contains("t6peer: hola desde fuera"));
        say(a, "hola desde la app");
        idleUntil("peer got it", 5000, () -> peer.log.contains("t6nick: hola desde la app"));
        // The own line is the page's last line once the peer has received it.
        assertTrue(lines(page).endsWith("t6nick: hola desde la app\n"));
    }

    @Test
    public void sendingWhileNotConnectedShowsTheNotConnectedLine() {
        // No connect here: the screen opens with the server disconnected, so sending only adds the
        // not-connected notice as the first line of page 0.
        ConversationChannelFragment a = Robolectric.buildActivity(ConversationChannelFragment.class).setup().get();
        say(a, "hola");
        assertTrue(lines(pages(a).getItemInfo(0).view).startsWith(a.getString(R.string.message_not_connected) + "\n"));
    }

    @Test
    public void typedCommandsActOnTheServer() throws Exception {
        ConversationChannelFragment a = channelScreen("t6cmd", "#t6cmd", "t6cpeer");
        Server server = a.getServer();
        // All four lines are typed before any wait; only the "/query" result is checked at once,
        // since it opens a query conversation without a server round trip.
        for (String line : new String[]{"/topic un tema", "/voice t6cpeer", "/raw PRIVMSG t6cmd :en crudo", "/query t6cq"})
            say(a, line);
        assertEquals(Conversation.TYPE_QUERY, server.getConversation("t6cq").getType());
        // The other three need the server: the topic comes back as the channel's topic, "/voice"
        // shows as a "+" before the peer's nick, and the raw PRIVMSG to the own nick opens a
        // conversation named after it.
        idleUntil("topic, voice, raw line", 5000, () -> "un tema".equals(((Channel) server.getConversation("#t6cmd")).getTopic())
                && Arrays.asList(svc.getConnection(1).getUsersAsStringArray("#t6cmd")).contains("+t6cpeer")
                && server.getConversation("t6cmd") != null);
        // "/quit" ends the link, seen as the server no longer connected.
        say(a, "/quit adios");
        idleUntil("quit", 5000, () -> !server.isConnected());
    }

    @Test
    public void userListShowsTheChannelUsersAndChoosingOneOpensAPrivateChat() throws Exception {
        ConversationChannelFragment a = channelScreen("t6unick", "#t6users", "t6upeer");
        // The menu action shows the user panel with the channel name and a count of 2 (this user
        // and the peer).
        shadowOf(a).clickMenuItem(R.id.showuser);
        assertEquals(View.VISIBLE, a.findViewById(R.id.otrolinear).getVisibility());
        assertEquals("#t6users", ((TextView) a.findViewById(R.id.channel)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.numuser)).getText().toString());
        rowWith(a.findViewById(R.id.list), R.id.username, "t6upeer").performClick();
        // Advances main-looper time by 600 ms so work the click posts with a delay has run before
        // the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertPrivateChatOpened(a, "t6upeer");
    }

    /**
     * Shared check: a query conversation with that nick exists, and the next started activity is
     * the private screen with the nick in "userid". The intent is returned so a caller can send a
     * result back.
     */
    Intent assertPrivateChatOpened(ConversationChannelFragment a, String nick) {
        assertEquals(Conversation.TYPE_QUERY, a.getServer().getConversation(nick).getType());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationPrivateFragment.class.getName(), intent.getComponent().getClassName());
        assertEquals(nick, intent.getStringExtra("userid"));
        return intent;
    }

    @Test
    public void tappingAnAppUserInTheGridWritesAVisitOpensTheChatAndTheVisitsPanelKeepsItsRules() throws Exception {
        // Registers the peer's device as an app user, so the peer appears in the people grid of
        // the channel page.
        db().getReference("userlist/t6vpdev").setValue(new User(false, "t6vpeer", "t6vpdev", ""));
        long day = 86400000L, now = System.currentTimeMillis();
        DatabaseReference views = db().getReference("userlist/t6vnickdev/views");
        // Three visits to the own device: two from visitor "a" (three days and one day ago) and
        // one from "b" two days ago.
        views.push().setValue(new Visit("a", "ana", now - 3 * day, null));
        views.push().setValue(new Visit("b", "bea", now - 2 * day, null));
        views.push().setValue(new Visit("a", "ana", now - day, null));
        ConversationChannelFragment a = channelScreen("t6vnick", "#t6visit", "t6vpeer");
        ConversationPagerAdapter.ConversationInfo info = pages(a).getItemInfo("#t6visit");
        assertEquals(View.VISIBLE, info.visitLayout.getVisibility());
        List<Visit> shown = info.visitsAdapter.getData();
        // The panel starts at the one-day-old visit and ends at the two-day-old one, so the
        // three-day-old repeat by "a" is not its last entry.
        assertEquals(Arrays.asList(now - day, now - 2 * day), Arrays.asList(shown.get(0).getTime(), shown.get(shown.size() - 1).getTime()));

        rowWith(info.peopleGrid, R.id.conv_people_nick, "t6vpeer").performClick();
        assertEquals("t6vpeer", prefs.getString("nickselected", null));
        // The click writes one visit under a 20-character push key in the peer's views, carrying
        // this device id, this nick and a time.
        assertTrue(String.valueOf(read("userlist/t6vpdev/views").getValue()).matches("\\{[-\\w]{20}=\\{deviceId=t6vnickdev, nick=t6vnick, time=\\d+}}"));
        Intent chat = assertPrivateChatOpened(a, "t6vpeer");
        IntSupplier mark = () -> rowWith(info.peopleGrid, R.id.conv_people_nick, "t6vpeer").findViewById(R.id.conv_people_unread).getVisibility();
        // The unread mark stays while the chat is open and is cleared when the chat's result comes
        // back.
        assertEquals(View.VISIBLE, mark.getAsInt());
        shadowOf(a).receiveResult(chat, 0, null);
        assertEquals(View.GONE, mark.getAsInt());

        // Replacing all visits with a single 16-day-old one makes the screen delete the whole
        // views node and hide the panel.
        views.setValue(Collections.singletonMap("old", new Visit("c", "cy", now - 16 * day, null)));
        shadowOf(getMainLooper()).idle();
        assertNull(read("userlist/t6vnickdev/views").getValue());
        assertEquals(View.GONE, info.visitLayout.getVisibility());

        // A closed screen no longer follows the visits.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        // After destroy, a new visit does not bring the panel back.
        views.push().setValue(new Visit("d", "dani", now, null));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, info.visitLayout.getVisibility());
    }

    @Test
    public void pagesAndTabsFollowJoinedAndLeftChannelsByName() {
        Server server = app.getNetModule().getServer();
        // A channel added before the screen opens gets a page at position 1, after page 0.
        server.addConversation(new Channel("#t6p1"));
        ConversationChannelFragment a = Robolectric.buildActivity(ConversationChannelFragment.class).setup().get();
        ConversationPagerAdapter pages = pages(a);
        ViewGroup pager = a.findViewById(R.id.pager);
        View left = pages.getItemInfo(1).switcher;
        assertEquals(pager, left.getParent());
        server.addConversation(new Channel("#T6p2"));
        // Two events for the same channel in different case produce one page, found under a
        // lowercase name at position 2.
        EventBus.getDefault().post(new ConversationNewMessage("#T6p2"));
        EventBus.getDefault().post(new ConversationNewMessage("#t6P2"));
        assertEquals(2, pages.getPositionByName("#t6p2"));
        // Removal also matches case-insensitively. The count drops to 2, the later page moves down
        // to 1, and the removed page's view leaves the pager.
        EventBus.getDefault().post(new ConversationRemoveMessage("#T6P1"));
        assertEquals(2, pages.getCount());
        assertEquals(1, pages.getPositionByName("#t6p2"));
        assertNull(left.getParent());
        // The tab strip is the first child of the tab layout; the tab text keeps the case of the
        // first event.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ReflectionHelpers.getField(a, "tabLayout")).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("#T6p2", ((TextView) tabs.getChildAt(1)).getText().toString());
    }
}
