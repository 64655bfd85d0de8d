/*
 * Shared settings for the Wi-Fi hotspot feature: read buffer size and TCP port.
 */
package com.dalteria.myblechat.func.wifiap.entity;

public class Constant {
	// 默认使用4K空间
	public static int READ_BUFFER_SIZE = 4096;

	// TCP接收消息服务器端口
	public static final int TCP_SERVER_RECEIVE_PORT  = 0x115F; // 4447
}
