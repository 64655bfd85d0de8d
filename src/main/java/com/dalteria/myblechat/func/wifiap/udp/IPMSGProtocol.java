/*
 * Plain data holder for one protocol packet's addressing and command fields.
 */
package com.dalteria.myblechat.func.wifiap.udp;

/**
 * 飞鸽协议结构体
 *
 */
public class IPMSGProtocol {
	public int addType;
	public int commandNo; // 命令类型
	public String senderIP;
	public String packetNo;
	public String targetIP;
}
