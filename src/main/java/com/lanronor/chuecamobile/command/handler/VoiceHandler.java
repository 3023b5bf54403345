/*
 * Grants voice to one nickname in the active channel for "/voice <nickname>". It first checks that
 * a channel is open and that exactly one argument was given, then sends the request through the
 * server's connection in the IRC service.
 */
package com.lanronor.chuecamobile.command.handler;

import android.content.Context;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.BaseHandler;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

public class VoiceHandler extends BaseHandler {

    @Override
    public void execute(String[] params, Server server, Conversation activeConversation,
                        IRCService irc) throws CommandException {
        // Runs first, so outside a channel this message wins even when the argument count is also
        // wrong.
        if (activeConversation.getType() != Conversation.TYPE_CHANNEL) {
            throw new CommandException(irc.getString(R.string.only_usable_from_channel));
        }

        if (params.length != 2) {
            throw new CommandException(irc.getString(R.string.invalid_number_of_params));
        }

        // The channel name comes from the active conversation, not from the command.
        irc.getConnection(server.getId()).voice(activeConversation.getName(), params[1]);
    }

    @Override
    public String getUsage() {
        return "/voice <nickname>";
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.command_desc_voice);
    }
}
