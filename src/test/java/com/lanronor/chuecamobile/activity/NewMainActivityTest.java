/*
 * Tests NewMainActivity with an IRCService running, connecting to a local address when irc is
 * true. The tests cover the connection indicator and reconnect snackbar, joining a channel through
 * the join screen and then listing, opening and parting it, the about, profile and exit menu
 * actions, the version check that closes the screen, and the presence fields written to the
 * database. launch() writes prefs and the version, starts the service, builds the activity and
 * waits for the link. disconnect() destroys the service after each test.
 */
package com.lanronor.chuecamobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.fragment.ConversationChannelFragment;
import com.lanronor.chuecamobile.fragment.GroupsRecyclerViewFragment;
import com.lanronor.chuecamobile.irc.IRCConnection;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Server;
import com.wang.avi.AVLoadingIndicatorView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewMainActivityTest extends AppTest {
    private IRCService service;
    private Server server;
    private ActivityController<NewMainActivity> controller;
    private NewMainActivity main;

    /**
     * With irc false the host pref is empty and no connection is awaited. Otherwise the wait
     * allows up to 20 seconds, and 300 ms of main-looper time then lets posted UI updates run.
     */
    private void launch(String nick, String version, boolean irc) throws Exception {
        prefs.edit().putString("nick", nick).putString("host", irc ? "127.0.0.1" : "").putString("port", "6667")
                .putString("deviceid", "t5dev").apply();
        db().getReference("versioncode").setValue(version);
        service = startIrcService();
        server = app.getNetModule().getServer();
        controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        main = controller.get();
        if (irc)
            idleUntil("the connection", 20000, server::isConnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @After
    public void disconnect() {
        // service is only set once launch() reaches startIrcService, hence the null check.
        if (service != null)
            service.onDestroy();
    }

    private String next(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the indicator view's private paint field by reflection to get the colour it currently
     * draws with.
     */
    private int indicatorColor() throws Exception {
        Field paint = AVLoadingIndicatorView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        return ((Paint) paint.get(main.indicatorConnection)).getColor();
    }

    private void quitSeen() throws Exception {
        // The wait ends once connection 1 reports it is no longer connected, allowing up to 10
        // seconds.
        IRCConnection connection = service.getConnection(1);
        idleUntil("the quit", 10000, () -> !connection.isConnected());
    }

    @Test
    public void connectsShowsStatusAndOffersReconnectWhenTheLinkIsLost() throws Exception {
        launch("t5user", "97", true);
        // In the connected state the indicator uses the connected colour, the splash is gone and
        // the rooms button is visible.
        assertEquals(main.getResources().getColor(R.color.connected), indicatorColor());
        assertEquals(View.GONE, main.splash.getVisibility());
        assertEquals(View.VISIBLE, main.showrooms.getVisibility());

        service.getConnection(1).quitServer(); // the server closes the link
        idleUntil("the snackbar", 10000, () -> screen(main).contains("No estás conectado\nReconectar"));
        // After the link drops, the indicator switches to the accent colour and the snackbar
        // action reads "Reconectar".
        assertEquals(main.getResources().getColor(R.color.accent), indicatorColor());
        View reconnect = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Reconectar", ((TextView) reconnect).getText().toString());
        // The reconnect action clears acceso and opens ProfileActivity.
        reconnect.performClick();
        assertFalse(prefs.contains("acceso"));
        assertEquals(ProfileActivity.class.getName(), next(main));
    }

    @Test
    public void joinedGroupEndsTheSplashIsListedOpensAndPartsOnRemove() throws Exception {
        launch("t5grp", "97", true);
        main.showrooms.performClick();
        // This is the join screen's start request; its result is fed back by hand below.
        Intent join = shadowOf(main).getNextStartedActivity();
        // Pausing before receiveResult and resuming afterwards reproduces a real return from
        // JoinActivity.
        controller.pause();
        synchronized (server) { // the join's reply waits until the screen is back, as a real server's would
            shadowOf(main).receiveResult(join, Activity.RESULT_OK, new Intent().putExtra("channel", "#t5room"));
            controller.resume();
        }
        // The splash stays up until the joined channel appears in the list.
        assertEquals(View.VISIBLE, main.splash.getVisibility());
        RecyclerView list = null;
        // The groups list is the root view of the GroupsRecyclerViewFragment; if no such fragment
        // were present, groups would be null.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof GroupsRecyclerViewFragment)
                list = (RecyclerView) f.getView();
        final RecyclerView groups = list;
        // layout() forces a measure and layout pass so that the child count reflects the adapter.
        idleUntil("the group listed", 10000, () -> layout(groups) == 1);
        assertEquals(View.GONE, main.splash.getVisibility());
        View item = groups.getChildAt(0);
        assertEquals("#t5room", ((TextView) item.findViewById(R.id.frag_group_name)).getText().toString());

        // Tapping the row opens ConversationChannelFragment with the channel name in the "tabname"
        // extra.
        item.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationChannelFragment.class.getName(), open.getComponent().getClassName());
        assertEquals("#t5room", open.getStringExtra("tabname"));

        item.findViewById(R.id.frag_group_remove).performClick();
        // The conversation goes only when the server echoes the PART back.
        idleUntil("the part", 10000, () -> server.getConversation("#t5room") == null && layout(groups) == 0);
    }

    /**
     * Measures and lays out the list at exactly 480x800 and returns how many rows it created; rows
     * beyond that height are not counted.
     */
    private static int layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    @Test
    public void menuOpensAboutChangesProfileAndExits() throws Exception {
        launch("t5menu", "97", true);
        shadowOf(main).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), next(main));

        // Profile clears acceso, finishes the screen and opens ProfileActivity; the IRC connection
        // then quits, the server goes idle and the service stops itself.
        shadowOf(main).clickMenuItem(R.id.profile);
        assertFalse(prefs.contains("acceso"));
        assertTrue(main.isFinishing());
        assertEquals(ProfileActivity.class.getName(), next(main));
        quitSeen();
        assertEquals(Server.STATUS_IDLE, server.getStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A per-nick unread counter is set so the exit path can be checked to remove it while
        // keeping the nick.
        prefs.edit().putInt("t5friendunread", 3).apply();
        // A second launch starts a new service and activity, and the main screen sets acceso
        // again.
        launch("t5menu", "97", true);
        assertTrue(prefs.getBoolean("acceso", false));
        shadowOf(main).clickMenuItem(R.id.exit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the exit dialog finishes the screen and removes acceso and the unread
        // counter, but the nick stays.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the exit", 5000, main::isFinishing);
        assertFalse(prefs.contains("acceso"));
        assertFalse(prefs.contains("t5friendunread"));
        assertTrue(prefs.contains("nick"));
        quitSeen();
    }

    @Test
    public void versionBelow98KeepsTheScreenAnd98ClosesIt() throws Exception {
        // versioncode "97" keeps the screen open; "98" finishes it with the new-version toast.
        launch("t5ver", "97", false);
        assertFalse(main.isFinishing());
        launch("t5ver", "98", false);
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.nueva_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presenceIsSetAndClearedOnDisconnect() throws Exception {
        launch("t5pres", "97", false);
        // Launch sets conected=true under the device id. Going offline removes it and writes
        // today's date, in dd/MM/yyyy, as lastOnline.
        assertEquals(Boolean.TRUE, read("userlist/t5dev/conected").getValue());
        db().goOffline();
        assertNull(read("userlist/t5dev/conected").getValue());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()), read("userlist/t5dev/lastOnline").getValue());
    }

}
