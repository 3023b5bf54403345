/*
 * Base for the command handlers that CommandParser looks up by command word; each supplies its
 * action, a usage line and a description, and may throw CommandException so that its message is
 * shown in the conversation.
 */
package com.lanronor.chuecamobile.command;

import android.content.Context;

import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

/**
 * A handler of one "/" command. params[0] is the command word itself.
 */
public abstract class BaseHandler {

    public abstract void execute(String[] params, Server server, Conversation conversation,
                                 IRCService service) throws CommandException;

    public abstract String getUsage();

    public abstract String getDescription(Context ctx);

    /**
     * Joins params[1..] with single spaces.
     */
    protected String mergeParams(String[] params) {
        StringBuilder builder = new StringBuilder();
        // For ["topic", "hello", "world"] the loop gives "hello world"; with only the command word
        // the result is empty.
        for (int i = 1; i < params.length; i++) {
            if (i > 1) {
                builder.append(" ");
            }
            builder.append(params[i]);
        }
        return builder.toString();
    }
}
