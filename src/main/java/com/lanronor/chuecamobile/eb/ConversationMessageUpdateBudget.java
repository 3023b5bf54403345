/*
 * Event object that carries only a conversation name, given at construction and never changed.
 */
package com.lanronor.chuecamobile.eb;

public class ConversationMessageUpdateBudget {

    String name;

    public ConversationMessageUpdateBudget(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
