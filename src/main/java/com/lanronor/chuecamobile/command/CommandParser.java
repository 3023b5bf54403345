/*
 * Splits a typed "/" line into words, looks up the lowercased first word in a fixed table of
 * handlers and runs the handler with all the words. An unknown word or a CommandException from the
 * handler becomes a red error message added to the conversation, followed by an event naming the
 * conversation. A single shared instance is built on first use.
 */
package com.lanronor.chuecamobile.command;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.command.handler.QueryHandler;
import com.lanronor.chuecamobile.command.handler.QuitHandler;
import com.lanronor.chuecamobile.command.handler.RawHandler;
import com.lanronor.chuecamobile.command.handler.TopicHandler;
import com.lanronor.chuecamobile.command.handler.VoiceHandler;
import com.lanronor.chuecamobile.eb.ConversationMessage;
import com.lanronor.chuecamobile.exception.CommandException;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.Server;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * Runs the "/" commands typed by the user. Errors are shown in the conversation.
 */
public class CommandParser {

    private static CommandParser instance;

    /**
     * Filled once in the constructor and only read afterwards, and its keys are lowercase.
     */
    private final HashMap<String, BaseHandler> commands = new HashMap<>();

    private CommandParser() {
        commands.put("query", new QueryHandler());
        commands.put("quit", new QuitHandler());
        commands.put("raw", new RawHandler());
        commands.put("topic", new TopicHandler());
        commands.put("voice", new VoiceHandler());
    }

    public static synchronized CommandParser getInstance() {
        if (instance == null) {
            instance = new CommandParser();
        }
        return instance;
    }

    public void parse(String line, Server server, Conversation conversation, IRCService service) {
        // Callers pass only lines that start with "/" once trimmed.
        String[] params = line.trim().substring(1).split("\\s+");
        // Example: "  /TOPIC  new  topic " trims to "/TOPIC  new  topic", loses the slash and
        // splits on runs of spaces into ["TOPIC", "new", "topic"], so the lookup key is "topic".
        String command = params[0].toLowerCase();

        BaseHandler handler = commands.get(command);
        if (handler == null) {
            // The error repeats the word as the user typed it, not lowercased.
            showError("Comando desconocido: /" + params[0], conversation);
            return;
        }

        try {
            handler.execute(params, server, conversation, service);
        } catch (CommandException e) {
            showError(e.getMessage(), conversation);
        }
    }

    private void showError(String text, Conversation conversation) {
        Message message = new Message(text);
        message.setColor(0xfff44336);
        message.setIcon(R.drawable.error);
        // The message is stored before the event is posted, so a subscriber that reads the
        // conversation on the event finds it there.
        conversation.addMessage(message);
        EventBus.getDefault().post(new ConversationMessage(conversation.getName()));
    }
}
