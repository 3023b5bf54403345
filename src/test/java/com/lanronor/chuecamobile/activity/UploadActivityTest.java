/*
 * Tests the parties tab, which lists stored parties newest first. Publishing without a purchase
 * starts nothing. A purchase placed in the billing cache lets UploadActivity store the image and
 * the party record while leaving the purchase unconsumed. A missing locality stops publishing.
 * openParties() brings the main screen to the tab with an IRC service running, fillForm() picks a
 * generated image and types the fields, and find() locates views by their displayed text. The
 * `image` field carries the bytes of the last picked file to the byte comparison.
 */
package com.lanronor.chuecamobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.fragment.PartyListFragment;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.firebase.Party;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parties: the "Fiestas" tab of the main screen, its purchase gate, and publishing in UploadActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest extends AppTest {

    /**
     * Root under which party images are expected, in the temp directory's firebase-storage tree;
     * the paid test looks in a per-device folder beneath it.
     */
    private static final File STORE = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/images/chueca/parties");
    /**
     * Bytes of the most recent picked image, set by fillForm().
     */
    private byte[] image;
    private IRCService service;

    @After
    public void stopService() {
        // Only openParties() starts a service, so tests that never call it skip this step.
        if (service != null)
            service.onDestroy();
    }

    @Test
    public void partiesTabListsPartiesNewestFirstAndUnpaidPublishOpensNoUpload() throws Exception {
        DatabaseReference parties = db().getReference("parties");
        // The two parties are pushed in order; push keys sort by creation time, which makes "dos"
        // the newer one.
        parties.push().setValue(new Party(null, "T8 Fiesta uno", "d1", "desc", "Chueca", "0", "k1", "x"));
        parties.push().setValue(new Party(null, "T8 Fiesta dos", "d2", "desc", "Lavapies", "0", "k2", "x"));
        NewMainActivity main = openParties();

        // The newest party shows first as its title, locality and third field; scrolling to
        // position 1 brings the older one into view.
        assertTrue(screen(main), screen(main).contains("T8 Fiesta dos\nLavapies\nd2"));
        ((RecyclerView) main.findViewById(R.id.frag_parties_list)).scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main), screen(main).contains("T8 Fiesta uno\nChueca\nd1"));
        main.findViewById(R.id.frag_parties_publish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a purchase, the publish button opens no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void paidPublishWithNoBillingServiceStoresImageAndPartyButConsumesNothing() throws Exception {
        NewMainActivity main = openParties();
        // Writes the purchase straight into the static billing processor's cache, so isPurchased
        // reports it without any billing service.
        buyByTestOwnCall(PartyListFragment.bp);
        main.findViewById(R.id.frag_parties_publish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        File picked = fillForm(upload, "Fiesta T8", "Descripcion T8", "Chueca T8");
        File stored = new File(STORE, "t8device/" + picked.getName());
        try {
            // Publicar asks for confirmation in a dialog, and its positive button starts the
            // upload.
            find(upload, "Publicar").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil("the publish to finish", 10000, upload::isFinishing);

            // The stored copy, at STORE/t8device/ with the picked file's name, must match the
            // picked bytes exactly.
            assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
            DataSnapshot saved = read("parties");
            DataSnapshot child = saved.getChildren().iterator().next();
            Party party = child.getValue(Party.class);
            // The record keeps its own push key in key, the stored file's URI as its image URL,
            // "0" likes and the owning device id.
            assertEquals(child.getKey(), party.getKey());
            assertEquals(Uri.fromFile(stored).toString(), party.getImageUrl());
            assertEquals("Fiesta T8|Descripcion T8|Chueca T8|0|t8device", party.getTitle() + "|" + party.getDescription()
                    + "|" + party.getLocality() + "|" + party.getLikes() + "|" + party.getDeviceId());
            // Billing never initialised, so the purchase stays in place, the result stays
            // RESULT_CANCELED, and the main screen still lists the new party.
            assertFalse(PartyListFragment.bp.isInitialized());
            assertTrue(PartyListFragment.bp.isPurchased(PartyListFragment.PRODUCT_ID)); // not consumed
            assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
            assertTrue(screen(main).contains("Fiesta T8\nChueca T8"));
        } finally {
            // Deleting in finally keeps a stored copy from surviving a failed assert into later
            // runs.
            stored.delete();
        }
    }

    @Test
    public void missingLocalityShowsRellenarDatosAndStoresNothing() throws Exception {
        // Built without an intent, unlike the paid path that starts it from the main screen.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        File picked = fillForm(upload, "Fiesta T8", "Descripcion T8", "");
        find(upload, "Publicar").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The empty locality stops publishing at validation: a toast appears and there is no
        // confirmation dialog, stored file or parties node, and the screen stays open.
        assertEquals(upload.getString(R.string.rellenar_datos), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(STORE, picked.getName()).exists());
        assertFalse(read("parties").exists());
        assertFalse(upload.isFinishing());
    }

    /** The main screen as a user reaches it, switched to its "Fiestas" tab. */
    private NewMainActivity openParties() throws Exception {
        // The device id sets both the storage folder and the party owner; versioncode "97" keeps
        // the main screen from closing.
        prefs.edit().putString("deviceid", "t8device").putString("host", "").commit();
        db().getReference("versioncode").setValue("97");
        service = startIrcService();
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is found by its exact label text "FIESTAS".
        find(main, "FIESTAS").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks an image through the pick result and types the three fields. */
    private File fillForm(UploadActivity upload, String title, String description, String locality) throws Exception {
        // A nanoTime suffix in a fresh temp directory gives each pick a new file name, so stored
        // copies from different runs do not collide.
        File picked = new File(Files.createTempDirectory("t8").toFile(), "t8party" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picked);
        image = Files.readAllBytes(picked.toPath());
        upload.findViewById(R.id.preview).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A successful pick is confirmed by the imagen_selected toast.
        assertEquals(upload.getString(R.string.imagen_selected), ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.title)).setText(title);
        ((EditText) upload.findViewById(R.id.descripcion)).setText(description);
        ((EditText) upload.findViewById(R.id.localidad)).setText(locality);
        return picked;
    }

    /** The test's own purchase: into bp's product cache. */
    private void buyByTestOwnCall(BillingProcessor bp) throws Exception {
        // Reflection reaches BillingProcessor's private cachedProducts field, then calls its put
        // method with product id, details JSON and signature so the product reads as purchased.
        Field cache = BillingProcessor.class.getDeclaredField("cachedProducts");
        cache.setAccessible(true);
        Object products = cache.get(bp);
        Method put = products.getClass().getDeclaredMethod("put", String.class, String.class, String.class);
        put.setAccessible(true);
        // The details JSON carries the product id along with test order id, purchase time and
        // token values.
        put.invoke(products, PartyListFragment.PRODUCT_ID, "{\"productId\":\"" + PartyListFragment.PRODUCT_ID
                + "\",\"orderId\":\"t8order\",\"purchaseTime\":1,\"purchaseToken\":\"t8token\"}", "t8signature");
    }


    private static View find(Activity activity, String text) {
        // Searches from the window's decor view and fails the test, naming the text, when nothing
        // matches.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view showing " + text, view != null);
        return view;
    }

    private static View find(View view, String text) {
        // Depth-first search: a TextView whose text equals the string exactly is returned;
        // otherwise children are searched in order and the first match wins, with null when none
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
