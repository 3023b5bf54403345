/*
 * Opens a private conversation with one nickname for "/query <nickname>". It checks the argument
 * count and rejects channel names and conversations that already exist. It then registers a new
 * Query on the server and announces its name on the EventBus. Each failure surfaces as a
 * CommandException whose localized message comes from the IRC service.
 */
package com.lanronor.chuecamobile.command.handler;

import android.content.Context;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.BaseHandler;
import com.lanronor.chuecamobile.eb.ConversationNewMessage;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Query;
import com.lanronor.chuecamobile.model.Server;

import org.greenrobot.eventbus.EventBus;

public class QueryHandler extends BaseHandler {

    @Override
    public void execute(String[] params, Server server, Conversation conversation, IRCService irc)
            throws CommandException {
        // params[0] is the command word itself, so exactly one word must follow it; "/query a b"
        // fails here.
        if (params.length != 2) {
            throw new CommandException(irc.getString(R.string.invalid_number_of_params));
        }

        String nick = params[1];

        // A leading '#' marks a channel name, which a query cannot target.
        if (nick.startsWith("#")) {
            throw new CommandException(irc.getString(R.string.query_to_channel));
        }

        Conversation query = server.getConversation(nick);
        if (query != null) {
            throw new CommandException(irc.getString(R.string.query_exists));
        }

        query = new Query(nick);
        // Applies the user's configured history limit before the conversation is stored.
        query.setHistorySize(irc.getSettings().getHistorySize());
        server.addConversation(query);
        // Posted only after addConversation, so the conversation is already on the server when the
        // event goes out.
        EventBus.getDefault().post(new ConversationNewMessage(query.getName()));


    }

    @Override
    public String getUsage() {
        return "/query <nickname>";
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.command_desc_query);
    }

}
