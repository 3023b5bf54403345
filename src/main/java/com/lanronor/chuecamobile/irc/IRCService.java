package com.lanronor.chuecamobile.irc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.Settings;
import com.lanronor.chuecamobile.model.firebase.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the IRC connections of the process-wide Server and the app users known to Firebase.
 * Started in the foreground by the main screen and bound by the chat screens.
 */
public class IRCService extends Service {

    private static final String ACTION_FOREGROUND = "com.lanronor.chuecamobile.service.foreground";
    private static final String ACTION_ACK_NEW_MENTIONS = "com.lanronor.chuecamobile.service.ack_new_mentions";
    private static final String EXTRA_ACK_SERVERID = "com.lanronor.chuecamobile.service.ack_serverid";
    private static final String EXTRA_ACK_CONVTITLE = "com.lanronor.chuecamobile.service.ack_convtitle";
    private static final String NOTIFICATION_CHANNEL = "chueca_service";
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    private final IRCBinder binder = new IRCBinder(this);
    private final HashMap<Integer, IRCConnection> connections = new HashMap<>();
    private final HashMap<String, User> firebaseUsers = new HashMap<>();
    private Server server;
    private Settings settings;
    private DatabaseReference userlistReference;

    @Override
    public void onCreate() {
        super.onCreate();
        server = ((ChuecaApplication) getApplication()).getNetModule().getServer();
        settings = new Settings(this);
        userlistReference = FirebaseDatabase.getInstance().getReference("userlist");
        userlistReference.addValueEventListener(userlistListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
            startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification());
        } else if (intent != null && ACTION_ACK_NEW_MENTIONS.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_ACK_CONVTITLE);
            if (intent.getIntExtra(EXTRA_ACK_SERVERID, -1) == server.getId()) {
                Conversation conversation = server.getConversation(title);
                if (conversation != null) {
                    conversation.clearNewMentions();
                }
            }
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Chueca",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Chueca")
                .setContentText("Chat en marcha")
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        userlistReference.removeEventListener(userlistListener);
        // A live connection would otherwise outlive the service and report into the next one.
        synchronized (connections) {
            for (IRCConnection connection : connections.values()) {
                if (connection.isConnected()) {
                    connection.dispose();
                }
            }
        }
        super.onDestroy();
    }

    public IRCConnection getConnection(int serverId) {
        synchronized (connections) {
            IRCConnection connection = connections.get(serverId);
            if (connection == null) {
                connection = new IRCConnection(this, server);
                connections.put(serverId, connection);
            }
            return connection;
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Leaves the foreground and stops once the server is no longer connected.
     */
    public void checkServiceStatus(Server server) {
        if (!server.isConnected()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * App users from userlist, keyed by lowercased nick.
     */
    public HashMap<String, User> getFirebaseUserConected() {
        return firebaseUsers;
    }

    public User getUserFromFirebase(String nick) {
        return firebaseUsers.get(nick.toLowerCase());
    }

    /**
     * The channel's IRC users, each the known app user or a plain one with only the nick.
     */
    public List<User> getUserConnectedForPeopleGrid(String channel) {
        List<User> users = new ArrayList<>();
        for (String name : getConnection(server.getId()).getUsersAsStringArray(channel)) {
            String nick = name.replaceFirst("^[@+%.~&]+", "");
            User user = getUserFromFirebase(nick);
            users.add(user != null ? user : new User(false, nick, "", ""));
        }
        return users;
    }

    private final ValueEventListener userlistListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            firebaseUsers.clear();
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                User user = ds.getValue(User.class);
                if (user.getNick() == null || user.getNick().isEmpty()) {
                    continue;
                }
                firebaseUsers.put(user.getNick().toLowerCase(), user);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
}
