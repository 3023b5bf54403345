/*
 * Runs the main tabbed screen of an IRC client. onCreate binds views, starts and binds the IRC
 * service, fills the shared Server from saved preferences and builds a three-page pager of
 * private, group and party lists. The Server from the application's NetModule is shared state:
 * this activity writes its connection fields and status, and onServerSelected asks the bound
 * IRCBinder to connect once onServiceConnected has supplied the binder. EventBus status messages
 * recolor the connection indicator, hide the splash and reveal the rooms button. Channel joins
 * come back from JoinActivity through onActivityResult, three logout paths quit the server, unbind
 * and finish, and Firebase Realtime Database holds per-device presence and a version code that can
 * close the activity.
 */
package com.lanronor.chuecamobile.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import butterknife.ButterKnife;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.eb.ServerStatusMessage;
import com.lanronor.chuecamobile.fragment.GroupsRecyclerViewFragment;
import com.lanronor.chuecamobile.fragment.PartyListFragment;
import com.lanronor.chuecamobile.fragment.PrivatesRecyclerViewFragment;
import com.lanronor.chuecamobile.irc.IRCBinder;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Server;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewMainActivity extends AppCompatActivity
        implements ChuecaActivity,
        GroupsRecyclerViewFragment.OnGroupListener, ServiceConnection,
        PrivatesRecyclerViewFragment.PrivateCallBack {

    /**
     * Passed to startActivityForResult in OnShowRooms and matched in onActivityResult to read the
     * channel the user picked.
     */
    public static final int REQUEST_CODE_JOIN = 1;
    /**
     * These four fields are filled by NewMainActivity$$ViewBinder during ButterKnife.bind in
     * onCreate and cleared when it unbinds. They must stay non-private so the binder can assign
     * them directly.
     */
    MaterialViewPager mViewPager;
    AVLoadingIndicatorView indicatorConnection;
    FloatingActionButton showrooms;
    View splash;
    /**
     * Shared Server instance from the application's NetModule. This activity writes its host,
     * port, charset, password, nickname and status, and reads its connection state.
     */
    Server server;
    //Recuperar preferencias de configuracion
    SharedPreferences sharedPreferences;
    /**
     * Read from the deviceid preference in onCreate and used as the key of this device's entry
     * under userlist in Firebase.
     */
    String deviceId;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so callers check it for null
     * before reaching the service.
     */
    private IRCBinder binder;
    Toolbar toolbar;
    private AdView mAdView;
    int position = 0;
    /**
     * Channel name returned by JoinActivity. It is kept so onServiceConnected can send the join
     * and so onResume can look up its conversation.
     */
    private String joinChannelBuffer;
    /**
     * Set when a join result arrives. onResume shows the splash if the conversation is not there
     * yet, then clears the flag.
     */
    boolean loadingChannel;

    private FirebaseAnalytics firebaseAnalytics;
    private DatabaseReference databaseReference;


    /**
     * Read once per onCreate through valueEventListenerVersionCode. The listener is removed again
     * in onPause.
     */
    private final DatabaseReference databaseReferenceVersioncode = FirebaseDatabase.getInstance().getReference("versioncode");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);
        ButterKnife.bind(this);
        // Paired with unregister in onDestroy; while registered, onStatusUpdate receives
        // ServerStatusMessage events on the main thread.
        EventBus.getDefault().register(this);

        this.sharedPreferences = NetModule.providesSharedPreferences(getApplication());
        server = ((ChuecaApplication) getApplication()).getNetModule().getServer();
        setTitle("");

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = ((ChuecaApplication) getApplication()).getFirebaseAnalytics();

        // Set the user's current screen
        firebaseAnalytics.setCurrentScreen(this, this.getClass().getName(), null /* class override */);


        // The service is started and bound here, but onServiceConnected is delivered later on the
        // main thread. The binder field is therefore still null for the rest of onCreate.
        activateService();

        // Lets the user dismiss the splash by tapping it.
        splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (splash.isShown()) {
                    splash.setVisibility(View.GONE);
                }

            }
        });

        String nick;

        // A nick passed in the launching intent takes priority over the stored one.
        if (getIntent().hasExtra("nick"))
            nick = getIntent().getStringExtra("nick");
        else
            nick = sharedPreferences.getString("nick", "");
        server.getIdentity().setNickname(nick);
        server.setHost(sharedPreferences.getString("host", ""));
        server.setCharset(sharedPreferences.getString("encode", "ISO-8859-1"));
        // The port is stored as a string preference and parsed here, with 6667 when it is unset.
        server.setPort(Integer.parseInt(sharedPreferences.getString("port", "6667")));
        server.setPassword(sharedPreferences.getString("password", ""));


        // Loaded once here; onPause, onResume and onDestroy pause, resume and destroy the same
        // AdView.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        binder = getBinder();

        // The toolbar comes from the MaterialViewPager layout. onStatusUpdate also uses it to
        // anchor the disconnected Snackbar.
        toolbar = mViewPager.getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        deviceId = sharedPreferences.getString("deviceid", "");

        // Returns early here because the binder is not set yet. onServiceConnected calls it again
        // once the service is bound.
        onServerSelected();

        //Guardar la preferencia de acceso
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Set on each start of this screen; the profile menu item, the exit dialog and the
        // Reconectar snackbar action each remove it.
        editor.putBoolean("acceso", true);
        editor.apply();

        //Control de vista Groups
        mViewPager.getViewPager().setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                // getCount is 3, so position is only 0, 1 or 2: page 0 is privates, page 1 is
                // groups and page 2 is parties.
                switch (position % 3) {
                    case 0:
                        fragment = PrivatesRecyclerViewFragment.newInstance();
                        break;

                    case 1:
                        fragment = GroupsRecyclerViewFragment.newInstance();
                        break;

                    case 2:
                        fragment = PartyListFragment.newInstance();
                        break;

                    default:
                        fragment = PrivatesRecyclerViewFragment.newInstance();
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position % 3) {
                    case 0:
                        return getString(R.string.tab_privados);
                    case 1:
                        return getString(R.string.tab_grupos);
                    case 2:
                        return getString(R.string.tab_fiestas);
                    default:
                        return "";
                }
            }
        });

        // The offscreen limit equals the page count, so all tab fragments stay alive when
        // switching.
        mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
        // Links the tab strip to the pager so it shows the labels from getPageTitle.
        mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());


        // Sets the starting indicator color from the current connection state; later changes
        // arrive through onStatusUpdate.
        int color = server.isConnected() ? R.color.connected : R.color.accent;
        color = getResources().getColor(color);
        indicatorConnection.setIndicatorColor(color);

        databaseReferenceVersioncode.addListenerForSingleValueEvent(valueEventListenerVersionCode);


        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference myConnectionsRef = database.getReference("userlist/" + deviceId);
        // stores the date of my last disconnect (the last time I was seen online)
        final DatabaseReference lastOnlineRef = database.getReference("/userlist/" + deviceId + "/lastOnline");

        // The .info/connected path reports whether this client is connected to the Firebase
        // database, and the listener fires on each change.
        final DatabaseReference connectedRef = database.getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    // onDisconnect operations run once after a disconnect, so they are registered
                    // again on every reconnection before con is set to true.
                    DatabaseReference con = myConnectionsRef.child("conected");

                    // when this device disconnects, remove it
                    con.onDisconnect().removeValue();

                    // when I disconnect, update the last time I was seen online

                    Calendar cal = new GregorianCalendar(Locale.ENGLISH);
                    // The date is formatted as day/month/year in the English locale and computed
                    // when the connection comes up.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    String fecha = sdf.format(cal.getTime());

                    lastOnlineRef.onDisconnect().setValue(fecha);

                    // add this device to my connections list
                    con.setValue(Boolean.TRUE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled at .info/connected");
            }

        });


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When PartyListFragment.bp is set, it gets the first chance at the result; a true return
        // ends handling here.
        if (PartyListFragment.bp != null && PartyListFragment.bp.handleActivityResult(requestCode, resultCode, data))
            return;

        // Cancelled results are ignored, so joinChannelBuffer and loadingChannel keep their
        // previous values.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_JOIN:
                // Set even when no service is bound, so that onResume still decides whether to
                // show the splash for this join.
                loadingChannel = true;
                joinChannelBuffer = data.getExtras().getString("channel");
                // The join is sent only when a channel came back and the service is bound. The
                // buffered name is also read again in onServiceConnected.
                if (joinChannelBuffer != null && getBinder() != null && getBinder().getService() != null) {
                    getBinder().getService().getConnection(server.getId()).joinChannel(joinChannelBuffer);

                    new Thread(new Runnable() {
                        public void run() {
                            getBinder().getService().getConnection(server.getId()).joinChannel(joinChannelBuffer);
                        }
                    }).start();
                }

                // Records the chosen channel under this device's userlist entry, whether or not
                // the join was sent.
                FirebaseDatabase.getInstance().getReference("userlist").child(deviceId).child("channelVisited").setValue(joinChannelBuffer);

                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("sendChannelNamelToBufferIRC", bundle);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // The Server's foreground flag is true between onResume and onPause.
        server.setIsForeground(true);
        // When resuming with a live connection, the splash is hidden and the rooms button shown
        // right away instead of waiting for onStatusUpdate.
        if (server.isConnected()) {
            splash.setVisibility(View.GONE);
            showrooms.setVisibility(View.VISIBLE);
        }
        // For example, after the user picks #x in JoinActivity, if the server has no conversation
        // named #x yet, the splash shows while it loads. Clearing the flag makes this happen once
        // per join.
        if (loadingChannel && server.getConversation(joinChannelBuffer) == null) {
            showSplash();
            loadingChannel = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
        server.setIsForeground(false);
        // Removes the version listener if it has not fired yet. Only onCreate adds it, so resuming
        // does not read the version again.
        if (databaseReferenceVersioncode != null) {
            databaseReferenceVersioncode.removeEventListener(valueEventListenerVersionCode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The binding made in activateService is released here; the logout paths may have
        // released it already, and a second unbind throws.
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Unregistered after unbinding, so onStatusUpdate stops reaching this activity's views
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Conecta al servidor configurado
     */
    public void onServerSelected() {
        // Nothing happens when no host is configured.
        if (server.getHost().equals(""))
            return;

        IRCBinder binder = getBinder();
        if (binder == null)
            return;

        // A connect is issued only from status idle, 1 or disconnected. Open channel conversations
        // are dropped and the status is set to 1 before binder.connect.
        if (server.getStatus() == Server.STATUS_IDLE
                || server.getStatus() == 1
                || server.getStatus() == Server.STATUS_DISCONNECTED) {

            for (String channelName : server.getCurrentChannelNames()) {
                server.removeConversation(channelName);
            }
            server.setStatus(1);
            binder.connect(server);
        }
    }


    // Inflate menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opening the profile is a full logout: the access flag is removed, the IRC session is
            // shut down, this activity finishes and ProfileActivity opens with a fade.
            case R.id.profile:
                //Eliminar la preferencia de acceso
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("acceso");
                editor.apply();

                // Reconnect is disabled and the status set to idle before quitServer, then the
                // service rechecks this server and the activity unbinds.
                if (binder != null && binder.getService() != null) {
                    server.clearConversations();
                    server.setStatus(Server.STATUS_IDLE);
                    server.setMayReconnect(false);
                    binder.getService().getConnection(server.getId()).quitServer();
                    binder.getService().checkServiceStatus(server);
                    unbindService(this);
                }

                finish();

                startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.about:
                onAbout();
                break;

            case R.id.exit:
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("ClickButtomSalir", bundle);

                onExitApp();
                break;
        }
        // Handled items still return the superclass result instead of returning true directly.
        return super.onOptionsItemSelected(item);
    }


    public void onExitApp() {
        // The logout runs only when the user confirms the dialog; dismissing it leaves the
        // connection and preferences untouched.
        new AlertDialog.Builder(this).setMessage(R.string.cerrar_sesion_title).setPositiveButton(R.string.cerrar_session, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Eliminar la preferencia de acceso
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("acceso");
                //eliminar los contadores de no leídos
                for (Map.Entry entry : sharedPreferences.getAll().entrySet()) {
                    String key = (String) entry.getKey();
                    if (key.toLowerCase().contains("unread")) {
                        editor.remove(key);
                    }
                }
                editor.apply();

                IRCBinder binder = getBinder();
                if (binder != null && binder.getService() != null) {
                    server.clearConversations();
                    server.setStatus(Server.STATUS_IDLE);
                    server.setMayReconnect(false);

                    binder.getService().getConnection(server.getId()).quitServer();
                    binder.getService().checkServiceStatus(server);
                    unbindService(NewMainActivity.this);
                }

                // Unlike the profile path, no other activity is started after finishing.
                finish();
            }
        }).create().show();
    }

    public void onAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the binder field, which is null before onServiceConnected and after
     * onServiceDisconnected.
     */
    @Override
    public IRCBinder getBinder() {
        return binder;
    }


    @Override
    public void OnRemoveGroup(final String name) {
        // Without a bound service the removal is dropped. Otherwise partChannel is sent on a new
        // thread, which reads the binder again inside run.
        if (getBinder() != null && getBinder().getService() != null) {


            new Thread(new Runnable() {
                public void run() {
                    getBinder().getService().getConnection(server.getId()).partChannel(name);
                }
            }).start();

        }
    }


    /**
     * setAnimation attaches the bounce animation without starting it right away; it plays when the
     * view is drawn after being made visible.
     */
    public void showSplash() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce_conversation_in);
        splash.setAnimation(anim);
        splash.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSplash() {
        splash.setVisibility(View.GONE);
    }


    /**
     * Bound as the showrooms button click handler by the view binder. JoinActivity's result comes
     * back to onActivityResult under REQUEST_CODE_JOIN.
     */
    public void OnShowRooms() {

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("ClickButtomShowRoom", bundle);

        Intent i = new Intent(NewMainActivity.this, JoinActivity.class);
        startActivityForResult(i, REQUEST_CODE_JOIN);
        overridePendingTransition(R.anim.bounce_conversation_in, R.anim.bounce_conversation_out);
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public void setToolbarTitle(String txt) {
    }

    @Override
    public boolean isFotofree() {
        return false;
    }

    public void showAds() {
    }

    private void showAlertInfo() {
        databaseReference = FirebaseDatabase.getInstance().getReference("alerts");
    }

    /**
     * Back moves the whole task to the background instead of finishing, so the activity and its
     * service binding stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    /**
     * Runs on the main thread for each ServerStatusMessage posted while this activity is
     * registered, between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(ServerStatusMessage statusMessage) {
        int color = statusMessage.isConected() ? R.color.connected : R.color.accent;
        color = getResources().getColor(color);
        indicatorConnection.setIndicatorColor(color);

        // While disconnected, an indefinite Snackbar offers Reconectar. Its action runs the same
        // logout steps as the profile menu item and then opens ProfileActivity.
        if (!statusMessage.isConected()) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("notConnectedToServer", bundle);


            Snackbar snackbar = Snackbar.make(toolbar, "No estás conectado", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Reconectar", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            //Eliminar la preferencia de acceso
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("acceso");
                            editor.apply();

                            IRCBinder binder = getBinder();
                            if (binder != null && binder.getService() != null) {
                                server.clearConversations();
                                server.setStatus(Server.STATUS_IDLE);
                                server.setMayReconnect(false);
                                binder.getService().getConnection(server.getId()).quitServer();
                                binder.getService().checkServiceStatus(server);
                                unbindService(NewMainActivity.this);
                            }

                            finish();

                            startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        }
                    });
            snackbar.show();
        }

        if (statusMessage.isConected()) {
            // When the host name contains either substring in any case, a hint to wait before
            // opening channels stays up for 10 * 1000 ms, which is ten seconds.
            if (server.getHost().toLowerCase().contains("geveze") || server.getHost().toLowerCase().contains("sohbet")) {
                Snackbar.make(indicatorConnection, "On Geveze Sohbet it takes more time so just wait a minute before open any channel.", 10 * 1000).show();
            }

            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("ConnectedToServer", bundle);

            // The splash fades from opaque to transparent over 200 ms. An AlphaAnimation without
            // fillAfter leaves the view visible when it ends, so the post after the same 200 ms
            // hides it and slides in the rooms button.
            Animation ani = new AlphaAnimation(1f, 0f);
            ani.setInterpolator(new AccelerateInterpolator());
            ani.setStartOffset(0);
            ani.setDuration(200);
            splash.startAnimation(ani);
            splash.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splash.setVisibility(View.GONE);
                    Animation a = AnimationUtils.loadAnimation(NewMainActivity.this, R.anim.slide_up_from_bottom);
                    showrooms.startAnimation(a);
                    showrooms.setVisibility(View.VISIBLE);
                }
            }, 200);
        }


    }

    /**
     * Fires once per onCreate. For example, a stored value of "97" gives 97 - 92 = 5, which is
     * below 6, so showAlertInfo runs; "98" gives 6, so a new-version toast is shown and the
     * activity finishes.
     */
    private final ValueEventListener valueEventListenerVersionCode = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {


            if (Integer.parseInt((String) dataSnapshot.getValue()) - 92 < 6) {
                showAlertInfo();


            } else {
                Toast.makeText(NewMainActivity.this, R.string.nueva_version, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public void OnCancelChatdueToNickDuplicatedORBan() {
    }

    /**
     * From API 26 on, a service started in the background must go through startForegroundService.
     * bindService with flags 0 does not create the service, so the start call before it is what
     * creates the service the binding attaches to.
     */
    public void activateService() {
        Intent intent = new Intent(this, IRCService.class);
        intent.setAction("com.lanronor.chuecamobile.service.foreground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, this, 0);
    }

    /**
     * The inner call resolves to the Context overload that takes an Intent, not to this method, so
     * there is no recursion.
     */
    public void stopService() {
        Intent intent = new Intent(this, IRCService.class);
        stopService(intent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // From here on getBinder is non-null until onServiceDisconnected.
        binder = (IRCBinder) service;

        if (joinChannelBuffer != null && getBinder() != null && getBinder().getService() != null) {
            getBinder().getService().getConnection(server.getId()).joinChannel(joinChannelBuffer);

            new Thread(new Runnable() {
                public void run() {
                    getBinder().getService().getConnection(server.getId()).joinChannel(joinChannelBuffer);
                }
            }).start();
        }

        // Runs on every connect; when no join is buffered, joinChannelBuffer is null, and
        // setValue(null) deletes channelVisited.
        FirebaseDatabase.getInstance().getReference("userlist").child(deviceId).child("channelVisited").setValue(joinChannelBuffer);
        // The socket work runs on a background thread. An IOException is only printed, and the
        // finally block closes the socket if it was created.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                Socket socket = null;
                try {
                    socket = new Socket(server.getHost(), 6667);
                    socket.connect(socket.getLocalSocketAddress());
                    Log.e("socket", "abierto rapido de prueba");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();

        // The binder is set now, so this call issues the connect that the earlier call in onCreate
        // could not.
        onServerSelected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is cleared; the Server's status and conversations are left as they
        // were.
        binder = null;
    }

}
