/*
 * Event-bus payload holding only a conversation name, set once in the constructor.
 */
package com.lanronor.chuecamobile.eb;

public class ConversationRemoveMessage {

    String name;

    public ConversationRemoveMessage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
