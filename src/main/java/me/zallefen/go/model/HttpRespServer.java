package me.zallefen.go.model;

/**
 * The API's server list.
 */
public class HttpRespServer {
    public int default_server;
    public int enc;
    public int chance;
    public ServerData[] server_infos;
}
