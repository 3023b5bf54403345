/*
 * Checks the private chats list in two ways. The first test lets the main screen connect by itself
 * and has a peer client send private messages. It follows each message into the list row, the
 * Firebase record under the device id and the unread count, then opens the chat by clicking the
 * row. The second test drives the list adapter directly with hand-made chat records to check
 * labels, unread badges and removal.
 */
package com.lanronor.chuecamobile.fragment;

import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.*;
import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.NewMainActivity;
import com.lanronor.chuecamobile.adapter.PrivateMessageInfoAdapter;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.firebase.MessagesInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrivatesRecyclerViewFragmentTest extends AppTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh, unconnected bot.
     */
    ConversationPrivateFragmentTest.Bot peer = new ConversationPrivateFragmentTest.Bot("t7peer");
    IRCService svc;

    @After
    public void hangUp() {
        if (peer.isConnected()) peer.dispose();
        if (svc != null) svc.onDestroy();
    }

    @Test
    public void privateMessageIsRecordedListedCountedAndOpensTheChat() throws Exception {
        prefs.edit().putString("nick", "t7me").putString("host", "127.0.0.1").putString("deviceid", "t7dev").commit();
        db().getReference("versioncode").setValue("97");
        svc = startIrcService();
        Server server = app.getNetModule().getServer();
        // No explicit connect: building the main screen is enough for the server to come up.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idleUntil("connected", 20000, server::isConnected);
        peer.connect("127.0.0.1");
        peer.sendMessage("t7me", "hola t7");
        // The row shows nick, last line and an unread count of 1.
        idleUntil("listed", 10000, () -> screen(main).contains("t7peer\nhola t7\n1\n"));
        MessagesInfo stored = read("userlist/t7dev/messages/t7peer").getValue(MessagesInfo.class);
        assertEquals("t7peer|hola t7|1", stored.getUsername() + "|" + stored.getLastMessage() + "|" + stored.getNumberMessage());
        // Two lines in before the main thread runs again (a pasted text): both are counted.
        peer.sendMessage("t7me", "otra");
        peer.sendMessage("t7me", "y otra");
        // Sleeps on the test thread instead of idling the main looper, so both lines reach the
        // history before main-thread work runs; the wait is up to 500 tries of 10 ms.
        for (int i = 0; i < 500 && !server.getConversation("t7peer").history.getLast().getText().equals("y otra"); i++)
            Thread.sleep(10);
        Thread.sleep(100); // the line's record follows it into the history
        // Both late lines are counted: "y otra" is last, and the count reaches 3 in the row and in
        // the stored record.
        idleUntil("counted", 10000, () -> screen(main).contains("t7peer\ny otra\n3\n"));
        assertEquals("3", read("userlist/t7dev/messages/t7peer").getValue(MessagesInfo.class).getNumberMessage());

        // Rows are tagged with the peer's nick.
        main.findViewById(R.id.frag_privates_list).findViewWithTag("t7peer").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationPrivateFragment.class.getName(), open.getComponent().getClassName());
        assertEquals("t7peer", open.getStringExtra("userid"));
    }

    @Test
    public void adapterCountsUnreadLabelsLinksAndRemovesChats() {
        ArrayList<MessagesInfo> chats = new ArrayList<>();
        // An empty first record stands for the header row.
        chats.add(new MessagesInfo());
        Context ctx = new ContextThemeWrapper(app, R.style.AppTheme);
        PrivateMessageInfoAdapter adapter = new PrivateMessageInfoAdapter(null, ctx, chats);
        adapter.addElement(chat("t7a", "hola"));
        // A second line from "t7a" updates its existing row instead of adding one; a Firebase
        // storage link is shown as the image label, with a badge of 1.
        adapter.addElement(chat("t7a", "https://firebasestorage.googleapis.com/x.jpg"));
        adapter.addElement(chat("t7b", "maps.google.com/?q=1,2"));
        assertEquals(4, adapter.getItemCount()); // header, two chats, filler
        assertEquals("t7a|Te he enviado una imagen|1", row(ctx, adapter, 1));
        // A maps link is shown as the location label, and this row shows no badge.
        assertEquals("t7b|Mi Localización|", row(ctx, adapter, 2));

        // Removing a chat also deletes the preference stored under its nick.
        prefs.edit().putString("t7a", "x").commit();
        adapter.removeElement(chat("t7a", null));
        assertFalse(prefs.contains("t7a"));
        assertEquals(3, adapter.getItemCount());
        assertEquals("t7b|Mi Localización|", row(ctx, adapter, 1));
    }

    static MessagesInfo chat(String nick, String last) {
        MessagesInfo m = new MessagesInfo(nick, nick, "d");
        m.setLastMessage(last);
        return m;
    }

    /** name|last message|unread badge, as the row shows them. */
    static String row(Context ctx, PrivateMessageInfoAdapter adapter, int position) {
        // The holder is made for the position's own view type, with a bare FrameLayout as parent.
        RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(ctx), adapter.getItemViewType(position));
        adapter.bindViewHolder((PrivateMessageInfoAdapter.ViewHolder) h, position);
        View v = h.itemView, badge = v.findViewById(R.id.dialogUnreadBubble);
        return ((TextView) v.findViewById(R.id.dialogName)).getText() + "|" + ((TextView) v.findViewById(R.id.dialogLastMessage)).getText()
                + "|" + (badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText() : "");
    }
}
