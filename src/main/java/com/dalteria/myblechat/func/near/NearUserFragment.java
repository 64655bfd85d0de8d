/*
 * Lists nearby phones found on the local network and opens a chat screen with one of them. On
 * resume it starts two discovery runnables on their own threads, both given this fragment's
 * handler; refreshAdapter rebuilds the list with this phone as the only starting row and sends a
 * who-are-you request through both off the main thread. Replies come back to the handler as
 * MYNAMEIS messages and are appended once per IP, while incoming AREYOUOK requests open the chat
 * activity as client. Tapping a remote row opens the chat as server on a free port, then asks that
 * phone through both channels to join at that IP and port.
 */
package com.dalteria.myblechat.func.near;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.core.DefaultRecyclerViewAdapter;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.ext.MrRecyclerFragment;
import com.dalteria.myblechat.func.near.bean.NearMsgBean;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myreader.ext.ObserverAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NearUserFragment extends MrRecyclerFragment {
    /**
     * Threads running the two discovery objects; each is created and started once, in onResume,
     * while its matching discovery field is still null.
     */
    private Thread findThread1;
    private Thread findThread2;
    /**
     * Discovery over multicast (sendMulticast); also supplies getFreePort and sends the AREYOUOK
     * request.
     */
    private FindPhonesBroadCast findBroadCast;
    /**
     * Discovery over broadcast (sendBroadcast); gets the same requests as findBroadCast so a phone
     * reachable by either channel is reached.
     */
    private FindPhonesDatagram findDatagram;

    /**
     * Sender IPs for which a chat was already opened from an incoming request. The shown code
     * never clears it, so a second request from the same IP during this fragment's life opens
     * nothing.
     */
    private List<String> openedUser = new ArrayList<>();
    /**
     * Created without a Looper argument, so it binds to the thread that builds the fragment, the
     * main thread; messages posted by the discovery threads are therefore handled where the
     * adapter can be touched.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NearMsgBean.MSG_MYNAMEIS:
                    NearMsgBean bean = (NearMsgBean) msg.obj;
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    // The adapter exists only after refreshAdapter has run, so a reply arriving
                    // earlier is dropped.
                    if (adapter == null) return;
                    String fromIp = bean.getMsgFromIp();
                    // Rows are keyed by "msg_from_ip": a second reply from an IP already listed,
                    // including this phone's own row, adds nothing.
                    if (!adapter.hasItem("msg_from_ip", fromIp)) {
                        adapter.addItem(-1, bean.getAttributeMap());
                    }
                    break;
                // An incoming chat request; only direction 0 is acted on, and only the first time
                // for a given sender IP.
                case NearMsgBean.MSG_AREYOUOK:
                    NearMsgBean log = (NearMsgBean) msg.obj;
                    int direct = log.getMsgDirect();
                    if (direct != 0) return;
                    if (openedUser.contains(log.getMsgFromIp())) {
                        return;
                    }
                    // The IP is recorded before the activity starts, so a repeated request queued
                    // behind this one is already filtered out.
                    openedUser.add(log.getMsgFromIp());
                    // open an activity to chat with sender
                    Context context = NearUserFragment.this.getContext();
                    Intent intent = new Intent(context, UserChatActivity.class);
                    // The sender's attributes become extras; with neither is_server_side nor
                    // is_start_service set, UserChatActivity takes the client role, parses
                    // msg_host_port from them and has its fragment connect to the sender.
                    MyBLEChatHelper.putExtra(intent, log.getAttributeMap());
                    context.startActivity(intent);
                    break;
            }
        }
    };


    @Override
    protected void refreshAdapter(String query) {
        // refreshAdapter is also called from onResume and the menu, and does nothing until the
        // fragment's list view exists.
        if (recyclerView == null) return;
        List<Map<String, String>> all = new ArrayList<>();
        // This phone's own row, built from the device model, local IP and MAC with direction 0.
        // Being the only starting item, each refresh drops every phone found earlier and waits for
        // fresh replies.
        NearMsgBean bean = new NearMsgBean(NearMsgBean.MSG_IAMFINE);
        bean.setUser(Build.MODEL);
        bean.setMsgFromIp(WifiUtils.getLocalIPAddress());
        bean.setMsgFromMac(WifiUtils.getMacAddress());
        bean.setMsgDirect(0);
        all.add(bean.getAttributeMap());
        DefaultRecyclerViewAdapter.RecyclerItemCallBack callback = new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View view, Map<String, String> item, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // While an action mode is open a tap toggles the row's selection instead of
                // opening a chat.
                if (actionMode != null) {
                    addOrRemove(view, position);
                    return;
                }
                // open chat activity
                final String ip = item.get("msg_from_ip");
                // The own row is recognised by its IP matching the current local IP, the same test
                // used for its title and selection below.
                if (ip != null && ip.equals(WifiUtils.getLocalIPAddress())) {
                    // 我 表示此手机 server side, as is start service: wifiap
                    Intent intent = new Intent(NearUserFragment.this.getContext(), UserChatActivity.class);
                    intent.putExtra("is_server_side", true);
                    intent.putExtra("is_start_service", true);
                    intent.putExtra("msg_user", item.get("msg_user"));
                    intent.putExtra("msg_from_ip", WifiUtils.getLocalIPAddress());
                    intent.putExtra("msg_from_mac", WifiUtils.getMacAddress());
                    intent.putExtra("wifi", WifiUtils.getSSID());
                    // REQ_FOR_RESULT reaches onActivityResult, which takes no extra step for
                    // it.
                    startActivityForResult(intent, MyBLEChatHelper.REQ_FOR_RESULT);
                } else {
                    // server side
                    final int serverPort = FindPhonesBroadCast.getFreePort();
                    Context context = NearUserFragment.this.getContext();
                    Intent intent = new Intent(context, UserChatActivity.class);
                    MyBLEChatHelper.putExtra(intent, item);
                    intent.putExtra("is_server_side", true);
                    intent.putExtra("msg_host_port", serverPort);
                    context.startActivity(intent);

                    // Both sends run on the io scheduler because they touch the network; an
                    // exception from either is printed and the empty string result is ignored.
                    Observable.fromCallable(() -> {
                        try {
                            findBroadCast.areYouOk(ip, serverPort);
                            findDatagram.areYouOk(ip, serverPort);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        return "";
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ObserverAdapter<String>() {
                                @Override
                                public void onNext(String s) {
                                }
                            });
                    // start server and ask if client is ok
                }
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> item, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                return false;
            }

            @Override
            public void update(Map<String, String> item, int position) {

            }
        };
        // Adds per-row display on top of the default binding: the own row is titled "[我的手机]",
        // others by their msg_user value.
        DefaultRecyclerViewAdapter adapter = new DefaultRecyclerViewAdapter(getActivity(), all, callback) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Map<String, String> item = mValues.get(position);
                if (holder.mTitleView != null) {
                    String ip = item.get("msg_from_ip");
                    if (ip != null && ip.equals(WifiUtils.getLocalIPAddress())) {
                        holder.mTitleView.setText("[我的手机]");
                    } else {
                        holder.mTitleView.setText(item.get("msg_user"));
                    }
                }
                if (holder.mStatusBarView != null) {
                    // The status line joins IP and MAC with ", "; a row lacking either key shows
                    // the text "null" in its place, as StringBuffer.append does.
                    StringBuffer buffer = new StringBuffer()
                            .append(item.get("msg_from_ip")).append(", ")
                            .append(item.get("msg_from_mac"));
                    holder.mStatusBarView.setText(buffer.toString());
                }
            }

            @Override
            public boolean isSelected(int position) {
                Map<String, String> item = mValues.get(position);
                String ip = item.get("msg_from_ip");
                if (ip != null && ip.equals(WifiUtils.getLocalIPAddress())) {
                    return true;
                }
                return false;
            }
        };
        recyclerView.setAdapter(adapter);
        // The request goes out after the adapter is set, so replies handled on the main thread
        // find an adapter to add to.
        Observable.fromCallable(() -> {
            NearMsgBean request = new NearMsgBean(NearMsgBean.MSG_WHOAREYOU);
            try {
                findBroadCast.sendMulticast(request);
                findDatagram.sendBroadcast(request);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return "";
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which supplies the refresh action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_netuser_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_refresh) {
            // Refresh rebuilds the list and sends a new discovery request.
            refreshAdapter("");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks keep onResume, which runs on every return to the screen, from starting
        // extra discovery threads for the same fragment.
        if (findBroadCast == null) {
            findBroadCast = new FindPhonesBroadCast(mHandler);
            findThread1 = new Thread(findBroadCast);
            findThread1.start();
        }

        if (findDatagram == null) {
            findDatagram = new FindPhonesDatagram(mHandler);
            findThread2 = new Thread(findDatagram);
            findThread2.start();
        }
        // Every resume rebuilds the list and repeats discovery.
        refreshAdapter("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both discovery objects are disposed here, when the fragment is destroyed, not when it
        // pauses.
        if (findBroadCast != null) {
            findBroadCast.dispose();
        }
        if (findDatagram != null) {
            findDatagram.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
