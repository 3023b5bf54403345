package com.lanronor.chuecamobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.irc.IRCService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric keeps the app's own statics from test to test, so each test
 * starts with a new database tree, Server and event bus, and plays Android's part for IRCService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ChuecaApplication app;
    protected SharedPreferences prefs;

    @Before
    public void resetProcess() throws Exception {
        setStatic(FirebaseDatabase.class, "instance");
        setStatic(NetModule.class, "instance");
        setStatic(EventBus.class, "defaultInstance");
        app = (ChuecaApplication) RuntimeEnvironment.getApplication();
        app.setNetModule(NetModule.getInstance(app));
        prefs = app.getSharedPreferences("chueca", Context.MODE_PRIVATE);
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static FirebaseDatabase db() {
        return FirebaseDatabase.getInstance();
    }

    /** Reads a database value once, as the app's single-value listeners do. */
    protected static DataSnapshot read(String path) throws Exception {
        final DataSnapshot[] result = new DataSnapshot[1];
        db().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(path, 5000, () -> result[0] != null);
        return result[0];
    }

    /**
     * Creates the service as Android would on startService, and hands its binder to the app's binds
     * to IRCService only. With no Play Store here, the billing library's bind fails.
     */
    protected IRCService startIrcService() {
        Intent intent = new Intent(app, IRCService.class).setAction("com.lanronor.chuecamobile.service.foreground");
        IRCService service = Robolectric.buildService(IRCService.class, intent).create().startCommand(0, 1).get();
        ComponentName name = new ComponentName(app, IRCService.class);
        for (Intent bind : new Intent[]{intent, new Intent(app, IRCService.class)})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // As on Android, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void idleUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The texts a user sees on the screen, one visible text view per line. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
