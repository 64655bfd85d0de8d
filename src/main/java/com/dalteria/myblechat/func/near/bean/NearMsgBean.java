/*
 * Holds one chat message as a flat string-to-string attribute map. Each typed setter stores its
 * value as text under one of the MSG_* keys, and the int getters parse that text back. The int
 * constructor stamps an id from the current millisecond time, sets the given type and sets the
 * direct value to 0. The map constructor wraps a given map as it is. toCsv turns the whole map
 * into one CSV string through CsvUtil.
 */
package com.dalteria.myblechat.func.near.bean;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

public class NearMsgBean {
    /**
     * Message type codes stored under MSG_TYPE. They are ints in code but kept in the map as
     * decimal strings, for example 0x10000001 becomes "268435457".
     */
    public static final int MSG_WHOAREYOU = 0x10000001;
    public static final int MSG_MYNAMEIS = 0x10000002;
    public static final int MSG_AREYOUOK = 0x10000003;
    public static final int MSG_IAMFINE = 0x10000004;
    /**
     * Map keys for each attribute. NearUserBean reuses some of the same strings, so both classes
     * can read the same map.
     */
    public static final String MSG_MSG = "msg_msg";
    public static final String MSG_TYPE = "msg_type";
    public static final String MSG_FROM_IP = "msg_from_ip";
    public static final String MSG_FROM_MAC = "msg_from_mac";
    public static final String MSG_HOST_PORT = "msg_host_port";
    public static final String MSG_TO_IP = "msg_to_ip";
    public static final String MSG_USER = "msg_user";
    public static final String MSG_ID = "msg_id";
    public static final String MSG_DIRECT = "msg_direct";

    /**
     * Holds every attribute of the message. All setters, put and toCsv work on this one map.
     */
    private Map<String, String> attributeMap = new HashMap<>();

    public NearMsgBean(int msgType) {
        // Two beans built in the same millisecond get the same id.
        setId(String.valueOf(System.currentTimeMillis()));
        setMsgType(msgType);
        setMsgDirect(0);
    }

    public NearMsgBean(Map<String, String> attributeMap) {
        // Keeps the caller's map itself rather than a copy, so later puts also change the caller's
        // map.
        this.attributeMap = attributeMap;
    }

    public void setId(String id) {
        put(MSG_ID, id);
    }

    public String getId(){
        return get(MSG_ID);
    }

    /**
     * 发送者名称
     *
     * @param user
     */
    public void setUser(String user) {
        put(MSG_USER, user);
    }

    public String getUser() {
        return get(MSG_USER);
    }

    /**
     * 发送者IP
     *
     * @param ip
     */
    public void setMsgFromIp(String ip) {
        put(MSG_FROM_IP, ip);
    }

    public String getMsgFromIp() {
        return get(MSG_FROM_IP);
    }

    public void setMsgHostPort(int port) {
        put(MSG_HOST_PORT, String.valueOf(port));
    }

    public int getMsgHostPort() {
        // get returns null for a missing key, and Integer.valueOf then throws
        // NumberFormatException, so the port must have been set first.
        return Integer.valueOf(get(MSG_HOST_PORT));
    }

    /**
     * 发送者MAC
     *
     * @param mac
     */
    public void setMsgFromMac(String mac) {
        put(MSG_FROM_MAC, mac);
    }

    public String getMsgFromMac() {
        return get(MSG_FROM_MAC);
    }

    public void setMsgToIp(String ip) {
        put(MSG_TO_IP, ip);
    }


    public String getMsgToIp() {
        return get(MSG_TO_IP);
    }

    /**
     * 消息类型
     *
     * @param msgType
     */
    public void setMsgType(int msgType) {
        put(MSG_TYPE, String.valueOf(msgType));
    }

    public int getMsgType() {
        // Beans built with the int constructor always have a type. A bean built from a map needs
        // MSG_TYPE in that map, or this throws NumberFormatException.
        return Integer.valueOf(get(MSG_TYPE));
    }


    public void setMessage(String message) {
        put(MSG_MSG, message);
    }

    public String getMessage() {
        return get(MSG_MSG);
    }

    public void setMsgDirect(int direct) {
        put(MSG_DIRECT, String.valueOf(direct));
    }

    public int getMsgDirect() {
        // The int constructor sets this to 0. A bean built from a map throws NumberFormatException
        // here unless MSG_DIRECT is present.
        return Integer.valueOf(get(MSG_DIRECT));
    }


    public void put(String key, String value) {
        attributeMap.put(key, value);
    }

    public String get(String key) {
        return attributeMap.get(key);
    }

    public String toCsv() {
        // Serializes every entry in the map, including any keys added through put.
        return CsvUtil.mapToCsv(attributeMap);
    }

    public Map<String,String> getAttributeMap(){
        // Returns the live map, so changes made through it show up in this bean.
        return this.attributeMap;
    }
}
