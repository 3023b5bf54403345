/*
 * Opens the private chat screen for the nick passed in the "userid" extra and checks what sending
 * produces. chat() logs in against the local IRC server through the IRC service and lets a second
 * client send the first message, so the query exists before the screen opens. send() types, clicks
 * send and reads the last history line of that query. Other tests open the screen without
 * connecting, answer the photo picker, location and billing cache themselves, and follow the
 * avatar into the image viewer.
 */
package com.lanronor.chuecamobile.fragment;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.ParallaxDetailActivity;
import com.lanronor.chuecamobile.irc.*;
import com.lanronor.chuecamobile.model.*;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.Manifest.permission.*;
import static com.lanronor.chuecamobile.fragment.ConversationPrivateFragment.PRODUCT_ID_BLOQUE_USER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ConversationPrivateFragmentTest extends AppTest {
    /** A second IRC client, logging the private messages it gets. */
    static class Bot extends PircBot {
        final List<String> got = new CopyOnWriteArrayList<>();
        /**
         * Message delay 0, so the bot's lines go out at once instead of being spaced by PircBot's
         * send delay.
         */
        Bot(String nick) { setName(nick); setMessageDelay(0); }
        /**
         * Stored as "sender: text", the form received() waits for.
         */
        @Override protected void onPrivateMessage(String s, String l, String h, String m) { got.add(s + ": " + m); }
    }

    Bot peer;
    IRCService svc;

    @After
    public void hangUp() {
        if (peer != null && peer.isConnected()) peer.dispose();
        // svc is set only by the tests that start the service.
        if (svc != null) svc.onDestroy();
    }

    static ConversationPrivateFragment open(String userid) {
        ConversationPrivateFragment c = Robolectric.buildActivity(ConversationPrivateFragment.class,
                new Intent().putExtra("userid", userid)).setup().get();
        // Idling runs the work the screen posts while starting, so it is ready when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Connected as me; other's first private message has made the chat, which is then opened. */
    ConversationPrivateFragment chat(String me, String other) throws Exception {
        prefs.edit().putString("nick", me).putString("host", "127.0.0.1").putString("deviceid", me + "dev").commit();
        app.getNetModule().setServer(app.getNetModule().initServerChueca());
        Server server = app.getNetModule().getServer();
        svc = startIrcService();
        ((IRCBinder) svc.onBind(null)).connect(server);
        idleUntil("connected", 20000, server::isConnected);
        peer = new Bot(other);
        peer.connect("127.0.0.1");
        // The peer writes first, so the app's own incoming-message path creates the query the
        // screen will show.
        peer.sendMessage(me, "hola");
        idleUntil("the chat", 10000, () -> server.getConversation(other) != null);
        return open(other);
    }

    void received(String line) throws Exception {
        idleUntil(line, 10000, () -> peer.got.contains(line));
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types and sends text; answers the line the chat then holds last. */
    String send(Activity c, String text) {
        ((EditText) c.findViewById(R.id.input)).setText(text);
        c.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the model, not the screen: the conversation named by the screen's "userid" extra.
        return app.getNetModule().getServer().getConversation(c.getIntent().getStringExtra("userid")).history.getLast().getText();
    }

    @Test
    public void typedLineReachesThePeerAndShowsWithTheirs() throws Exception {
        ConversationPrivateFragment c = chat("t7send", "t7psend");
        send(c, "que tal");
        received("t7send: que tal");
        peer.sendMessage("t7send", "bien");
        // The screen shows the peer's nick, then the lines in arrival order: "hola", the typed
        // "que tal", then "bien".
        idleUntil("the reply", 10000, () -> screen(c).contains("t7psend\nhola\nque tal\nbien\n"));
    }

    @Test
    public void pickedPhotoIsStoredAndItsLinkSent() throws Exception {
        ConversationPrivateFragment c = chat("t7photo", "t7pphoto");
        // With the read permission granted, the button opens the picker at once; its intent is
        // answered with a 3-byte file.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        c.findViewById(R.id.takepicture).performClick();
        Intent pick = shadowOf(c).getNextStartedActivity();
        File tmp = new File(System.getProperty("java.io.tmpdir")), pic = new File(tmp, "t7pic.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // Accepts the confirmation dialog the picked photo brings up.
        confirm();
        // The copy is stored per device id ("t7photodev") in the storage folder under the temp
        // directory, and its file URI is the line the peer gets.
        File stored = new File(tmp, "firebase-storage/chueca/fotos/t7photodev/t7pic.jpg");
        received("t7photo: " + Uri.fromFile(stored));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void confirmedLocationIsSentAsMapsLink() throws Exception {
        ConversationPrivateFragment c = chat("t7loc", "t7ploc");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.42);
        here.setLongitude(-3.7);
        // This last known GPS position is what the button sends once the dialog is confirmed.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        c.findViewById(R.id.sendlocation).performClick();
        confirm();
        // The coordinates go into a maps query with fixed zoom and size parameters and no scheme.
        received("t7loc: maps.google.com/?q=40.42,-3.7&zoom=15&size=200x200&sensor=false");
    }

    @Test
    public void sendRewritesLinksPerServerAndSendsEvenWhenNotConnected() throws Exception {
        // No chat with t7rule exists yet: the screen makes its own before the service connects.
        svc = startIrcService();
        ConversationPrivateFragment c = open("t7rule");
        String fb = "https://firebasestorage.googleapis.com/v0/B.jpg?alt=media";
        assertEquals("mira example.com/a", send(c, "Mira HTTPS://www.Example.com/A"));
        // A Firebase storage link is lowercased too, but keeps "https:" with the slashes dropped.
        assertEquals("https:firebasestorage.googleapis.com/v0/b.jpg?alt=media", send(c, fb));
        prefs.edit().putString("servername", "ChatZona").commit();
        // With servername "ChatZona" the link keeps its case, its dots become "{.}" and "com" is
        // split into "c o m".
        assertEquals("firebasestorage{.}googleapis{.}c o m/v0/B.jpg?alt=media", send(c, fb));
        assertEquals("maps.google.c o m/?q=1,2", send(c, "http://maps.google.com/?q=1,2"));
        // The not-connected notice goes to the conversation named by the empty string, not to the
        // query.
        assertEquals(c.getString(R.string.message_not_connected),
                app.getNetModule().getServer().getConversation("").history.getLast().getText());
    }

    @Test
    public void blockTogglesOnlyOnceTheTestBuysIt() throws Exception {
        ConversationPrivateFragment c = open("T7Malo");
        Menu menu = ((Toolbar) c.findViewById(R.id.toolbar)).getMenu();
        // Without a purchase, the block action changes neither the preferences nor the menu title.
        menu.performIdentifierAction(R.id.bloqueuser, 0);
        assertFalse(prefs.contains("bloqued"));
        assertEquals("Bloquear", menu.getItem(0).getTitle());

        // The test's own call puts the purchase into the billing library's own cache.
        Field bp = ConversationPrivateFragment.class.getDeclaredField("bp"), cache = bp.getType().getDeclaredField("cachedProducts");
        // The billing helper in the private field "bp" keeps its purchases in "cachedProducts";
        // both fields are opened by reflection.
        AccessibleObject.setAccessible(new Field[]{bp, cache}, true);
        Object products = cache.get(bp.get(c));
        Method put = products.getClass().getDeclaredMethod("put", String.class, String.class, String.class);
        put.setAccessible(true);
        // The arguments are product id, purchase JSON and signature; with this entry in place, the
        // block action works, as the next lines show.
        put.invoke(products, PRODUCT_ID_BLOQUE_USER, "{\"productId\":\"" + PRODUCT_ID_BLOQUE_USER + "\"}", "");

        menu.performIdentifierAction(R.id.bloqueuser, 0);
        // Blocking stores the nick lowercased ("t7malo") in the "bloqued" set and flips the title.
        assertEquals(Collections.singleton("t7malo"), prefs.getStringSet("bloqued", null));
        assertEquals("Desbloquear", menu.getItem(0).getTitle());
        menu.performIdentifierAction(R.id.bloqueuser, 0);
        assertEquals(Collections.emptySet(), prefs.getStringSet("bloqued", null));
        assertEquals("Bloquear", menu.getItem(0).getTitle());
        // waitToFinish flushes pending preference writes, so the XML file on disk shows the key
        // kept with an empty set.
        QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/chueca.xml").toPath()));
        assertTrue(saved, saved.contains("bloqued") && !saved.contains("t7malo"));
    }

    @Test
    public void avatarOpensTheViewerWithOneImagePage() throws Exception {
        String url = "file:///t7/face.png";
        // The avatar URL is looked up under "image#" plus the lowercased nick.
        prefs.edit().putString("image#t7pic", url).commit();
        svc = startIrcService();
        ConversationPrivateFragment c = open("T7Pic");
        c.findViewById(R.id.image).performClick();
        Intent view = shadowOf(c).getNextStartedActivity();
        assertEquals(ParallaxDetailActivity.class.getName(), view.getComponent().getClassName());

        ParallaxDetailActivity v = Robolectric.buildActivity(ParallaxDetailActivity.class, view).setup().get();
        // The viewer built from the started intent has one page, whose fragment received the URL
        // and shows an image view.
        assertEquals(1, ((ViewPager) v.findViewById(R.id.pager)).getAdapter().getCount());
        Fragment page = v.getSupportFragmentManager().getFragments().get(0);
        assertEquals(url, page.getArguments().getString("url"));
        assertNotNull(page.getView().findViewById(R.id.image));
    }
}
