/*
 * Drives the app end to end under Robolectric. It seeds two database values, walks through the
 * login, profile and main screens by clicking their buttons, and prints each screen's visible
 * text. Each step waits by idling the main looper until a condition holds or a timeout passes, so
 * a stalled step fails with the name of what it was waiting for.
 */
package com.lanronor.chuecamobile;

import android.app.Activity;
import android.content.Intent;

import com.lanronor.chuecamobile.activity.LoginActivity;
import com.lanronor.chuecamobile.activity.NewMainActivity;
import com.lanronor.chuecamobile.activity.ProfileActivity;
import com.lanronor.chuecamobile.model.Server;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a new user would: `mvn -q test -Dtest=AppRunner` (README).
 * It is left out of the normal test run. The IRC server is the local ngircd on 127.0.0.1:6667.
 */
public class AppRunner extends AppTest {

    @Test
    public void run() throws Exception {
        // These values are written before LoginActivity is built, so they are already in the
        // database when that screen starts.
        db().getReference("ip").setValue("127.0.0.1");
        db().getReference("versioncode").setValue("92");

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil("the device id", 10000, () -> login.findViewById(R.id.login).isEnabled());
        show("Login", login);
        login.findViewById(R.id.checkBox).performClick();
        login.findViewById(R.id.login).performClick();
        Activity profile = next(login, ProfileActivity.class);
        show("Profile", profile);
        profile.findViewById(R.id.save).performClick();

        // The service is started before the main screen is built, so that screen's binds to
        // IRCService find the binder that startIrcService registered.
        startIrcService();
        final Server server = app.getNetModule().getServer();
        Activity main = next(profile, NewMainActivity.class);
        idleUntil("the IRC connection", 20000, server::isConnected);
        idleUntil("the splash to go", 5000, () -> main.findViewById(R.id.splash).getVisibility() != android.view.View.VISIBLE);
        show("Main (connected to " + server.getHost() + " as " + server.getIdentity().getNickname() + ")", main);
    }

    private Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        final Intent[] intent = new Intent[1];
        // The one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign to a local variable.
        idleUntil(type.getSimpleName(), 10000, () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private static void show(String title, Activity activity) {
        System.out.println("=== " + title + " ===\n" + screen(activity));
    }
}
