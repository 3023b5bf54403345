/*
 * Event object that carries only a conversation name, fixed when it is built.
 */
package com.lanronor.chuecamobile.eb;

public class ConversationNewMessageOnClick {

    String name;

    public ConversationNewMessageOnClick(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
