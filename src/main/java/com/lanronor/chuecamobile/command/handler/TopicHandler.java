/*
 * Shows or changes the topic of the open channel. Only channel conversations are accepted. A bare
 * "/topic" passes the cached topic to the connection's own onTopic callback, while "/topic text"
 * asks the server to set a new topic.
 */
package com.lanronor.chuecamobile.command.handler;

import android.content.Context;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.BaseHandler;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Channel;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

public class TopicHandler extends BaseHandler {

    @Override
    public void execute(String[] params, Server server, Conversation activeConversation,
                        IRCService irc) throws CommandException {
        // Checked before the cast below, so the cast to Channel only runs for channel-type
        // conversations.
        if (activeConversation.getType() != Conversation.TYPE_CHANNEL) {
            throw new CommandException(irc.getString(R.string.only_usable_from_channel));
        }

        Channel channel = (Channel) activeConversation;
        if (params.length == 1) {
            // Calls the connection's topic callback with the cached topic, an empty setter, a zero
            // timestamp and false, rather than asking the server.
            irc.getConnection(server.getId())
                    .onTopic(channel.getName(), channel.getTopic(), "", 0L, false);
        } else if (params.length > 1) {
            // mergeParams builds the new topic text from params.
            irc.getConnection(server.getId()).setTopic(channel.getName(), mergeParams(params));
        }
    }

    @Override
    public String getUsage() {
        return "/topic [<topic>]";
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.command_desc_topic);
    }
}
