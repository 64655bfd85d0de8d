/*
 * Groups four enums, each mapping an integer code to a constant with a display title. Each enum's
 * static get scans values() in order and returns the first constant with that code, or null when
 * none matches.
 */
package com.dalteria.myblechat;

import java.io.Serializable;

public class WeChatBean implements Serializable{
	private static final long serialVersionUID = 1L; 
    /**
     * 0:Text
     *  1:file
     *  2:IMG
     *  3:Video
     *  4:Location
     *  5:YinPin
     * */
    public enum Type {
    	/**
    	 * HEARTBEAT uses -1, outside the 0..10 run of the other codes; Type.get(-1) returns it and
    	 * Type.get(11) returns null.
    	 */
    	HEARTBEAT(-1,"心跳"),
    	TXT(0,"文本"),FILE(1,"文件"),IMAGE(2,"图片"),
    	VIDEO(3,"视频"),LOCATION(4,"位置"),VOICE(5,"音频"),
    	CMD(6,"CMD"),FOLDER(7,"文件夹"),SHARE(8,"分享"),MUSIC(9,"音乐"),APK(10,"安装包");
    	
    	/**
    	 * Type.get compares against this code, so two constants sharing a code would make the
    	 * later one unreachable.
    	 */
    	public int state;
		public String title;
    	Type(int state,String title){
    		this.state = state;
    		this.title = title;
    	}
    	
    	public static Type get(int state){
    		for(Type e : Type.values()){
    			if(e.state == state)
    				return e;
    		}
    		return null;
    	}
    }
    public enum Channel {
    	/**
    	 * Each channel has its own state, so get finds it again.
    	 */
    	BLE(0, "蓝牙"),WIFIAP(1, "热点"),WIFIPAN(2, "局域网");
    	
		public int state;
		public String title;
    	Channel(int state,String title){
    		this.state = state;
    		this.title = title;
    	}
    	
    	/**
    	 * A state no channel has returns null.
    	 */
    	public static Channel get(int state){
    		for(Channel e : Channel.values()){
    			if(e.state == state)
    				return e;
    		}
    		return null;
    	}
    }
    /*0:SEND;1:RECEIVE*/
    public enum Direct {
    	/**
    	 * Direct.get(0) gives SEND, get(1) gives RECEIVE, and any other code gives null.
    	 */
    	SEND(0, "发送"),RECEIVE(1, "接收");
    	
    	public int state;
		public String title;
    	Direct(int state,String title){
    		this.state = state;
    		this.title = title;
    	}
    	
    	public static Direct get(int state){
    		for(Direct e : Direct.values()){
    			if(e.state == state)
    				return e;
    		}
    		return null;
    	}
    }
    /*0:SUCCESS;1:FAIL;2:INPROGRESS;3:CREATE*/
    public enum Status {
    	/**
    	 * Codes run 0 to 3; Status.get returns null for anything else, such as 4.
    	 */
    	SUCCESS(0, "成功"),FAIL(1, "失败"),INPROGRESS(2, "处理中"),
    	CREATE(3, "已创建");
    	
    	public int state;
		public String title;
    	Status(int state,String title){
    		this.state = state;
    		this.title = title;
    	}
    	
    	public static Status get(int state){
    		for(Status e : Status.values()){
    			if(e.state == state)
    				return e;
    		}
    		return null;
    	}
    }
    
}
