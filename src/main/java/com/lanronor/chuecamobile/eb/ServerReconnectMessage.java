/*
 * Event with no fields; posting it is the whole signal.
 */
package com.lanronor.chuecamobile.eb;

public class ServerReconnectMessage {

    public ServerReconnectMessage() {
    }

}
