package com.dalteria.myblechat.func.near;

import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.func.near.bean.NearMsgBean;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 通过UDP点对点消息发现附近的手机，
 * 收到 AreYouOK 时回复 IAmFine
 */
public class FindPhonesDatagram implements Runnable{
	private DatagramSocket datagramSocket = null;
	//广播端口号,必须与发送广播指定的端口一致
	public static final int BROADCAST_PORT = 31234;
	public static final int BROADCAST_PORT_PLUS = BROADCAST_PORT+1;
	//UDP包缓存大小
	private static final int DATA_LEN = 4096;

	private Handler mHandler;
	/**
	 * 消息包
	 */
	byte[] inBuffer = new byte[DATA_LEN];
	private DatagramPacket inPacket = new DatagramPacket(inBuffer,inBuffer.length);

	private Map<String,List<TriggerHandler>> triggerMap  = new LinkedHashMap<>();
	
	public FindPhonesDatagram(Handler handler){
		this.mHandler = handler;
		initDatagramSocket();
	}
	/**
	 * UDP Socket初始化
	 */
	private void initDatagramSocket(){
		try {
            // Fixed at 31235, so only one instance can be bound per device; a second one gets null
            // and run() returns at once.
            datagramSocket = new DatagramSocket(BROADCAST_PORT_PLUS);//直接写死一个端口
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public void addTrigger(String spec,TriggerHandler handler){
		List<TriggerHandler> list = triggerMap.get(spec);
		if(list==null){
			list = new ArrayList<>();
			triggerMap.put(spec,list);
		}
		list.add(handler);
	}
	protected void notifyTrigger(int code,NearMsgBean obj){
		Message msg_notify = mHandler.obtainMessage();
		msg_notify.what=code;
		msg_notify.obj = obj;
		msg_notify.sendToTarget();
	}
	public void areYouOk(String remoteIp,int localHostPort) throws Exception {
		//对测试目标(remoteIp)发送 are you ok 消息
		NearMsgBean sendbean = new NearMsgBean(NearMsgBean.MSG_AREYOUOK);
		sendbean.setUser(Build.MODEL);
		sendbean.setMsgFromIp(WifiUtils.getLocalIPAddress());
		sendbean.setMsgHostPort(localHostPort);
		sendbean.setMsgFromMac(WifiUtils.getMacAddress());
		sendbean.setMsgToIp(remoteIp);
		sendbean.setMsgDirect(0);
		send(sendbean,sendbean.getMsgToIp(),FindPhonesDatagram.BROADCAST_PORT_PLUS);
	}
	/**
	 * 专机专送<br/>
	 * @param bean
	 * @param malIp
	 * @throws Exception
	 */
	public void send(NearMsgBean bean,String malIp,int port) throws Exception{
		bean.setMsgFromIp(WifiUtils.getLocalIPAddress());
		bean.setMsgToIp(malIp);
		InetAddress address2 = InetAddress.getByName(malIp);
		// The port argument is ignored and BROADCAST_PORT_PLUS is always used, matching the socket
		// every peer binds.
		DatagramPacket outPacket = new DatagramPacket(new byte[0], 0,address2,FindPhonesDatagram.BROADCAST_PORT_PLUS);/*直接发送到目标端口*/

		outPacket.setData(bean.toCsv().getBytes("gbk"));
		datagramSocket.send(outPacket);
	}
	public void sendBroadcast(NearMsgBean bean) throws Exception{
		WifiInfo wifiInfo = WifiUtils.getWifiInfo();

		if(wifiInfo==null){
			return;
		}

		bean.setMsgFromIp(WifiUtils.getLocalIPAddress());

		//wifi已连接
		int ipAddress = wifiInfo.getIpAddress() | 0xFF000000;
		//逐个向本网段的 .1 到 .254 地址发送
		for(int i=1;i<255;i++) {
			try {
				// j<<24 is already within that byte, so the OR keeps the first three octets from
				// getIntIp and the loop just walks the last octet from 1 to 254.
				int j = 255 - i;

				String hostName = getIntIp(ipAddress | (j<<24),i);

				InetAddress address2 = InetAddress.getByName(hostName);
				DatagramPacket outPacket = new DatagramPacket(new byte[0], 0,address2,FindPhonesDatagram.BROADCAST_PORT_PLUS);/*直接发送到端口*/

				outPacket.setData(bean.toCsv().getBytes("gbk"));
				datagramSocket.send(outPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static String getIntIp(int i,int end) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)+ "." + end;
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				if(this.datagramSocket==null){
					break;
				}
				// 读取数据
				datagramSocket.receive(inPacket);
				// inBuffer is overwritten by each receive; handleMessage must finish reading
				// inPacket before the loop calls receive again.
				String msg = new String(inBuffer, 0, inPacket.getLength(), "gbk");
				handleMessage(msg);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public void run0() {
	}
	protected void handleMessage(String msg){
		//把搜索到的csv数据转为bean
		
		NearMsgBean bean = new NearMsgBean(CsvUtil.csvToMap(msg));
		//以数据包的实际来源地址作为发送方地址
		InetAddress sourceAddress = inPacket.getAddress();
		if(sourceAddress != null){
			bean.setMsgFromIp(sourceAddress.getHostAddress());
		}
		notifyTrigger(bean.getMsgType(),bean);


		if(NearMsgBean.MSG_WHOAREYOU == bean.getMsgType()){
			NearMsgBean sendbean = new NearMsgBean(NearMsgBean.MSG_MYNAMEIS);
			sendbean.setUser(Build.MODEL);
			sendbean.setMsgFromIp(WifiUtils.getLocalIPAddress());
			sendbean.setMsgFromMac(WifiUtils.getMacAddress());
			sendbean.setMsgToIp(bean.getMsgFromIp());
			sendbean.setMsgDirect(1);
			notifyTrigger(sendbean.getMsgType(),sendbean);
			//本机消息只在本地处理，不发给自己
			if(!sendbean.getMsgFromIp().equals(sendbean.getMsgToIp())){
				try {
					send(sendbean,sendbean.getMsgToIp(),FindPhonesDatagram.BROADCAST_PORT_PLUS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(NearMsgBean.MSG_AREYOUOK == bean.getMsgType()){

			notifyTrigger(bean.getMsgType(),bean);

			//对测试目标(remoteIp)回复 I_AM_FINE
			NearMsgBean sendbean = new NearMsgBean(NearMsgBean.MSG_IAMFINE);
			sendbean.setUser(Build.MODEL);
			sendbean.setMsgFromIp(WifiUtils.getLocalIPAddress());
			sendbean.setMsgFromMac(WifiUtils.getMacAddress());
			sendbean.setMsgToIp(bean.getMsgFromIp());
			sendbean.setMsgHostPort(bean.getMsgHostPort());
			sendbean.setMsgDirect(1);
			sendbean.setMessage("I_AM_FINE");

			if(!sendbean.getMsgFromIp().equals(sendbean.getMsgToIp())){
				try {
					send(sendbean,sendbean.getMsgToIp(),FindPhonesDatagram.BROADCAST_PORT_PLUS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	public void areYouOk() throws Exception {
	}

	/**
	 * 发现一个空闲的socket端口
	 * @return
	 */
	public static int getFreePort(){
		try {
			ServerSocket serverSocket = new ServerSocket(0);
			int localPort = serverSocket.getLocalPort();
			IOUtils.closeQuietly(serverSocket);

			return localPort;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 21870;
	}
	public void dispose(){
		if(this.datagramSocket!=null){
			// Closing the socket makes a blocked receive in run() throw, which ends the loop.
			IOUtils.closeQuietly(this.datagramSocket);
		}
	}

	public interface TriggerHandler{
		public void handle(String what,NearMsgBean obj);
	}
}
