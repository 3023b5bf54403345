package com.lanronor.chuecamobile.eb;

/**
 * Event bus message carrying a conversation name and, optionally, the message text.
 */
public class ConversationNewMessage {

    String name;
    String message;

    public ConversationNewMessage(String name) {
        this.name = name;
    }

    public ConversationNewMessage(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
