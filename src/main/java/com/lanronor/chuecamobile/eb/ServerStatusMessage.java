package com.lanronor.chuecamobile.eb;

/**
 * Event bus message for a change of the server connection status.
 */
public class ServerStatusMessage {

    boolean conected;

    public ServerStatusMessage(boolean conected) {
        this.conected = conected;
    }

    public boolean isConected() {
        return conected;
    }
}
