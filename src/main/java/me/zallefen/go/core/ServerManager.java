/*
 * Singleton holding the server list and its global settings parsed from JSON. load() reads the
 * JSON that AdManager cached in AppSettings and passes it to loadServers, which parses it with
 * Gson into HttpRespServer and fills servers keyed by server_id. reset() must run first, because
 * loadServers fails while servers is null. Once initialized is true, reset() does nothing, so a
 * later load merges into the existing map: entries with the same id are replaced and other entries
 * are kept.
 */
package me.zallefen.go.core;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;

import me.zallefen.go.ad.AdManager;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.model.HttpRespServer;
import me.zallefen.go.model.ServerData;

public class ServerManager {
    private boolean initialized;
    private static ServerManager instance;
    public int serverTotal;
    public int defaultServer;
    public int encryption;
    public int chance;
    /**
     * Keyed by ServerData.server_id, and null until reset() has run.
     */
    public HashMap<Integer, ServerData> servers;
    private Context context;

    protected ServerManager(Context context) {
        this.initialized = false;
        this.servers = null;
        this.context = context;
    }

    public static ServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerManager(context);
        }
        return instance;
    }

    public static ServerManager peekInstance() {
        return instance;
    }

    public void reset() {
        if (this.initialized) {
            return;
        }

        // Creates the map that loadServers needs, because without it loadServers returns false.
        servers = new HashMap<Integer, ServerData>();
        this.serverTotal = 0;
        this.defaultServer = 0;
        this.encryption = 0;
        this.initialized = false;
        this.chance = 0;
    }

    /**
     * Loads the server list that AdManager last fetched and cached. With nothing cached the manager
     * stays uninitialized.
     */
    public void load() {
        reset();
        loadServers(AppSettings.getInstance(context).getString(AdManager.SERVER_LIST_KEY, ""));
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean hasServers() {
        // False before reset() and also when the map is empty.
        return servers != null && servers.size() > 0;
    }

    public boolean loadServers(String json) {
        // Fails on empty input, on JSON that does not parse, and on blank input or JSON null.
        if ("".equals(json)) {
            return false;
        }
        Gson gson = new Gson();

        HttpRespServer serverData;
        try {
            serverData = gson.fromJson(json, HttpRespServer.class);
        } catch (Exception e) {
            return false;
        }

        // servers is still null if reset() was never called.
        if (serverData == null || this.servers == null) {
            return false;
        }

        // These three fields are updated even when server_infos is missing and the call then
        // returns false.
        this.defaultServer = serverData.default_server;
        this.encryption = serverData.enc;
        this.chance = serverData.chance;

        if (serverData.server_infos == null) {
            return false;
        }

        for (int i = 0; i < serverData.server_infos.length; ++i) {
            // When server_id values repeat, the later array element replaces the earlier one.
            servers.put(serverData.server_infos[i].server_id, serverData.server_infos[i]);
        }
        this.initialized = true;
        return true;
    }
}
