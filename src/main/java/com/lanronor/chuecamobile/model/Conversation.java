/*
 * Keeps each conversation's messages in two lists. The history list holds only the newest
 * messages, up to historySize, and is trimmed from the oldest end. The buffer list keeps every
 * added message until it is polled or cleared. addMessage feeds both lists, and a reader drains
 * the buffer with hasBufferedMessages and pollBufferedMessage. The list operations are
 * synchronized on the instance, while status and the mention count are plain, unsynchronized
 * fields.
 */
package com.lanronor.chuecamobile.model;

import java.util.LinkedList;

/**
 * A channel, a private chat or the server conversation (""), with a bounded history and a buffer
 * of messages not yet shown.
 */
public class Conversation {

    public static final int TYPE_CHANNEL = 1;
    public static final int TYPE_QUERY = 2;
    public static final int TYPE_SERVER = 3;

    public static final int STATUS_DEFAULT = 1;

    private static final int DEFAULT_HISTORY_SIZE = 50;

    public LinkedList<Message> history = new LinkedList<>();
    private LinkedList<Message> buffer = new LinkedList<>();

    private final String name;
    private final int type;
    private int status = STATUS_DEFAULT;
    private int historySize = DEFAULT_HISTORY_SIZE;
    private int newMentions = 0;

    protected Conversation(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Shrinking the size trims history at once from the oldest end: with 50 messages stored and a
     * new size of 20, the first 30 are dropped. The buffer is left as it is.
     */
    public synchronized void setHistorySize(int size) {
        historySize = size;
        while (history.size() > historySize) {
            history.removeFirst();
        }
    }

    public int getNewMentions() {
        return newMentions;
    }

    public void addNewMention() {
        newMentions++;
    }

    public void clearNewMentions() {
        newMentions = 0;
    }

    public synchronized void addMessage(Message message) {
        history.add(message);
        while (history.size() > historySize) {
            history.removeFirst();
        }
        buffer.add(message);
    }

    public synchronized boolean hasBufferedMessages() {
        return !buffer.isEmpty();
    }

    public synchronized Message pollBufferedMessage() {
        return buffer.poll();
    }

    public synchronized void clearBuffer() {
        buffer.clear();
    }
}
