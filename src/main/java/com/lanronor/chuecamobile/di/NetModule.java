/*
 * Holds app-wide objects: a lazily created singleton that opens the "chueca" preferences once and
 * builds a fixed Server description from them, plus static helpers that open the same preferences
 * file and decode the stored user from JSON. The Server is built in the constructor, so later
 * preference edits are not reflected unless setServer replaces it.
 */
package com.lanronor.chuecamobile.di;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanronor.chuecamobile.model.Authentication;
import com.lanronor.chuecamobile.model.Identity;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.firebase.User;

import java.util.ArrayList;
import java.util.List;

public class NetModule {

    private static NetModule instance;
    private Server server;

    /**
     * Synchronized so two threads calling at once cannot each create an instance; only the Context
     * from the first call is ever used.
     */
    public static synchronized NetModule getInstance(Context context) {
        if(instance == null) {
            instance = new NetModule(context);
        }
        return instance;
    }

    private SharedPreferences sharedPreferences;

    private NetModule(Context context) {
        this.sharedPreferences = context.getSharedPreferences("chueca", Context.MODE_PRIVATE);
        // Depends on sharedPreferences having been set on the line before.
        server = initServerChueca();
    }

    public static SharedPreferences providesSharedPreferences(Application application) {
        return application.getSharedPreferences("chueca", Context.MODE_PRIVATE);
    }

    public static User providesUser(SharedPreferences sharedPreferences) {
        // Parses the stored JSON again on every call, so each caller gets its own User object.
        return new Gson().fromJson(sharedPreferences.getString("user", ""), User.class);
    }


    /**
     * Builds a non-SSL server entry with a fixed title, ident and real name, empty auto-join and
     * connect-command lists and an empty Authentication; host, port, password, charset and
     * nickname come from preferences.
     */
    public Server initServerChueca() {

        List<String> autoJoinChannels = new ArrayList<String>();
        List<String> connectCommands = new ArrayList<String>();

        Identity id = new Identity();
        Authentication auth = new Authentication();
        Server server = new Server();
        server.setHost(sharedPreferences.getString("host", ""));
        // The port is stored as a string: with no entry the default "6667" parses to 6667, while a
        // non-numeric stored value makes parseInt throw NumberFormatException.
        server.setPort(Integer.parseInt(sharedPreferences.getString("port", "6667")));
        server.setPassword(sharedPreferences.getString("password", ""));
        server.setTitle("Chueca");
        server.setCharset(sharedPreferences.getString("encode", ""));
        server.setUseSSL(false);

        id.setIdent("Kiwi");
        id.setNickname(sharedPreferences.getString("nick", ""));
        id.setRealName("Kiwi");
        server.setIdentity(id);
        server.setAutoJoinChannels(autoJoinChannels);
        server.setConnectCommands(connectCommands);
        server.setId(1); //Id con el irc chueca ;)

        server.setAuthentication(auth);

        return server;
    }


    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
