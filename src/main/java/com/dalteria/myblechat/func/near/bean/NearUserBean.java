/*
 * Names the extras keys used to pass a user's and server's details between screens. SERVER_IP,
 * SERVER_PORT, SERVER_MAC and USERNAME hold the same strings as NearMsgBean's keys.
 */
package com.dalteria.myblechat.func.near.bean;

public class NearUserBean {
    public static final String IS_START_SERVICE = "is_start_service";
    public static final String IS_SERVER_SIDE = "is_server_side";
    public static final String SERVER_IP = "msg_from_ip";
    public static final String SERVER_PORT = "msg_host_port";
    public static final String SERVER_MAC = "msg_from_mac";
    public static final String USERNAME = "msg_user";
    public static final String WIFI = "wifi";
}
