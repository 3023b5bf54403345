/*
 * Handles "/quit" by asking the current server's connection, looked up by server id in the IRC
 * service, to quit, with an optional reason.
 */
package com.lanronor.chuecamobile.command.handler;

import android.content.Context;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.BaseHandler;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

public class QuitHandler extends BaseHandler {

    @Override
    public void execute(String[] params, Server server, Conversation activeConversation,
                        IRCService irc) throws CommandException {
        // With only the command word there is no reason, so the argument-free quit is used;
        // otherwise mergeParams builds the reason text from params.
        if (params.length == 1) {
            irc.getConnection(server.getId()).quitServer();
        } else {
            irc.getConnection(server.getId()).quitServer(mergeParams(params));
        }
    }

    @Override
    public String getUsage() {

        return "/quit [<reason>]";
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.command_desc_quit);
    }
}
