/*
 * Runs malformed and unknown slash commands through the shared command parser, aimed at a channel
 * and a query, and checks that each usage error is written into the target's own history. Each
 * error appears as an error line (the red color value with the error icon), in the order the
 * commands were given.
 */
package com.lanronor.chuecamobile.command;

import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CommandParserTest extends AppTest {

    @Test
    public void usageErrorsBecomeErrorLinesOfTheConversation() {
        Server server = app.getNetModule().getServer();
        IRCService svc = startIrcService();
        Channel channel = new Channel("#t6err");
        Query query = new Query("t6q");
        // Expected errors, in order: "/query" alone and "/voice a b" give the parameter-count
        // text, bare "/raw" gives the missing-line text, and "/nada" gives the unknown-command
        // text naming it.
        for (String line : new String[]{"/query", "/raw", "/voice a b", "/nada"})
            CommandParser.getInstance().parse(line, server, channel, svc);
        CommandParser.getInstance().parse("/topic nuevo", server, query, svc);
        List<String> errors = new ArrayList<>();
        for (Message line : channel.history)
            if (line.getColor() == 0xfff44336 && line.getIcon() == R.drawable.error)
                errors.add(line.getText());
        assertEquals(Arrays.asList(app.getString(R.string.invalid_number_of_params), app.getString(R.string.line_missing),
                app.getString(R.string.invalid_number_of_params), "Comando desconocido: /nada"), errors);
        // "/topic" sent from a query is refused, and the refusal is that query's first history
        // line.
        assertEquals(app.getString(R.string.only_usable_from_channel), query.history.getFirst().getText());
    }
}
