/*
 * Tests ProfileActivity: opening it records the device model and proposes a generated nick. Save
 * validates the nick, stores it with the server settings, writes it to the database and opens
 * NewMainActivity. A picked picture, once confirmed, is uploaded, linked in the user record and
 * prefs, and shown. open() writes device id t4dev before each launch, so the checked database
 * paths are under userlist/t4dev. save() and pick() wrap the tap sequences the tests repeat.
 */
package com.lanronor.chuecamobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTest {

    /**
     * The error text the nickname field must carry for every rejected nick.
     */
    private static final String ERROR = "Debe tener m\u00e1s de 5 caracteres";

    private ProfileActivity open() {
        prefs.edit().putString("deviceid", "t4dev").apply();
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /** Taps save, then lets the main looper turn (ButterKnife drops taps until it has). */
    private static void save(Activity activity) {
        activity.findViewById(R.id.save).performClick();
        // Idling the main looper also runs the work that the save tap posts, so asserts after
        // save() see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view, answers the image picker it opens, and returns the dialog then shown, if any. */
    private static AlertDialog pick(View tap, ShadowActivity screen, int resultCode, Intent data) {
        tap.performClick();
        Intent picker = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        screen.receiveResult(picker, resultCode, data);
        // getLatestDialog gives the last dialog shown during the test, so null means no dialog has
        // appeared yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }


    @Test
    public void validNickIsSavedAndOpensMainScreen() throws Exception {
        // With "ip" set in prefs, the saved host is that address; without it, as in
        // nickRulesOnSave, the host is irc.irc-hispano.org.
        prefs.edit().putString("ip", "127.0.0.1").apply();
        ProfileActivity activity = open();
        EditText nick = activity.findViewById(R.id.nickname);
        // Opening the screen writes the model as manufacturer, model, SDK level and 92, separated
        // by spaces.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " 92", read("userlist/t4dev/model").getValue());
        // The proposed nick is lowercase letters, then a three-digit number from 200 to 399, then
        // lowercase letters.
        assertTrue(nick.getText().toString(), nick.getText().toString().matches("[a-z]+[23]\\d\\d[a-z]+"));

        nick.setText("t4nick");
        save(activity);

        assertEquals("t4nick", prefs.getString("nick", null));
        assertEquals("127.0.0.1", prefs.getString("host", null));
        assertEquals("ISO-8859-1", prefs.getString("encode", null));
        assertEquals("6667", prefs.getString("port", null));
        assertEquals("t4nick", read("userlist/t4dev/nick").getValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t4nick", next.getStringExtra("nick"));
        assertTrue(activity.isFinishing());
        // Coming back, the saved nick is shown instead of a generated one.
        assertEquals("t4nick", ((EditText) open().findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void nickRulesOnSave() throws Exception {
        ProfileActivity activity = open();
        EditText nick = activity.findViewById(R.id.nickname);
        // The rejected cases are: "t4abc" with only five characters, all spaces, a space plus '#',
        // a leading digit, and the non-ASCII letter ñ.
        for (String bad : new String[]{"t4abc", "      ", "ab cd#ef", "4abcdef", "t4\u00f1ick"}) {
            // The error is cleared first, so each pass sees only the error that its own save sets.
            nick.setError(null);
            nick.setText(bad);
            save(activity);
            assertEquals(bad, ERROR, String.valueOf(nick.getError()));
            assertNull(bad, shadowOf(activity).getNextStartedActivity());
            assertNull(bad, prefs.getString("nick", null));
        }
        // None of the rejected nicks reaches the database.
        assertNull(read("userlist/t4dev/nick").getValue());

        nick.setError(null);
        // An accepted nick using letters, digits, square brackets, underscore, backtick, caret,
        // braces, pipe, hyphen and one backslash (written \\ in Java).
        nick.setText("t4[ab]_`^{|}-9\\");
        save(activity);
        assertNull(nick.getError());
        assertEquals("t4[ab]_`^{|}-9\\", prefs.getString("nick", null));
        assertEquals("irc.irc-hispano.org", prefs.getString("host", null));
        assertEquals(NewMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedPictureIsUploadedLinkedAndShown() throws Exception {
        // An 8x8 all-red PNG; its pixel at (4,4) is later compared with Color.RED to show that the
        // picture is displayed.
        File picked = File.createTempFile("t4pic", ".png");
        picked.deleteOnExit();
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++)
            red.setRGB(i % 8, i / 8, 0xff0000);
        ImageIO.write(red, "png", picked);
        // The expected upload path in the temp directory's firebase-storage tree for t4dev. It is
        // deleted first so that a leftover copy cannot satisfy the exists checks.
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/chueca/profiles/t4dev/" + picked.getName());
        stored.delete();
        Intent result = new Intent().setData(Uri.fromFile(picked));

        ProfileActivity activity = open();
        ShadowActivity screen = shadowOf(activity);
        final ImageView image = activity.findViewById(R.id.profile_image);

        // Without the permission a tap only asks for it.
        image.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        // The permission request appears as a started ACTION_REQUEST_PERMISSIONS activity; taking
        // it here means pick() sees the picker next.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivity().getAction());

        // Granting the permission on the shadow application lets later taps open the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A cancelled pick asks nothing.
        assertNull(pick(image, screen, Activity.RESULT_CANCELED, null));

        // Declining the dialog uploads nothing.
        AlertDialog dialog = pick(activity.findViewById(R.id.cameraback), screen, Activity.RESULT_OK, result);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The sleep and idle give any background upload time to run before checking that nothing
        // was stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored.exists());
        assertNull(read("userlist/t4dev/profile").getValue());

        dialog = pick(image, screen, Activity.RESULT_OK, result);
        // Confirming the dialog_profile message starts the upload.
        assertEquals(activity.getString(R.string.dialog_profile), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final String url = Uri.fromFile(stored).toString();
        // The link in userlist/t4dev/profile must be the file URI of the stored copy. That copy
        // must match the picked file's length, and the same URI is saved in the profilepicture
        // pref.
        idleUntil("profile link", 10000, () -> url.equals(read("userlist/t4dev/profile").getValue()));
        assertTrue(stored.isFile());
        assertEquals(picked.length(), stored.length());
        assertEquals(url, prefs.getString("profilepicture", null));
        // The picture counts as shown once the image view holds a bitmap whose centre pixel is
        // red.
        idleUntil("picture shown", 10000, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(4, 4) == Color.RED);
        stored.delete();
    }
}
