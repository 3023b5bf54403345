/*
 * Puts a given reply text into the channel screen's input and moves the caret to its end, packaged
 * as a Runnable for posting.
 */
package com.lanronor.chuecamobile.fragment;

class ReplyTextRunnable implements Runnable {

    final ConversationChannelFragment fragment;

    ReplyTextRunnable(ConversationChannelFragment fragment, String s) {
        this.fragment = fragment;
        replyText = s;
    }

    public void run() {
        fragment.input.setText(replyText);
        fragment.input.setSelection(replyText.length());
    }

    private final String replyText;
}
