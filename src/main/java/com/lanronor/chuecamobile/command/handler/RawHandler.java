/*
 * Sends a line typed by the user straight to the current server for "/raw <line>", through the
 * connection's sendRawLineViaQueue. A bare "/raw" raises a CommandException with a localized
 * message instead.
 */
package com.lanronor.chuecamobile.command.handler;

import android.content.Context;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.BaseHandler;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

public class RawHandler extends BaseHandler {

    @Override
    public void execute(String[] params, Server server, Conversation activeConversation,
                        IRCService irc) throws CommandException {
        // More than one element means at least one word follows the command word; the line itself
        // is built by mergeParams.
        if (params.length > 1) {
            String line = mergeParams(params);
            irc.getConnection(server.getId()).sendRawLineViaQueue(line);
        } else {
            throw new CommandException(irc.getString(R.string.line_missing));
        }
    }

    @Override
    public String getUsage() {
        return "/raw <line>";
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.command_desc_raw);
    }
}
