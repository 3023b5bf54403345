package com.lanronor.chuecamobile.irc;

import android.os.Binder;

import com.lanronor.chuecamobile.eb.ServerStatusMessage;
import com.lanronor.chuecamobile.model.Server;

import org.greenrobot.eventbus.EventBus;

/**
 * Local binder of IRCService: gives the activities the service and starts connections.
 */
public class IRCBinder extends Binder {

    private final IRCService service;

    public IRCBinder(IRCService service) {
        this.service = service;
    }

    public IRCService getService() {
        return service;
    }

    /**
     * Connects on a new thread. The connection's onConnect sets status 2 and posts the connected
     * event; a failure sets status 3 and posts the disconnected one.
     */
    public void connect(final Server server) {
        new Thread(new Runnable() {
            public void run() {
                IRCConnection connection = service.getConnection(server.getId());
                server.setStatus(Server.STATUS_CONNECTING);
                try {
                    if (connection.isConnected()) {
                        server.setStatus(Server.STATUS_CONNECTED);
                        EventBus.getDefault().post(new ServerStatusMessage(true));
                    } else {
                        connection.setIdentity(server.getIdentity());
                        if (server.getCharset() != null && !server.getCharset().isEmpty()) {
                            connection.setEncoding(server.getCharset());
                        }
                        connection.connect(server.getHost(), server.getPort(), server.getPassword());
                    }
                    for (String channel : server.getAutoJoinChannels()) {
                        connection.joinChannel(channel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Another connect may have won the race on this same connection.
                    boolean connected = connection.isConnected();
                    server.setStatus(connected ? Server.STATUS_CONNECTED : Server.STATUS_DISCONNECTED);
                    EventBus.getDefault().post(new ServerStatusMessage(connected));
                }
            }
        }).start();
    }
}
