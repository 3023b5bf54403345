package com.lanronor.chuecamobile.model;

/**
 * One line of a conversation: a chat line with a sender, or an info/error line without one.
 * Color and icon are -1 when not set.
 */
public class Message {

    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_MISC = 1;

    public static int[] colors = new int[]{
            0xff2196f3, // blue
            0xff4caf50, // green
            0xffff9800, // orange
            0xff9c27b0, // purple
            0xffe91e63, // pink
            0xff009688, // teal
    };

    private String text;
    private String sender;
    private int color = -1;
    private int icon = -1;

    public Message(String text) {
        this(text, null);
    }

    public Message(String text, String sender) {
        this.text = text;
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    public boolean hasSender() {
        return sender != null;
    }

    public int getType() {
        return hasSender() ? TYPE_MESSAGE : TYPE_MISC;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

}
