/*
 * Chat message record for table Mr_Message: each column lives as a string in the inherited
 * attribute map, and CREATE_TABLE_SQL is the schema for those same keys. Typed getters parse the
 * strings back into WeChatBean enums or a long, using a default when the stored value is blank.
 * Upload percent, speed, progress name and a show flag sit in plain fields outside the map, so
 * get, put and getAttributeMap never see them. toString prints both the fields and the map.
 */
package com.dalteria.myblechat.db.dao;

import com.dalteria.myblechat.WeChatBean;

import java.util.Map;

public class Mr_Message extends IMr_Dao {
    public static String TABLE_NAME = "Mr_Message";

    //创建表
    public static final String MSGID = "msgid";
    public static final String MESSAGE = "message";
    public static final String SENDER = "sender";
    public static final String RECEIVER = "receiver";
    public static final String FILENAME = "filename";
    public static final String FILEPATH = "filepath";
    public static final String MSGLEN = "msglength";
    public static final String TYPE = "type";
    public static final String DIRECT = "direct";
    public static final String CHANNEL = "channel";

    /**
     * Builds one statement, "CREATE TABLE Mr_Message (_id INTEGER PRIMARY KEY, msgid TEXT, title
     * TEXT, ...", closing with the two time columns. Length, state, type, direction, channel and
     * hide flag are TEXT columns defaulting to 0, and both time columns default to
     * CURRENT_TIMESTAMP.
     */
    public static String CREATE_TABLE_SQL = new StringBuffer()
            .append(String.format("CREATE TABLE %s (",TABLE_NAME))
            .append(String.format("%s INTEGER PRIMARY KEY, ", ID))
            .append(String.format("%s TEXT, ", MSGID))
            .append(String.format("%s TEXT, ",TITLE))
            .append(String.format("%s TEXT, ",MESSAGE))
            .append(String.format("%s TEXT, ", SENDER))
            .append(String.format("%s TEXT, ", RECEIVER))
            .append(String.format("%s TEXT, ", FILENAME))
            .append(String.format("%s TEXT, ", FILEPATH))
            .append(String.format("%s TEXT DEFAULT 0, ", MSGLEN))
            .append(String.format("%s TEXT DEFAULT 0, ", STATE))
            .append(String.format("%s TEXT DEFAULT 0, ", TYPE))
            .append(String.format("%s TEXT DEFAULT 0, ", DIRECT))
            .append(String.format("%s TEXT DEFAULT 0, ", CHANNEL))
            .append(String.format("%s TEXT DEFAULT 0, ", IS_HIDE))
            .append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP, ", UPDATETIME))
            .append(String.format("%s TEXT DEFAULT CURRENT_TIMESTAMP)", TIMESTAMP))
            .toString();


    public Mr_Message() {
    }

    public Mr_Message(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    @Override
    public void setTitle(String title) {
        put(TITLE, title);
    }
    /**
     * Reads the same TITLE key as getTitle.
     */
    public String geTitle() {
        return get(TITLE);
    }

    public void setMessage(String msg){
        put(MESSAGE, msg);
    }
    public String getMessage(){
        return get(MESSAGE);
    }

    public void setSender(String sender){
        put(SENDER, sender);
    }
    public String getSender(){
        return get(SENDER);
    }

    public void setReceiver(String receiver){
        put(RECEIVER, receiver);
    }
    public String getReceiver(){
        return get(RECEIVER);
    }

    public void setType(WeChatBean.Type type){
        put(TYPE, String.valueOf(type.state));
    }
    public WeChatBean.Type getType(){
        // A blank TYPE reads as TXT's code; a non-numeric stored value makes Integer.valueOf
        // throw.
        return WeChatBean.Type.get(Integer.valueOf(get(TYPE, String.valueOf(WeChatBean.Type.TXT.state))));
    }

    public void setChannel(WeChatBean.Channel channel){
        put(CHANNEL, String.valueOf(channel.state));
    }
    public WeChatBean.Channel getChannel(){
        // A blank CHANNEL reads as BLE's code.
        return WeChatBean.Channel.get(Integer.valueOf(get(CHANNEL, String.valueOf(WeChatBean.Channel.BLE.state))));
    }


    public void setState(int state){
        put(STATE, String.valueOf(state));
    }

    public void setDirect(WeChatBean.Direct direct){
        put(DIRECT, String.valueOf(direct.state));
    }
    public WeChatBean.Direct getDirect(){
        // A blank DIRECT reads as SEND's code.
        return WeChatBean.Direct.get(Integer.valueOf(get(DIRECT, String.valueOf(WeChatBean.Direct.SEND.state))));
    }

    /**
     * Reads the same MESSAGE key as getMessage.
     */
    public String getMsg(){
        return get(MESSAGE);
    }
    public void setMsg(String msg){
        put(MESSAGE,msg);
    }
    /**
     * Shares the STATE column with setState. Here a blank value reads as SUCCESS's code, while the
     * inherited getState reads it as 0.
     */
    public WeChatBean.Status getStatus() {
        return WeChatBean.Status.get(Integer.valueOf(get(STATE, String.valueOf(WeChatBean.Status.SUCCESS.state))));
    }

    public void setStatus(WeChatBean.Status status) {
        put(STATE, String.valueOf(status.state));
    }

    public long getMsgLen() {
        // A blank length reads as 0; Long.parseLong throws on a non-numeric value.
        return Long.parseLong(get(MSGLEN,"0"));
    }
    public void setMsgLen(long len) {
        put(MSGLEN,String.valueOf(len));
    }

    public String getMsgId() {
        return get(MSGID);
    }

    /**
     * Progress display state kept outside attributeMap; starts as an empty string.
     */
    private String upPercent = "";

    public String getUpPercent() {
        return upPercent;
    }

    public void setUpPercent(String upPercent) {
        this.upPercent = upPercent;
    }

    private String tSpeed = "";

    public String getTransSpeed() {
        return tSpeed;
    }

    public void setTransSpeed(String tSpeed) {
        this.tSpeed = tSpeed;
    }
    /**
     * Backs getProgress and setProgress; null until set.
     */
    private String processName;
    public String getProgress() {
        return processName;
    }

    public void setProgress(String processName) {
        this.processName = processName;
    }


    /**
     * False until set; like the fields above, it is not part of attributeMap.
     */
    private boolean showFlag;

    public boolean isShowFlag() {
        return showFlag;
    }

    public void setShowFlag(boolean showFlag) {
        this.showFlag = showFlag;
    }

    @Override
    public String toString() {
        return "Mr_Message{" +
                "showFlag=" + showFlag +
                ", processName='" + processName + '\'' +
                ", upPercent='" + upPercent + '\'' +
                ", tSpeed='" + tSpeed + '\'' +
                ", attributeMap=" + attributeMap +
                '}';
    }
}
