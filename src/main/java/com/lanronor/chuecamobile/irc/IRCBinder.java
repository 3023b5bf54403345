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
                try {
                    connection.setIdentity(server.getIdentity());
                    if (!server.getCharset().isEmpty()) {
                        connection.setEncoding(server.getCharset());
                    }
                    connection.connect(server.getHost(), server.getPort(), server.getPassword());
                } catch (Exception e) {
                    e.printStackTrace();
                    // connect also throws when this connection is already connected, e.g. when
                    // another connect won the race on it.
                    boolean connected = connection.isConnected();
                    server.setStatus(connected ? Server.STATUS_CONNECTED : Server.STATUS_DISCONNECTED);
                    EventBus.getDefault().post(new ServerStatusMessage(connected));
                }
            }
        }).start();
    }
}
