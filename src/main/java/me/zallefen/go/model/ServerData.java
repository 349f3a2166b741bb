/*
 * One server entry, with fields named as the keys of the server list JSON.
 */
package me.zallefen.go.model;

public class ServerData {
    public int server_id;
    public String country_name;
    public String server_url;
    public int is_vip;
    public String server_name;
}
