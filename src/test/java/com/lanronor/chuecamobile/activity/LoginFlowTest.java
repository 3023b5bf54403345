/*
 * Drives LoginActivity through Robolectric across its login paths. These are: first start without
 * a device id, the terms gate, sign-up of a new device, lookup of a known device and the screen
 * chosen by trial age, nick and app-free flag, the renewal screen, copying the server address,
 * automatic login and a database read error. Each test seeds shared prefs and database paths,
 * launches the screen, taps login, and then inspects the next started activity, the prefs and the
 * database. Asynchronous work is awaited with idleUntil calls that name a condition and a limit in
 * milliseconds.
 */
package com.lanronor.chuecamobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.firebase.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginFlowTest extends AppTest {

    /**
     * Formats the date lying `days` days before now as dd/MM/yyyy, the form the tests compare with
     * User sign-up dates. daysAgo(0) is today, and Calendar.add with a negative count rolls back
     * across month and year ends.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /** Launches the launcher, with the terms accepted and a device id known unless deviceId is null. */
    private LoginActivity launch(String deviceId) {
        // When deviceId is null nothing is written, so the activity has to obtain a device id
        // itself and the terms stay unaccepted.
        if (deviceId != null)
            prefs.edit().putString("deviceid", deviceId).putBoolean("termsandconditions", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * peekNextStartedActivity does not consume the request, so the wait can poll it for up to 5
     * seconds; getNextStartedActivity then takes it, so a later call sees the following request.
     */
    private static Intent nextScreen(Activity a) throws Exception {
        final ShadowActivity s = shadowOf(a);
        idleUntil("next screen", 5000, () -> s.peekNextStartedActivity() != null);
        return s.getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names from the intent's explicit component; an intent without a component
        // throws here instead of failing the assert.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }


    private static void login(LoginActivity a) {
        a.findViewById(R.id.login).performClick();
    }

    @Test
    public void firstStartGetsDeviceIdAndCheatmodeShowsIt() throws Exception {
        // With no stored device id, login stays disabled until the id lookup finishes and stores
        // the id under "id" in the "adid" prefs file.
        final LoginActivity a = launch(null);
        idleUntil("login enabled", 5000, () -> a.findViewById(R.id.login).isEnabled());
        String id = app.getSharedPreferences("adid", Context.MODE_PRIVATE).getString("id", "");
        assertFalse(id.isEmpty());
        // A long press on the cheatmode view must make that stored id appear in the screen text.
        a.findViewById(R.id.cheatmode).performLongClick();
        idleUntil("id shown", 2000, () -> screen(a).contains(id));
    }

    @Test
    public void termsMustBeTickedBeforeLogin() throws Exception {
        // Built directly rather than through launch(), so the terms pref is not set.
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil("login enabled", 5000, () -> a.findViewById(R.id.login).isEnabled());
        login(a);
        // With the box unticked, a tap must only show the terms message: login stays enabled and
        // no screen opens.
        idleUntil("snackbar", 2000, () -> screen(a).contains(a.getString(R.string.term_cond_check)));
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());

        CheckBox box = a.findViewById(R.id.checkBox);
        box.setChecked(true);
        // Ticking the box stores termsandconditions=true, and unticking removes the key instead of
        // storing false.
        assertTrue(prefs.getBoolean("termsandconditions", false));
        box.setChecked(false);
        assertFalse(prefs.contains("termsandconditions"));
        box.setChecked(true);
        // A fresh launch after the box is ticked again hides the login container, because the
        // terms are already accepted.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.login_container).getVisibility());
    }

    @Test
    public void newDeviceSignsUpAndOpensProfile() throws Exception {
        final LoginActivity a = launch(null);
        idleUntil("login enabled", 5000, () -> a.findViewById(R.id.login).isEnabled());
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        login(a);
        assertOpens(ProfileActivity.class, nextScreen(a));
        assertTrue(a.isFinishing());

        String id = app.getSharedPreferences("adid", Context.MODE_PRIVATE).getString("id", "");
        // Sign-up writes a User under userlist/<id> that is not app-free, with an empty nick, the
        // device id and today's date. It also copies the id to the deviceid pref, sets check, and
        // caches the user as JSON under "user".
        User user = read("userlist/" + id).getValue(User.class);
        assertFalse(user.isAppfree());
        assertEquals("", user.getNick());
        assertEquals(id, user.getDeviceId());
        assertEquals(daysAgo(0), user.getSignupdate());
        assertEquals(id, prefs.getString("deviceid", null));
        assertTrue(prefs.getBoolean("check", false));
        assertEquals(id, new Gson().fromJson(prefs.getString("user", "{}"), User.class).getDeviceId());
    }

    @Test
    public void loginTapWithoutAdvertisingIdLooksItUpAgainAndThenSignsUp() throws Exception {
        // An empty advertising id stored before launch lets login become enabled without a usable
        // id.
        app.getSharedPreferences("adid", Context.MODE_PRIVATE).edit().putString("id", "").commit();
        final LoginActivity a = launch(null);
        idleUntil("login enabled", 5000, () -> a.findViewById(R.id.login).isEnabled());
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        // The id only appears after the screen is up, so the first tap looks it up again and
        // re-enables login with the progress bar hidden; the second tap then signs up with t15ad.
        app.getSharedPreferences("adid", Context.MODE_PRIVATE).edit().putString("id", "t15ad").commit();
        login(a);
        idleUntil("login enabled again", 5000, () -> a.findViewById(R.id.login).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressbar).getVisibility());
        login(a);
        assertOpens(ProfileActivity.class, nextScreen(a));
        assertEquals("t15ad", prefs.getString("deviceid", null));
    }

    @Test
    public void knownDeviceWithinTrialAppFreeOrUndatedLogsIn() throws Exception {
        // 7 days after sign-up, nick chosen: the chat.
        db().getReference("userlist/t3week").setValue(new User(false, "t3nick", "t3week", daysAgo(7)));
        // A nick in prefs and a sign-up seven days ago, still inside the trial, lead to
        // NewMainActivity.
        prefs.edit().putString("nick", "t3nick").commit();
        LoginActivity a = launch("t3week");
        login(a);
        assertOpens(NewMainActivity.class, nextScreen(a));
        assertTrue(prefs.getBoolean("check", false));
        assertEquals("t3nick", new Gson().fromJson(prefs.getString("user", "{}"), User.class).getNick());

        // App-free long after the trial, no nick yet: the profile.
        prefs.edit().clear().commit();
        // Prefs were cleared just above, so launch() writes the terms and device id again.
        // App-free passes even 60 days after sign-up, and the empty nick leads to the profile.
        db().getReference("userlist/t3free").setValue(new User(true, "", "t3free", daysAgo(60)));
        a = launch("t3free");
        login(a);
        assertOpens(ProfileActivity.class, nextScreen(a));

        // No sign-up date: today's is written back, and the trial goes on.
        db().getReference("userlist/t3old").setValue(new User(false, "", "t3old", null));
        // A null sign-up date starts the trial from now: today's date is written back, and because
        // the nick is empty the profile opens.
        a = launch("t3old");
        login(a);
        assertOpens(ProfileActivity.class, nextScreen(a));
        assertEquals(daysAgo(0), read("userlist/t3old").getValue(User.class).getSignupdate());
    }

    @Test
    public void trialOverOpensRenewalWhichSubscribes() throws Exception {
        // Eight days after sign-up without app-free is past the trial that seven days still
        // passed, so login starts RenovacionActivity for a result.
        db().getReference("userlist/t3late").setValue(new User(false, "t3late", "t3late", daysAgo(8)));
        prefs.edit().putString("username", "t3late").putString("password", "x").putBoolean("check", true).commit();
        LoginActivity a = launch("t3late");
        login(a);
        Intent renew = nextScreen(a);
        assertOpens(RenovacionActivity.class, renew);
        // Request code 33 is how the renewal result is routed back to the login screen.
        assertEquals(33, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // While renewal runs, the saved credentials and the check flag are removed, login stays
        // disabled and the login screen stays open.
        assertFalse(prefs.contains("check") || prefs.contains("username") || prefs.contains("password"));
        assertFalse(a.isFinishing());
        assertFalse(a.findViewById(R.id.login).isEnabled());

        // The renewal screen is built from the same intent that login started, so it sees the same
        // extras.
        RenovacionActivity r = Robolectric.buildActivity(RenovacionActivity.class, renew).setup().get();
        r.findViewById(R.id.frag_renovacion_button).performClick();
        assertTrue(r.isFinishing());
        // Its button finishes it with result code 33, which is then handed back to the login
        // screen through receiveResult.
        assertEquals(33, shadowOf(r).getResultCode());

        shadowOf(a).receiveResult(renew, shadowOf(r).getResultCode(), null);
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity()); // billing never initialises here: unpaid
    }

    @Test
    public void serverAddressIsCopiedToPrefs() throws Exception {
        // The address stored at "ip" in the database reaches the "ip" pref after launch without
        // any login tap.
        db().getReference("ip").setValue("127.0.0.1");
        launch("t3ip");
        idleUntil("ip pref", 2000, () -> "127.0.0.1".equals(prefs.getString("ip", null)));
    }

    @Test
    public void comingBackWithAccessLogsInByItself() throws Exception {
        db().getReference("userlist/t3back").setValue(new User(false, "t3back", "t3back", daysAgo(1)));
        // With acceso set and a nick saved, launching alone opens NewMainActivity; one day after
        // sign-up is inside the trial.
        prefs.edit().putBoolean("acceso", true).putString("nick", "t3back").commit();
        LoginActivity a = launch("t3back");
        assertOpens(NewMainActivity.class, nextScreen(a));
    }

    @Test
    public void databaseErrorOnLookupShowsErrorAndReenablesLogin() throws Exception {
        // Reads under userlist are refused, so the device lookup that login starts ends in a
        // database error.
        db().denyReads("userlist");
        final LoginActivity a = launch("t3denied");
        login(a);
        // The generic error must appear, the progress bar must be invisible again, and login must
        // be re-enabled with no screen started.
        idleUntil("error shown", 2000, () -> screen(a).contains(a.getString(R.string.error_generic)));
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressbar).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
