package com.dalteria.myblechat.func.near;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.func.near.bean.NearMsgBean;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 组播发现附近的手机,加入组播组后一直等待接收其他设备的消息，
 * 收到 AreYouOK 时回复 IAmFine.<br/>
 */
public class FindPhonesBroadCast implements Runnable{

    // 组播地址
    // The group the phones meet in; the setting myblechat.near.group (a system property) points it
    // elsewhere, such as 127.0.0.1 where runs and tests stay on this machine.
    private static final String BROADCAST_IP = System.getProperty("myblechat.near.group", "230.0.0.1");
    // 广播端口号,必须与发送广播指定的端口一致
    public static final int BROADCAST_PORT = 31234;
    /**
     * Peer-to-peer replies go to this port; FindPhonesDatagram listens on the same number, 31235.
     */
    public static final int BROADCAST_PORT_PLUS = BROADCAST_PORT + 1;
    // UDP包缓存大小
    private static final int DATA_LEN = 4096;

    // 组播Socket
    private MulticastSocket multicastSocket = null;
    // 组播通信InetAddress
    private InetAddress broadcastAddress = null;

    private Handler mHandler;
    /**
     * 消息包
     */
    byte[] inBuffer = new byte[DATA_LEN];
    /**
     * inPacket and inBuffer are shared by every receive, so each message must be decoded before
     * the next receive call.
     */
    private DatagramPacket inPacket = new DatagramPacket(inBuffer,inBuffer.length);
    private DatagramPacket outPacket = null;

    /**
     * Handlers are stored per spec in insertion order but never called here; notifications go
     * through mHandler.
     */
    private Map<String,List<TriggerHandler>> triggerMap  = new LinkedHashMap<>();

