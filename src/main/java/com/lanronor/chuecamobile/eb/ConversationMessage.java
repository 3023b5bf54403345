package com.lanronor.chuecamobile.eb;

/**
 * Event bus message carrying a conversation name and, optionally, the message text.
 */
public class ConversationMessage {

    String name;
    String message;

    public ConversationMessage(String name) {
        this.name = name;
    }

    public ConversationMessage(String name, String message) {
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
