/*
 * Conversation subclass that fixes the type to TYPE_CHANNEL and adds a topic, which starts empty
 * rather than null.
 */
package com.lanronor.chuecamobile.model;

/**
 * A channel conversation (type 1) with its topic.
 */
public class Channel extends Conversation {

    private String topic = "";

    public Channel(String name) {
        super(name, TYPE_CHANNEL);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