    public FindPhonesBroadCast(Handler handler){
        this.mHandler = handler;
        initMulticastSocket();
    }
    /**
     * UDP组播Socket初始化
     */
    private void initMulticastSocket(){
        try {
            //端口31234用于接收组播，31235用作点对点通信
            multicastSocket = new MulticastSocket(BROADCAST_PORT);
            // 创建组播的InetAddress
            broadcastAddress = InetAddress.getByName(BROADCAST_IP);
            // 加入组播组
            if (broadcastAddress.isMulticastAddress()) multicastSocket.joinGroup(broadcastAddress);
            // Turns off receiving this device's own group sends, so a device does not answer its
            // own broadcast.
            multicastSocket.setLoopbackMode(false);
            // 创建DatagramPacket对象用于发送数据
            // 这里仅仅是起到占位的作用
            // 具体数据在发送数据的时候再通过 DatagramPacket 对象的 setData() 方法来设置
            outPacket = new DatagramPacket(new byte[0], 0,broadcastAddress,BROADCAST_PORT);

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
    /**
     * 通知相关监听者处理接收数据
     * @param code
     * @param obj
     */
    protected void notifyTrigger(int code,NearMsgBean obj){
        // mHandler must not be null; each message's what is the message type and obj is the bean.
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
        // Goes to the peer's port 31235, not the multicast port.
        send(sendbean,sendbean.getMsgToIp(),FindPhonesDatagram.BROADCAST_PORT_PLUS);
    }

    public void send(NearMsgBean bean) throws Exception{
        bean.setMsgFromIp(WifiUtils.getLocalIPAddress());
        outPacket.setData(bean.toCsv().getBytes("gbk"));
        multicastSocket.send(outPacket);
    }
    /**
     * 通过udp向指定地址发送UDP消息，该UDP消息是专机专送<br/>
     * @param bean udp消息
     * @param malIp 地址
     * @param port 端口
     * @throws Exception
     */
    public void send(NearMsgBean bean,String malIp,int port) throws Exception{
        bean.setMsgFromIp(WifiUtils.getLocalIPAddress());
        bean.setMsgToIp(malIp);
        InetAddress address2 = InetAddress.getByName(malIp);
        // The port argument is ignored; the packet always goes to BROADCAST_PORT_PLUS.
        DatagramPacket outPacket = new DatagramPacket(new byte[0], 0,address2,BROADCAST_PORT_PLUS);/*直接发送到目标端口*/

        outPacket.setData(bean.toCsv().getBytes("gbk"));
        multicastSocket.send(outPacket);
    }

    /**
     * 通过udp组播消息<br/>
     * @param bean udp消息
     * @throws Exception
     */
    public void sendMulticast(NearMsgBean bean) throws Exception{
        bean.setMsgFromIp(WifiUtils.getLocalIPAddress());
        outPacket.setData(bean.toCsv().getBytes("gbk"));
        multicastSocket.send(outPacket);
    }

    public static String getIntIp(int i,int end) {
        return (i & 0xFF) + "." + ((i>>8) & 0xFF) + "." + ((i>>16) & 0xFF)+ "." + end;
    }

    @Override
    public void run() {
        try {
            while (true) {
                if(this.multicastSocket==null){
                    break;
                }
                // 读取数据
                multicastSocket.receive(inPacket);
                // Decodes as gbk, the charset outgoing data is encoded with.
                String msg = new String(inBuffer, 0, inPacket.getLength(), "gbk");
                handleMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
            try {
                if(multicastSocket != null){
                    // 离开组播组
                    multicastSocket.leaveGroup(broadcastAddress);
                    multicastSocket.close();
                }
                // Any receive failure, including one caused by dispose() closing the socket, ends
                // discovery.
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    protected void handleMessage(String msg){
        //把搜索到的csv数据转为bean

        NearMsgBean bean = new NearMsgBean(CsvUtil.csvToMap(msg));
        //以数据包的实际来源地址作为发送方地址
        InetAddress sourceAddress = inPacket.getAddress();
        if(sourceAddress != null){
            bean.setMsgFromIp(sourceAddress.getHostAddress());
        }
        // Every message is reported first; type MSG_AREYOUOK is reported a second time in its branch
        // below.
        notifyTrigger(bean.getMsgType(),bean);


        if(NearMsgBean.MSG_WHOAREYOU == bean.getMsgType()){
            NearMsgBean sendbean = new NearMsgBean(NearMsgBean.MSG_MYNAMEIS);
            sendbean.setUser(Build.MODEL);
            sendbean.setMsgFromIp(WifiUtils.getLocalIPAddress());
            sendbean.setMsgFromMac(WifiUtils.getMacAddress());
            sendbean.setMsgToIp(bean.getMsgFromIp());
            sendbean.setMsgDirect(1);
            // The reply is reported locally even when it is not sent.
            notifyTrigger(sendbean.getMsgType(),sendbean);
            //本机消息只在本地处理，不发给自己
            if(!sendbean.getMsgFromIp().equals(sendbean.getMsgToIp())){
                try {
                    send(sendbean,sendbean.getMsgToIp(),BROADCAST_PORT_PLUS);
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
            // Sends back the host port from the request so the asker can match the reply.
            sendbean.setMsgHostPort(bean.getMsgHostPort());
            sendbean.setMsgDirect(1);
            sendbean.setMessage("I_AM_FINE");

            // When the request came from this device, the reply is only reported and not sent, so
            // a device does not message itself.
            if(!sendbean.getMsgFromIp().equals(sendbean.getMsgToIp())){
                try {
                    send(sendbean,sendbean.getMsgToIp(),BROADCAST_PORT_PLUS);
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
            // The port is only known to be free at this moment; another process may take it before
            // the caller binds it.
            IOUtils.closeQuietly(serverSocket);

            return localPort;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Used when no free port can be found, so the caller always gets a port number, though not
        // always a free one.
        return 21870;
    }
    public void dispose(){
        if(this.multicastSocket!=null){
            try{
                if (broadcastAddress.isMulticastAddress()) multicastSocket.leaveGroup(this.broadcastAddress);
            }catch (Exception e){
                e.printStackTrace();
            }
            IOUtils.closeQuietly(this.multicastSocket);
        }
    }

    public interface TriggerHandler{
        void handle(String what,NearMsgBean obj);
    }
}
