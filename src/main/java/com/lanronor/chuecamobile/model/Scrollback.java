package com.lanronor.chuecamobile.model;

import java.util.LinkedList;

/**
 * The lines the user has typed, walked back and forward like a shell history.
 */
public class Scrollback {

    private static final int MAX_SIZE = 10;

    private final LinkedList<String> messages = new LinkedList<>();
    private int pointer = 0;

    public void addMessage(String line) {
        messages.addLast(line);
        if (messages.size() > MAX_SIZE) {
            messages.removeFirst();
        }
        pointer = messages.size();
    }

    /**
     * The previous (older) line, or null when there is none.
     */
    public String goBack() {
        if (pointer > 0) {
            pointer--;
            return messages.get(pointer);
        }
        return null;
    }

    /**
     * The next (newer) line, or null when there is none.
     */
    public String goForward() {
        if (pointer < messages.size() - 1) {
            pointer++;
            return messages.get(pointer);
        }
        pointer = messages.size();
        return null;
    }
}
