/*
 * Runs a Bluetooth chat screen as a fragment. It picks or reconnects to a peer device, sends text,
 * files, folders, pictures and shared content through MyBtChatService, and shows the stored
 * conversation. Events arrive as Message objects, either at mHandler (which is handed to
 * MyBtChatService) or rebuilt from local broadcasts by BtChatMessageReceiver. The handler stores
 * every sent or received message in the database, and refreshAdapter then reloads the list from
 * it. Connection attempts, shared-file polling and file sends run on RxJava io threads, and their
 * follow-up work is observed on the main thread. onCreate gets the adapter and registers the
 * receiver, onStart/setupChat create the service and message adapter, and onDestroy unregisters
 * and stops them.
 */
package com.dalteria.myblechat.func.btchat;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.dialog.SuperDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.imageselector.utils.ImageSelectorUtils;
import com.dalteria.common.widgets.text.ExpandGridView;
import com.dalteria.common.widgets.text.PasteEditText;
import com.dalteria.myblechat.MessageAdapter;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.app.LogHandler;
import com.dalteria.myblechat.core.ExpressionAdapter;
import com.dalteria.myblechat.core.ExpressionPagerAdapter;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.MyWifiApActivity;
import com.dalteria.myblechat.utils.SmileUtils;
import com.dalteria.myblechat.utils.BlueToothUtils;
import com.dalteria.myblechat.utils.SnackbarUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.ext.ObserverAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosts the chat UI for one peer at a time. The peer is known by mConnectedDeviceName and, once
 * picked from a list, by mConnectedDeviceAddr; the address decides which stored messages
 * refreshAdapter shows.
 */
public class MyBtChatFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = MyBtChatFragment.class.getSimpleName();
	// Intent request codes
	public static final int REQ_CONNECT_DEVICE_SECURE = 111;
	/**
	 * Request codes 111 to 115 tell results apart in onActivityResult. The secure and insecure
	 * codes both come back from DeviceListActivity and differ only in the secure flag passed to
	 * connectDevice.
	 */
	public static final int REQ_CONNECT_DEVICE_INSECURE = 112;
	public static final int REQ_ENABLE_BLUETOOTH = 113;
	public static final int REQ_BROWSER_FILE = 114;
	public static final int REQ_CONNECT_WIFIAP_SECURE = 115;
	// Name of the connected device
	private String mConnectedDeviceName;
	/**
	 * Address picked in DeviceListActivity. While it is empty, getBtConnectedDeviceAddr falls back
	 * to the first bonded device named mConnectedDeviceName.
	 */
	private String mConnectedDeviceAddr;
	// Array adapter for the conversation thread
	private MessageAdapter mMsgListArrayAdapter;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private MyBtChatService mChatService = null;
	private boolean isClientSide = false;
	// 来自其他App的分享
	protected boolean isSharedFromBT = false;
	/**
	 * These flags are read from the launching intent. isSharedFromBT makes the STATE_CONNECTED
	 * case in mHandler call asynShareFile, and doShare clears it so the share goes out once.
	 * isSharedUrlFromBT makes doShare send the url extra as text instead of a file.
	 */
	protected boolean isSharedFileFromSys = false;
	protected boolean isSharedUrlFromBT = false;
	/**
	 * Maps a device address to the path of a file shared from the system, filled by onCreate and
	 * onNewIntent. A second intent for the same address replaces the earlier path.
	 */
	private Map<String, String> sharedFileMacMaps = new HashMap<>();
	/**
	 * Created with the fragment, but it only receives once onCreate registers it, and onDestroy
	 * unregisters it.
	 */
	BtChatMessageReceiver messageReceiver = new BtChatMessageReceiver();
	/**
	 * The chooser dialogs are kept so onSelectDirectory, onSelectFiles and onCancelChooser can
	 * dismiss them. They also let those methods read back the oper type set when each dialog was
	 * opened: 3 for the folder chooser, 4 for the file chooser.
	 */
	private DirectoryChooserFragment mDirDialog;
	private FileChooserFragment mFileDialog;
	/**
	 * Picture sent as an image when REQUEST_CODE_CAMERA returns RESULT_OK and this file exists.
	 */
	private File cameraFile;
	private ListView mMsgListView;
	private EditText mMsgInputText;
	private Button mSendMsgButton;
	private Button mSendFileButton;
	/*************微信聊天界面控件***************/
	private PasteEditText mEditTextContent;
	private Button buttonSend;
	private Button btnMore;
	private ImageView iv_emoticons_normal;
	private ImageView iv_emoticons_checked;
	private RelativeLayout edittext_layout;
	private View more;
	private ViewPager expressionViewpager;
	private LinearLayout emojiIconContainer;
	private LinearLayout btnContainer;
	/**
	 * Input method manager, fetched by hideKeyboard on first use and reused afterwards.
	 */
	private InputMethodManager manager;
	/**
	 * Emoji resource names from getExpressionRes(62), sliced into three pages by getGridChildView.
	 * It must be filled before those pages are built.
	 */
	private List<String> reslist;
	/**
	 * A single Snackbar reused by the MESSAGE_SNACKBAR case. It is set back to null only when a
	 * blank message dismisses it.
	 */
	protected Snackbar snackbar;
	/**
	 * QR-code dialog created by onResume. onResume only builds one while this is null, and nothing
	 * here sets it back to null, so the automatic dialog is built at most once per fragment
	 * instance.
	 */
	protected SuperDialog superDialog;
	/**
	 * One progress dialog, created in onCreate and shared by the file send and file receive
	 * progress cases. It is reset to 0 whenever a transfer reports 100 percent.
	 */
	private ProgressDialog sendProgressDialog;
	/**
	 * Address handed in by the launching intent when function_filter is set, or by onNewIntent for
	 * intents that are not system shares.
	 */
	private String initDeviceMacAddr;
	/**
	 * Given through the constructor. A blank value lets onCreate offer the bonded-device list;
	 * otherwise onCreate records initDeviceMacAddr instead.
	 */
	private String function_filter;

	public MyBtChatFragment(String function_filter) {
		this.function_filter = function_filter;
	}

	/**
	 * Reads the launch intent once and chooses the start path. A Bluetooth share opens
	 * DeviceListActivity to pick a target. A system file share records its address and path in
	 * sharedFileMacMaps. A plain launch with blank function_filter and no EXTRA_SOURCE_ACTIVITY
	 * opens the list only if some device is bonded. The receiver is registered as not exported, so
	 * broadcasts from other apps are not delivered to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果要菜单变化,需要设置hasOptionMenu为true
		setHasOptionsMenu(true);
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without a Bluetooth adapter, the host activity is finished and the rest of the setup
			// is skipped.
			FragmentActivity activity = getActivity();
			ToastUtils.showLong(activity, "蓝牙设备不可用！");
			activity.finish();
			return;
		}

		// The device name from the intent is what onResume later uses to reconnect automatically.
		Intent intent = getActivity().getIntent();
		this.mConnectedDeviceName = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_NAME);

		// The filter action is the fragment class name, matching the action check in
		// BtChatMessageReceiver.onReceive.
		IntentFilter filter = new IntentFilter(MyBtChatFragment.class.getName());
		ContextCompat.registerReceiver(getContext(), messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		sendProgressDialog = new ProgressDialog(getActivity());

		Intent fromIntent = getActivity().getIntent();
		// Each flag is true only for the exact string "true". A missing extra, or one stored as a
		// boolean, reads as null here and gives false.
		isSharedFromBT = "true".equals(fromIntent.getStringExtra("EXTRA_SHARED_FROM_BT"));
		isSharedFileFromSys = "true".equals(fromIntent.getStringExtra("EXTRA_SHARED_FROM_SYSTEM"));
		isSharedUrlFromBT = "true".equals(fromIntent.getStringExtra("EXTRA_SHARED_URL_FROM_BT"));
		if(isSharedFromBT) {
			Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_SECURE);
		}else if(isSharedFileFromSys) {
			String path = fromIntent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
			String file_path = fromIntent.getStringExtra(Intent.EXTRA_TEXT);

			sharedFileMacMaps.put(path,file_path);
		}else{
			if(StringUtils.isBlank(function_filter)){
				//有已配对的蓝牙设备时，弹出设备列表选择
				if(StringUtils.isBlank(fromIntent.getStringExtra("EXTRA_SOURCE_ACTIVITY"))){
					// Only bonded devices count here; with none, nothing is opened at this point.
					Set<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();
					if(btDevices !=null && btDevices.size()>0){
						Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
						startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_SECURE);
					}
				}
			}else{
				//记录之前设备的地址
				initDeviceMacAddr = fromIntent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
			}
		}

	}

	/**
	 * Takes a newer launch intent. An intent that is not a system share updates initDeviceMacAddr.
	 * The address and EXTRA_TEXT path pair is added to sharedFileMacMaps only when both are
	 * non-blank. isSharedFromBT and isSharedUrlFromBT are not re-read here.
	 */
	protected void onNewIntent(Intent intent) {
		String path = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		isSharedFileFromSys = "true".equals(intent.getStringExtra("EXTRA_SHARED_FROM_SYSTEM"));
		if(!isSharedFileFromSys){
			initDeviceMacAddr = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		}
		if(StringUtils.isBlank(path) || StringUtils.isBlank(intent.getStringExtra(Intent.EXTRA_TEXT))){
			return;
		}
		sharedFileMacMaps.put(path,intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * 从数据库中刷新adapter
	 */
	protected void refreshAdapter(String callerView) {
		// Reloads the whole conversation from the database instead of appending. The where text
		// becomes "(channel = ? and sender = ? and receiver = ?)", bound to the BLE channel state,
		// the peer address and the local adapter name. Sent and received rows both match, because
		// mHandler stores both directions with those same sender and receiver values.
		StringBuffer whereSB = new StringBuffer(format("({0} = ? and {1} = ? and {2} = ?)", "channel", "sender", "receiver"));
		String[] binds = new String[]{ WeChatBean.Channel.BLE.state+"", this.getBtConnectedDeviceAddr(), BluetoothAdapter.getDefaultAdapter().getName() };
		// Ordering by "_id ASC" returns the oldest row first, so the newest message ends up at the
		// bottom of the list.
		String orderBy = format("{0} {1}", "_id", "ASC");
		List<Map<String, String>> datas = this.getDatabase().dbQuery(Mr_Message.TABLE_NAME, whereSB, binds, orderBy);

		// Clearing before re-adding keeps rows from appearing twice across repeated refreshes.
		mMsgListArrayAdapter.clear();
		Mr_Message bean = null;
		for (Map<String, String> data : datas) {
			bean = new Mr_Message(data);
			mMsgListArrayAdapter.add(bean);
		}
		mMsgListView.setAdapter(mMsgListArrayAdapter);
		// Transcript mode is set in a posted runnable, so it applies after the list has taken the
		// new adapter, and later changes keep scrolling to the bottom.
		mMsgListView.post(new Runnable() {
			@Override
			public void run() {
				mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		});
	}

	/**
	 * MessageFormat fills {0}, {1} in order; for example, format("{0} {1}", "_id", "ASC") gives
	 * "_id ASC".
	 */
	public String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}

	/**
	 * Synchronized, so io-thread and main-thread callers obtain the DataBaseProxy instance one at
	 * a time.
	 */
	protected synchronized DataBaseProxy getDatabase() {
		return DataBaseProxy.getInstance(this.getContext());
	}

	/**
	 * Creates the chat service if onStart has not, and tries to reconnect by device name. It also
	 * opens the QR scanner when the intent asks for it, and shows a QR code for others to scan
	 * when nothing is connected.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mChatService == null) {
			mChatService = new MyBtChatService(getActivity(), mHandler);
		}

		// 如果蓝牙名称不为空，则尝试连接
		if(StringUtils.isNotEmpty(mConnectedDeviceName)){
			// The returned strings are used as addresses, one per bonded device with this name,
			// and are tried in list order.
			List<String> macAddrs = BlueToothUtils.getBoundedDeviceName(mConnectedDeviceName);
			LogHandler.getInstance().debug(String.format("开始连接蓝牙：%s-%s", mConnectedDeviceName, Arrays.toString(macAddrs.toArray())));
			//依次尝试连接同名的已配对设备，每个最多尝试3次，已连接(状态3)则停止
			Observable.fromCallable(()->{
				for(String macAddr:macAddrs){
					if(mChatService.getState() == MyBtChatService.STATE_CONNECTED) {
						break;
					}
					int tryNum =0;
					// tryNum++<3 compares before incrementing, so tryNum 0, 1 and 2 pass. That is
					// three attempts per address, each followed by a 20-second sleep, so one
					// address can take up to 60 seconds before the next is tried.
					while (mChatService.getState() != MyBtChatService.STATE_CONNECTED && tryNum++<3) {
						connectDevice(macAddr, mConnectedDeviceName, true, true);
						try {
							// connectDevice only starts another io task and returns, so this sleep
							// is what gives the attempt time to reach STATE_CONNECTED before the
							// state is checked again.
							TimeUnit.SECONDS.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				return "";
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new ObserverAdapter<String>() {
						@Override
						public void onNext(String value) {
							// Runs on the main thread once every address has been tried or a
							// connection is up. If none succeeded, the service is restarted.
							if (mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
								mChatService.restart();
							}
						}
					});
			// The list is filled from the database right away, without waiting for the background
			// attempts.
			refreshAdapter("");
		}

		// EXTRA_TARGET_ACTIVITY is removed before the scanner starts, so a later onResume on the
		// same intent does not open it again.
		if(ScanerCodeActivity.class.getName().equals(getActivity().getIntent().getStringExtra("EXTRA_TARGET_ACTIVITY"))){
			getActivity().getIntent().removeExtra("EXTRA_TARGET_ACTIVITY");
			Intent serverIntent = new Intent(getActivity(), ScanerCodeActivity.class);
			serverIntent.putExtra("EXTRA_SOURCE_ACTIVITY", getActivity().getClass().getName());
			startActivityForResult(serverIntent, MyBLEChat.REQUEST_CODE_SCAN_QRCODE);
		}

		String sourceActivity = getActivity().getIntent().getStringExtra("EXTRA_SOURCE_ACTIVITY");

		// The QR dialog appears only when all of these hold: the service state is STATE_NONE, no
		// dialog was built before, and the screen was not opened with EXTRA_SOURCE_ACTIVITY.
		if (mChatService != null && mChatService.getState() == MyBtChatService.STATE_NONE && superDialog ==null && StringUtils.isBlank(sourceActivity)) {
			//如果蓝牙没有状态也没有连接,则弹框提示二维码
			StringBuffer content = new StringBuffer();
			content.append("蓝牙名称:").append(BluetoothAdapter.getDefaultAdapter().getName());
			superDialog = new SuperDialog(getContext());
			superDialog.setTitle("扫一扫连蓝牙").setContent(content.toString()).setShowImage().setImageListener(new SuperDialog.onDialogImageListener() {
				@Override
				public void onInitImageView(ImageView imageView) {
					buildQRCode(BluetoothAdapter.getDefaultAdapter(), imageView);
				}
			}).show();

			// Dismissed automatically after 60000 ms, one minute, while the field still refers to
			// a dialog.
			mMsgListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (superDialog != null) {
						superDialog.dismiss();
					}
				}
			}, 60000);
		}
	}

	/**
	 * Waits on an io thread for the connection, then sends the file. It checks the state up to 60
	 * times, one second apart, so it gives up after about a minute. As soon as STATE_CONNECTED is
	 * seen, it hands sendFile to the UI thread. A path that does not exist returns at once without
	 * polling.
	 */
	private void sharedFileFromBT(String path) {
		Observable.fromCallable(()->{
			if(!new File(path).exists()){
				return "";
			}

			int times = 0;
			while(times++ <60){
				if(mChatService.getState() == MyBtChatService.STATE_CONNECTED){
					this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 发送share内容
							sendFile(new File(path));
						}
					});
					break;
				}

				sleep(1000);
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

	/**
	 * Interruptions and other exceptions are printed and swallowed, so the caller simply resumes
	 * after a shorter pause.
	 */
	protected void sleep(long value){
		try {
			Thread.sleep(value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * When Bluetooth is off, the enable request is started but setup still continues. The answer
	 * arrives in onActivityResult under REQ_ENABLE_BLUETOOTH, which runs setupChat again on
	 * success.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQ_ENABLE_BLUETOOTH);
		}
		// Setup the session if not done yet
		if (mChatService == null || mMsgListArrayAdapter == null) {
			// setupChat runs only while the service or the message adapter is missing, so coming
			// back from the background does not replace a working session.
			setupChat();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
	}

	/**
	 * Binds views and builds the emoji pages. This runs before onStart, so setupChat can attach
	 * its listeners to these views.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mMsgListView = (ListView) view.findViewById(R.id.list_msg);
		mMsgInputText = (EditText) view.findViewById(R.id.edit_text_out);
		mSendMsgButton = (Button) view.findViewById(R.id.button_send);
		mSendFileButton = (Button) view.findViewById(R.id.button_sendfile);

		edittext_layout = (RelativeLayout) view.findViewById(R.id.edittext_layout);
		mEditTextContent = (PasteEditText) view.findViewById(R.id.et_sendmessage);
		buttonSend = (Button) view.findViewById(R.id.btn_send);
		buttonSend.setOnClickListener(this);
		iv_emoticons_normal = (ImageView) view.findViewById(R.id.iv_emoticons_normal);
		iv_emoticons_checked = (ImageView) view.findViewById(R.id.iv_emoticons_checked);
		btnMore = (Button) view.findViewById(R.id.btn_more);
		more = view.findViewById(R.id.more);
		emojiIconContainer = (LinearLayout) view.findViewById(R.id.ll_face_container);
		btnContainer = (LinearLayout) view.findViewById(R.id.ll_btn_container);
		expressionViewpager = (ViewPager) view.findViewById(R.id.vPager);

		// getExpressionRes(62) yields 63 names (x runs from 0 to 62 inclusive), and the three
		// pages split them 21, 21 and 21.
		reslist = getExpressionRes(62);
		List<View> views = new ArrayList<View>();
		// 给表情listview添加三个gridview
		views.add(getGridChildView(1));
		views.add(getGridChildView(2));
		views.add(getGridChildView(3));
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

		addListeners(view);

		// 暂未开放的功能
		view.findViewById(R.id.view_video).setEnabled(false);
		// Disabled views deliver no clicks, so the listeners that addListeners gives these four
		// views stay inactive.
		view.findViewById(R.id.view_location).setEnabled(false);
		view.findViewById(R.id.view_audio).setEnabled(false);
		view.findViewById(R.id.view_camera).setEnabled(false);

	}

	/**
	 * All seven entries share this fragment's onClick. Only file, folder and photo have a case
	 * there; the others fall to default.
	 */
	protected void addListeners(View view) {
		view.findViewById(R.id.view_camera).setOnClickListener(this);
		view.findViewById(R.id.view_file).setOnClickListener(this);
		view.findViewById(R.id.view_folder).setOnClickListener(this);
		view.findViewById(R.id.view_video).setOnClickListener(this);
		view.findViewById(R.id.view_photo).setOnClickListener(this);
		view.findViewById(R.id.view_location).setOnClickListener(this);
		view.findViewById(R.id.view_audio).setOnClickListener(this);
	}

	/**
	 * Set up the UI and background operations for chat.
	 */
	private void setupChat() {
		// Initialize the array adapter for the conversation thread
		mMsgListArrayAdapter = new MessageAdapter(getActivity(), "", 0);
		// Creates a fresh MessageAdapter, wires the input and button listeners, and replaces
		// mChatService and mOutStringBuffer. It runs from onStart and again after Bluetooth is
		// enabled, and each run builds a new service object.
		mMsgListView.setAdapter(mMsgListArrayAdapter);
		//禁止滚动时出现的分割线
		mMsgListView.setDivider(null);
		// Initialize the compose field with a listener for the return key
		mMsgInputText.setOnEditorActionListener(mWriteListener);
		// Initialize the send button with a listener that for click events
		mSendMsgButton.setOnClickListener(new OnClickListener() {
			// Reads edit_text_out from the layout, sends it as text, then empties the field by
			// setting it to the cleared mOutStringBuffer.
			public void onClick(View v) {
				View view = getView();
				if (null != view) {
					TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();
					sendMessage(message);
					// Reset out string buffer to zero and clear the edit text
					// field
					mOutStringBuffer.setLength(0);
					mMsgInputText.setText(mOutStringBuffer);
				}
			}
		});

		mMsgInputText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the input opens the system picker for any openable content. The
				// chosen file is sent from onActivityResult under REQ_BROWSER_FILE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQ_BROWSER_FILE);
				return true;
			}
		});

		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				more(more);
			}
		});
		// Returning true consumes long presses on the more button, so they trigger nothing else.
		btnMore.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View pView) {

				return true;
			}
		});

		mSendFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getView();
				if (null != view) {
					TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();
					// The input text is treated as a file path. Sending is refused with a toast
					// unless connected, and asynSendFile drops an empty path.
					if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
						ToastUtils.show(getActivity(), "蓝牙设备未连接");
						return;
					}
					asynSendFile(message, WeChatBean.Type.FILE);
				}
			}
		});

		// input
		mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}

			}
		});
		mEditTextContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the input closes the more panel, the emoji grid and the button grid, and
				// resets the emoji icon to its normal state.
				edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
				more.setVisibility(View.GONE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
				emojiIconContainer.setVisibility(View.GONE);
				btnContainer.setVisibility(View.GONE);
			}
		});
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty input swaps the more button for the send button; clearing the input
				// swaps them back.
				if (!TextUtils.isEmpty(s)) {
					btnMore.setVisibility(View.GONE);
					buttonSend.setVisibility(View.VISIBLE);
				} else {
					btnMore.setVisibility(View.VISIBLE);
					buttonSend.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new MyBtChatService(getActivity(), mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * 获取表情资源名称列表
	 * 
	 * @param getSum
	 * @return
	 */
	public List<String> getExpressionRes(int getSum) {
		// Names are built as "f_static_0" plus x, so x = 5 gives "f_static_05" and x = 12 gives
		// "f_static_012". The loop includes getSum itself, so it returns getSum + 1 names.
		List<String> reslist = new ArrayList<String>();
		for (int x = 0; x <= getSum; x++) {
			String filename = "f_static_0" + x;

			reslist.add(filename);

		}
		return reslist;

	}

	/**
	 * Each page takes a fixed slice of reslist: page 1 takes indexes 0-20, page 2 takes 21-41, and
	 * page 3 takes 42 to the end. Every page ends with a "delete_expression" cell, so with 63
	 * names each page holds 22 cells. Any other i gives a page with only the delete cell. reslist
	 * needs at least 42 names for the subList calls.
	 */
	private View getGridChildView(int i) {
		View view = View.inflate(getContext(), R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		if (i == 1) {
			List<String> list1 = reslist.subList(0, 21);
			list.addAll(list1);
		} else if (i == 2) {
			list.addAll(reslist.subList(21, 42));
		} else if (i == 3) {
			list.addAll(reslist.subList(42, reslist.size()));
		}
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(getContext(), 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// An emoji goes into the input as its code, "delete_expression" removes the last one.
				String name = expressionAdapter.getItem(position);
				Editable text = mEditTextContent.getText();
				if ("delete_expression".equals(name)) {
					int end = text.length();
					// When the text ends in ']', the whole bracketed code is removed: for
					// "hi[f_static_05]", end is 15 and start is 2, leaving "hi". Otherwise one
					// character is removed. Empty text gives start -1, so nothing is deleted; the
					// same happens when a trailing ']' has no '[' anywhere before it.
					int start = end > 0 && text.charAt(end - 1) == ']' ? text.toString().lastIndexOf('[') : end - 1;
					if (start >= 0) text.delete(start, end);
				} else {
					// The bracketed code is inserted at the cursor, after SmileUtils.getSmiledText
					// turns it into display text.
					text.insert(mEditTextContent.getSelectionStart(), SmileUtils.getSmiledText(getContext(), "[" + name + "]"));
				}
			}
		});
		return view;
	}

	/**
	 * Hides the soft keyboard only when the window's soft input mode is not
	 * SOFT_INPUT_STATE_HIDDEN and some view has focus, because the window token comes from that
	 * focused view.
	 */
	private void hideKeyboard() {
		if (manager == null)
			manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Toggles the bottom panel in three steps. A hidden panel opens showing the button grid, and
	 * the keyboard is hidden. An open panel showing emojis switches back to the button grid. An
	 * open panel showing buttons closes.
	 */
	public void more(View pMore) {
		if (pMore.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			pMore.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.VISIBLE);
			emojiIconContainer.setVisibility(View.GONE);
		} else {
			if (emojiIconContainer.getVisibility() == View.VISIBLE) {
				emojiIconContainer.setVisibility(View.GONE);
				btnContainer.setVisibility(View.VISIBLE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
			} else {
				pMore.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Scrolls to the last message and, if the more panel is open, closes it and resets the emoji
	 * icon.
	 */
	public void editClick(View pEt) {
		mMsgListView.setSelection(mMsgListView.getCount() - 1);
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			iv_emoticons_normal.setVisibility(View.VISIBLE);
			iv_emoticons_checked.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View pView) {
		// Every click hides the keyboard first, including the clicks that open choosers.
		hideKeyboard();
		switch (pView.getId()) {
		case R.id.btn_send:
			// This send button reads mEditTextContent, not the edit_text_out field that
			// mSendMsgButton uses.
			String pString = mEditTextContent.getText().toString();
			sendMessage(pString);
			mOutStringBuffer.setLength(0);
			mEditTextContent.setText(mOutStringBuffer);
			break;
		case R.id.view_file:
			selectFileFromLocal();
			break;
		case R.id.view_folder:
			selectFolderFromLocal();
			break;
		case R.id.view_photo:
			selectPicFromLocal();
			break;
		default:
			break;
		}
	}
	/**
	 * 选择照片
	 */
	public void selectPicFromLocal() {
		// Storage permission is requested with request code 1, and the selector opens in the same
		// call whether or not that request has been answered. The picked images come back under
		// REQUEST_CODE_SEND_IMAGE.
		String[] permissions = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), permissions, 1);
		}

		ImageSelectorUtils.openPhoto(getActivity(), MyBLEChat.REQUEST_CODE_SEND_IMAGE, false, 99);
	}

	/**
	 * 打开文件管理器
	 */
	private void selectFileFromLocal() {
		// Starts the chooser at the external storage root. If getCanonicalPath throws, only the
		// remaining config calls are skipped, and the chooser still opens. Oper type 4 marks the
		// dialog so that onSelectFiles sends the chosen files.
		String[] permissions = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), permissions, 1);
		}

		String rootDir = Environment.getExternalStorageDirectory().toString();
		File initDir = new File(rootDir);
		FileChooserConfigCsv config = new FileChooserConfigCsv();
		try {
			// Initial directory
			config.initialDirectory(initDir.getCanonicalPath());
			config.allowReadOnlyDirectory(false);
			// Don't show system files
			config.allowDisplaySystemFile(false);
			// Force new directory name dialog to provide custom name
			config.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFileDialog = FileChooserFragment.newInstance(config);
		mFileDialog.setOperType(4);
		mFileDialog.show(this.getActivity().getFragmentManager(), null);
	}

	/**
	 * 打开文件夹管理器
	 */
	private void selectFolderFromLocal() {
		// Same setup, rooted at AppData under external storage. Oper type 3 marks the dialog so
		// that onSelectDirectory sends the chosen folder.
		String rootDir = Environment.getExternalStorageDirectory().toString();
		File initDir = new File(rootDir + "/AppData/");

		FileChooserConfigCsv config = new FileChooserConfigCsv();
		try {
			// Initial directory
			config.initialDirectory(initDir.getCanonicalPath());
			config.allowReadOnlyDirectory(false);
			// Don't show system files
			config.allowDisplaySystemFile(false);
			// Force new directory name dialog to provide custom name
			config.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mDirDialog = DirectoryChooserFragment.newInstance(config);
		mDirDialog.setOperType(3);
		mDirDialog.show(this.getActivity().getFragmentManager(), null);
	}

	/**
	 * Unregisters the receiver registered in onCreate and stops the chat service if one exists.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().unregisterReceiver(messageReceiver);
		if (mChatService != null) {
			mChatService.stop();
		}
	}

	/**
	 * Shows the status as the action bar subtitle. AppCompatActivity hosts use the support action
	 * bar; other hosts use the platform one. A missing activity or bar is skipped silently.
	 */
	protected void setStatus(int resId) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if(appCompatActivity.getSupportActionBar() !=null) {
				appCompatActivity.getSupportActionBar().setSubtitle(resId);
			}
		} else {
			final ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(resId);
		}
	}

	/**
	 * Works like the resource version, but also writes the text to the debug log, logging null as
	 * an empty string.
	 */
	protected void setStatus(CharSequence subTitle) {
		LogHandler.getInstance().debug(subTitle ==null?"":subTitle.toString());
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if(appCompatActivity.getSupportActionBar() !=null) {
				appCompatActivity.getSupportActionBar().setSubtitle(subTitle);
			}
		} else {
			final ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(subTitle);
		}
	}

	/**
	 * Calls mHandler.handleMessage directly, so the message is processed at once on the caller's
	 * thread instead of being queued. BtChatMessageReceiver uses this from onReceive.
	 */
	public void handleMessage(Message pMsg) {
		if (mHandler !=null){
			mHandler.handleMessage(pMsg);
		}
	}

	/**
	 * The Handler that gets information back from the
	 * BtChatService
	 */
	private final Handler mHandler = new Handler() {
		// Applies each event from the chat service or the broadcast receiver: state changes,
		// written and read data, the device name, toasts, Snackbars and file progress. A missing
		// service is recreated first, because the state-change case writes into it.
		@Override
		public void handleMessage(Message msg) {
			if (mChatService == null) {
				mChatService = new MyBtChatService(getActivity(), mHandler);
			}
			FragmentActivity activity = getActivity();
			switch (msg.what) {
			case MyBLEChat.MESSAGE_STATE_CHANGE: // 连接状态变化
				// The state carried in arg1 is stored back into the service before the UI reacts,
				// so getState checks elsewhere see it.
				mChatService.setState(msg.arg1);
				switch (msg.arg1) {
				case MyBtChatService.STATE_CONNECTED: // 已连接
					setStatus("当前已连接:" + mConnectedDeviceName);
					if (mMsgListArrayAdapter != null) {
						// Clearing here, followed by refreshAdapter below, reloads the history for
						// the newly connected peer.
						mMsgListArrayAdapter.clear();
					}
					if(superDialog !=null){
						superDialog.dismiss();
					}

					// A pending Bluetooth share is sent once; doShare clears isSharedFromBT before
					// it sends.
					if (isSharedFromBT) {
						try {
							asynShareFile();
						}catch (Exception e){
							CrashHandler.getInstance().handleException(e);
						}
					}
					refreshAdapter("");
					break;
				case MyBtChatService.STATE_CONNECTING: // 正在连接
					setStatus("正在连接蓝牙设备...");
					break;
				case MyBtChatService.STATE_LISTEN:
				case MyBtChatService.STATE_NONE: // 未连接
					setStatus("设备未连接");
					break;
				}
				break;
			case MyBLEChat.MESSAGE_WRITE: // 已发送的消息
				// obj holds the written bytes, arg1 the WeChatBean.Type ordinal and arg2 the
				// length. The bytes are decoded as GBK.
				byte[] writeBuf = (byte[]) msg.obj;

				try {
					Mr_Message myChatMessage = new Mr_Message();
					myChatMessage.setDirect(WeChatBean.Direct.SEND);
					myChatMessage.setMsg(new String(writeBuf, "GBK"));
					myChatMessage.setMsgLen(msg.arg2);
					myChatMessage.setType(WeChatBean.Type.values()[msg.arg1]);
					myChatMessage.setStatus(WeChatBean.Status.SUCCESS);

					// For both directions, sender is the peer address and receiver is the local
					// adapter name, matching the three binds in refreshAdapter.
					myChatMessage.setSender(getBtConnectedDeviceAddr());
					myChatMessage.setReceiver(BluetoothAdapter.getDefaultAdapter().getName());
					myChatMessage.setChannel(WeChatBean.Channel.BLE);

					getDatabase().dbAdd(myChatMessage);
					LogHandler.getInstance().debug("MyBLEChat.MESSAGE_WRITE:" + myChatMessage.toString());
					// afterMessageWrite and afterMessageRead are protected hooks; here they only
					// reload the list.
					afterMessageWrite(myChatMessage);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case MyBLEChat.MESSAGE_READ: // 收到的消息
				byte[] readBuf = (byte[]) msg.obj;
				try {
					Mr_Message myChatMessage = new Mr_Message();
					myChatMessage.setDirect(WeChatBean.Direct.RECEIVE);
					myChatMessage.setMsg(new String(readBuf, "GBK"));
					myChatMessage.setMsgLen(msg.arg2);
					myChatMessage.setType(WeChatBean.Type.values()[msg.arg1]);
					myChatMessage.setStatus(WeChatBean.Status.SUCCESS);
					myChatMessage.setSender(getBtConnectedDeviceAddr());
					myChatMessage.setReceiver(BluetoothAdapter.getDefaultAdapter().getName());
					myChatMessage.setChannel(WeChatBean.Channel.BLE);

					getDatabase().dbAdd(myChatMessage);
					LogHandler.getInstance().debug("MyBLEChat.MESSAGE_READ:" + myChatMessage.toString());
					afterMessageRead(myChatMessage);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				break;
			case MyBLEChat.MESSAGE_DEVICE_NAME: // 已连接设备的名称
				// save the connected device's name
				if (msg.obj instanceof Bundle) {
					// The name is taken from a Bundle in obj under EXTRA_DEVICE_NAME when one is
					// present, otherwise from the message data under "device_name".
					mConnectedDeviceName = ((Bundle) msg.obj).getString(MyBLEChat.EXTRA_DEVICE_NAME);
				} else {
					mConnectedDeviceName = msg.getData().getString("device_name");
				}
				// 提示连接上的蓝牙名称
				if (null != activity) {
					setStatus("当前已连接:" + mConnectedDeviceName);
					if (superDialog != null) {
						superDialog.dismiss();
					}
				}

				refreshAdapter("");
				break;
			case MyBLEChat.MESSAGE_TOAST: // Toast提示
				// A toast is shown only while attached to an activity and when the "toast" text is
				// present.
				if (null != activity && msg.getData().getString("toast") != null) {
					ToastUtils.show(activity, msg.getData().getString("toast"));
				}
				break;
			case MyBLEChat.MESSAGE_SNACKBAR: // Snackbar提示
				// The text comes from the message data, replaced by a Bundle in obj when one is
				// present. Blank text dismisses and drops the Snackbar. Otherwise an existing
				// Snackbar is shown again as it is, so it keeps the text it was made with.
				String snackMessage = msg.getData().getString("snackbar");
				if (msg.obj instanceof Bundle) {
					snackMessage = ((Bundle) msg.obj).getString("snackbar");
				}

				if (StringUtils.isBlank(snackMessage)) {
					// 关闭Snackbar
					if (snackbar != null && snackbar.isShown()) {
						snackbar.dismiss();
						snackbar = null;
					}
				} else {
					if (snackbar == null) {
						snackbar = SnackbarUtils.make(mMsgListView, snackMessage);
					}
					snackbar.show();
				}

				break;
			case MyBtChatService.FILE_RECV_PERCENT: { // 文件接收进度
				// obj is an Mr_Message whose getUpPercent is a numeric string. The label uses
				// getProgress first, then the speed unless it is "0", and otherwise keeps the
				// previous message.
				Mr_Message myChatMessage = (Mr_Message) msg.obj;
				if(sendProgressDialog ==null){
					return ;
				}

				try {
					sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置风格为长形
					sendProgressDialog.setTitle("正在接收文件");// 设置标题
					sendProgressDialog.setIcon(R.drawable.ic_launcher);// 设置图标
					if (!StringUtils.isBlank(myChatMessage.getProgress())) {
						sendProgressDialog.setMessage(myChatMessage.getProgress());
					} else if (!"0".equals(myChatMessage.getTransSpeed())) {
						sendProgressDialog.setMessage("文件接收速度:" + myChatMessage.getTransSpeed() + "k/s");
					}
					
					sendProgressDialog.setMax(100);// 设置进度最大值
					sendProgressDialog.setProgress(Integer.valueOf(myChatMessage.getUpPercent()));
					sendProgressDialog.setIndeterminate(false);// 设置进度条是否为不明确
					sendProgressDialog.setCancelable(true);// 设置进度条是否可以按退回键取消
					sendProgressDialog.show();
					// Reaching 100 closes the dialog and resets it to 0, so the next transfer
					// starts empty. A non-numeric percent throws in Integer.valueOf; it is caught
					// and printed, and the list is still refreshed.
					if (Integer.valueOf(myChatMessage.getUpPercent()) == 100) {
						sendProgressDialog.dismiss();
						sendProgressDialog.setProgress(0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				refreshAdapter("");
				break;
			}
			case MyBtChatService.FILE_SEND_PERCENT: { // 文件发送进度
				// Same handling as receive progress, with the sending title and the speed label.
				Mr_Message myChatMessage = (Mr_Message) msg.obj;
				if(sendProgressDialog ==null){
					return ;
				}

				try {
					sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置风格为长形
					sendProgressDialog.setTitle("正在发送文件");// 设置标题
					sendProgressDialog.setIcon(R.drawable.ic_launcher);// 设置图标
					if (!StringUtils.isBlank(myChatMessage.getProgress())) {
						sendProgressDialog.setMessage(myChatMessage.getProgress());
					} else if (!"0".equals(myChatMessage.getTransSpeed())) {
						sendProgressDialog.setMessage("文件发送速度:" + myChatMessage.getTransSpeed() + "k/s");
					}
					sendProgressDialog.setMax(100);// 设置进度最大值
					sendProgressDialog.setProgress(Integer.valueOf(myChatMessage.getUpPercent()));
					sendProgressDialog.setIndeterminate(false);// 设置进度条是否为不明确
					sendProgressDialog.setCancelable(true);// 设置进度条是否可以按退回键取消
					sendProgressDialog.show();
					if (Integer.valueOf(myChatMessage.getUpPercent()) == 100) {
						sendProgressDialog.dismiss();
						sendProgressDialog.setProgress(0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				refreshAdapter("");
				break;
			}
			}
		}
	};

	/**
	 * 返回已连接设备的蓝牙地址
	 * @return
	 */
	private String getBtConnectedDeviceAddr(){
		// Prefers the address picked in DeviceListActivity. Otherwise it takes the first address
		// returned for mConnectedDeviceName, which requires at least one bonded device with that
		// name.
		if(StringUtils.isNotEmpty(mConnectedDeviceAddr)){
			return mConnectedDeviceAddr;
		}else{
			return BlueToothUtils.getBoundedDeviceName(mConnectedDeviceName).get(0);
		}
	}

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// Only IME_NULL with a key-up event sends, so the key-down half of a return press does
		// nothing. Returning true consumes every editor action.
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
				mOutStringBuffer.setLength(0);
				mMsgInputText.setText(mOutStringBuffer);
			}
			return true;
		}
	};

	/**
	 * 发送数据
	 * 
	 * @param pMessage
	 */
	private void sendMessage(String pMessage) {
		// Check that there's actually something to send
		if (pMessage.length() > 0) {
			// Empty text is not sent, and a write failure is only printed. No connection check is
			// done here, unlike in the file senders.
			try {
				mChatService.write(pMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void afterMessageWrite(Mr_Message msg) {
		refreshAdapter("");
	}

	protected void afterMessageRead(Mr_Message msg) {
		refreshAdapter("");
	}

	/**
	 * Public entry point that passes a path on with the IMAGE type; sendFile(String) below does
	 * the same with FILE.
	 */
	public void sendImage(String pString) {
		sendFile(pString, WeChatBean.Type.IMAGE);
	}

	public void sendFile(String pString) {
		sendFile(pString, WeChatBean.Type.FILE);
	}

	/**
	 * Checks the connection first, then returns quietly for a null or missing file. It always
	 * sends with the FILE type.
	 */
	public void sendFile(File pFile) {
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}

		if(pFile == null || !pFile.exists()){
			return ;
		}

		try {
			mChatService.sendFile(pFile, WeChatBean.Type.FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a whole folder through writeFolder after the connection check. An empty path is
	 * ignored.
	 */
	public void sendFolder(String pString) {
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}

		// Check that there's actually something to send
		if (pString.length() > 0) {
			try {
				mChatService.writeFolder(new File(pString));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used by onSelectDirectory. It refuses with a toast when not connected and returns quietly
	 * for a null or missing folder.
	 */
	private void sendFolder(File pFolder) {
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}

		if(pFolder ==null ||!pFolder.exists()){
			return ;
		}

		try {
			mChatService.writeFolder(pFolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by sendImage, sendFile(String) and asynSendFile. The path is wrapped in a File
	 * exactly as given.
	 */
	private void sendFile(String pString, WeChatBean.Type pType) {
		// Check that we're actually connected before trying anything
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			ToastUtils.show(getActivity(), "未连接蓝牙设备");
			return;
		}
		// Check that there's actually something to send
		if (pString.length() > 0) {
			try {
				mChatService.sendFile(new File(pString), pType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 分享的具体内容需要自己实现
	 *
	 * @param shareContent
	 */
	protected void sendShare(String shareContent) {
		// Sends the text through the two-argument write with the SHARE type, after the same
		// connection check as the file senders.
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			Toast.makeText(getActivity(), "未连接蓝牙设备", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (shareContent.length() > 0) {
			try {
				mChatService.write(shareContent, WeChatBean.Type.SHARE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送图片
	 *
	 * @param pString
	 */
	private void sendPicture(String pString) {
		// Check that we're actually connected before trying anything
		if(mChatService.getState() != MyBtChatService.STATE_CONNECTED) {
			Toast.makeText(getActivity(), "未连接蓝牙设备", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (pString.length() > 0) {
			try {
				mChatService.sendFile(new File(pString), WeChatBean.Type.IMAGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After the send, the host activity's result is set to RESULT_OK and the more panel is
		// toggled, which closes it when it is showing the button grid.
		getActivity().setResult(Activity.RESULT_OK);
		more(more);
	}

	/**
	 * Establish connection with other divice
	 * 
	 * @param data
	 *            An {@link Intent} with {@link MyBLEChat#EXTRA_DEVICE_ADDRESS} extra.
	 * @param secure
	 *            Socket Security type - Secure (true) , Insecure (false)
	 */
	private boolean connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		mConnectedDeviceAddr = data.getExtras().getString(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		// Address and name are stored first, so getBtConnectedDeviceAddr returns the picked
		// address rather than looking up a bonded device by name.
		mConnectedDeviceName = data.getExtras().getString(MyBLEChat.EXTRA_DEVICE_NAME);

		return connectDevice(getBtConnectedDeviceAddr(), mConnectedDeviceName, secure);
	}

	private boolean connectDevice(String macAddr, String deviceName, boolean secure) {
		// Manual connections pass startAuto as false; only the onResume reconnect loop passes
		// true.
		return this.connectDevice(macAddr, deviceName, secure, false);
	}

	/**
	 * 开始连接其他设备
	 * @param macAddr
	 * @param deviceName
	 * @param secure
	 * @param startAuto 是否自动连接
	 * @return
	 */
	private boolean connectDevice(String macAddr, String deviceName, boolean secure,boolean startAuto) {
		// Starts the service's connect on an io thread and returns true at once, before the
		// outcome is known; the result only shows up later through the service state. A thrown
		// exception only produces a toast. mConnectedDeviceName is set before connecting, so the
		// status text and the address fallback use the new name.
		Observable.fromCallable(()->{
			try {
				ToastUtils.show(getContext(), String.format("开始连接蓝牙：%s-%s", deviceName, macAddr));
				mConnectedDeviceName = deviceName;
				mChatService.connect(macAddr, deviceName, secure, startAuto);
			} catch (Exception e) {
				ToastUtils.show(getContext(), "连接失败!对方蓝牙设备正在初始化,请重试");
			}

			return "";
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<String>() {
					@Override
					public void onNext(String s) {
					}
				});

		return true;
	}

	private void ensureDiscoverable() {
		// Asks for discoverability only when the device is not already connectable and
		// discoverable. The 300 is the requested duration in seconds.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_bluetooth_chat, menu);
	}

	/**
	 * Each scan item opens DeviceListActivity with a target activity and a function_filter of this
	 * class name plus "#connect". The secure and insecure request codes lead to the matching
	 * connectDevice call in onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.ble_setting:
			// 跳转到系统蓝牙设置
			Intent btSettingsIntent = new Intent();
			btSettingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			btSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(btSettingsIntent);
			return true;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			return true;
		case R.id.insecure_connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			serverIntent.putExtra("EXTRA_TARGET_ACTIVITY", MyBtChatActivity.class.getName());
			serverIntent.putExtra("function_filter", this.getClass().getName()+"#connect");
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_INSECURE);
			return true;
		case R.id.secure_connect_scan:
		case R.id.secure_connect_scan2:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			serverIntent.putExtra("EXTRA_TARGET_ACTIVITY", MyBtChatActivity.class.getName());
			serverIntent.putExtra("function_filter", this.getClass().getName()+"#connect");
			startActivityForResult(serverIntent, REQ_CONNECT_DEVICE_SECURE);
			return true;
		case R.id.showQrCode:
			// An open dialog in the field is closed first. The new dialog is kept only in a local
			// variable, not in the superDialog field.
			if (this.superDialog != null && this.superDialog.isShowing()) {
				this.superDialog.dismiss();
			}
			StringBuffer content = new StringBuffer();
			content.append("蓝牙名称:").append(BluetoothAdapter.getDefaultAdapter().getName());
			SuperDialog superDialog = new SuperDialog(getContext());
			superDialog.setTitle("扫一扫连蓝牙").setContent(content.toString()).setShowImage().setImageListener(new SuperDialog.onDialogImageListener() {
				@Override
				public void onInitImageView(ImageView imageView) {
					buildQRCode(BluetoothAdapter.getDefaultAdapter(), imageView);
				}
			}).show();
			return true;
		case R.id.wifiap_connect_scan:
			//启动Wifi AP热点
			serverIntent = new Intent(getActivity(), DeviceListActivity.class);
			serverIntent.putExtra("EXTRA_TARGET_ACTIVITY", MyWifiApActivity.class.getName());
			serverIntent.putExtra("function_filter", this.getClass().getName()+"#connect");
			startActivityForResult(serverIntent, REQ_CONNECT_WIFIAP_SECURE);

			return true;

		}
		return false;
	}

	/**
	 * The context-menu result is handled on its own and returns early. Every other result goes
	 * through the RESULT_OK block and then through the request-code switch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 消息列表弹出的操作，结果1为复制
		if(requestCode == MyBLEChat.REQUEST_CODE_CONTEXT_MENU){
			if (resultCode == MyBLEChat.RESULT_CODE_COPY) {
				Mr_Message msg =mMsgListArrayAdapter.getItem(data.getIntExtra("position", -1));
				MyBLEChat.copyToClipboard(this.getContext(), msg.getMsg());
			}
			return ;
		}

		if (resultCode == Activity.RESULT_OK) {
			// The camera, picture and file requests carry a camera file, a picked picture Uri and a
			// picked file Uri.
			// They take effect only on RESULT_OK, and the switch below still runs afterwards.
			if (requestCode == MyBLEChat.REQUEST_CODE_CAMERA) {
				if (cameraFile != null && cameraFile.exists()) {
					sendPicture(cameraFile.getAbsolutePath());
				}
			} else if (requestCode == MyBLEChat.REQUEST_CODE_LOCAL) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						sendPicByUri(uri);
					}
				}
			} else if (requestCode == MyBLEChat.REQUEST_CODE_SELECT_FILE) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						sendFile(uri);
					}
				}
			}
		}

		switch (requestCode) {
		case REQ_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			LogHandler.getInstance().debug("REQ_CONNECT_DEVICE_SECURE1..."+resultCode);
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQ_CONNECT_DEVICE_INSECURE:
			// When DeviceListActivity returns with a device to connect
			LogHandler.getInstance().debug("REQ_CONNECT_DEVICE_SECURE2..."+resultCode);
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, false);
			}
			break;
		case REQ_ENABLE_BLUETOOTH:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				new AlertSheetDialog(getContext()).builder().setTitle("蓝牙设备不可用").setMsg("是否切换到无线热点模式")
						.setPositiveButton("无线热点模式", new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), MyWifiApActivity.class);
								startActivity(intent);
								getActivity().finish();
							}
						}).setNegativeButton("退出程序", new OnClickListener() {
							@Override
							public void onClick(View v) {
								getActivity().finish();
							}
						}).show();
			}
			break;
		case REQ_BROWSER_FILE:
			// convertFilePath turns the picked Uri into a path, which is shown in the input and
			// then sent from the field's text. asynSendFile clears the field once the send
			// returns.
			if (resultCode != Activity.RESULT_OK || data == null) {
				break;
			}
			TextView textView = (TextView) getView().findViewById(R.id.edit_text_out);
			String fileName = MyBLEChat.convertFilePath(getContext(), data.getData());
			textView.setText(fileName);
			asynSendFile(textView.getText().toString(), WeChatBean.Type.FILE);

			break;
		case MyBLEChat.REQUEST_CODE_SCAN_QRCODE:
			//扫码返回来的处理
			if (resultCode == Activity.RESULT_OK) {
				// The scanner returns its text in EXTRA_DATA, which is parsed as the CSV that
				// buildQRCode encodes.
				String scanerCode = data.getExtras().getString("EXTRA_DATA");
				this.parseQRCode(scanerCode);
			}
		}
    }

	/**
	 * 生成二维码
	 */
	private void buildQRCode(BluetoothAdapter mMyBtAdapter, ImageView imageView){
		// Encodes TYPE=btchat, the adapter name and this device's address as CSV into a 600-pixel,
		// black-on-white QR image. parseQRCode on the scanning device reads the same three keys.
		HashMap<String, String> paramMap = new HashMap<>();
		paramMap.put("TYPE", "btchat");
		paramMap.put("NAME", mMyBtAdapter.getName());
		paramMap.put("ADDRESS", this.getBluetoothMacAddress());

		RxQRCode.builder(CsvUtil.mapToCsv(paramMap))
				.backColor(ContextCompat.getColor(getContext(), android.R.color.white)) //白色二维码空白部分
				.codeColor(ContextCompat.getColor(getContext(), android.R.color.black)) //默认黑色二维码部分
				.codeSide(600) //二维码图片的宽
				.into(imageView);
	}

	//获取本设备的MacAddress
	@Deprecated
	private String getBluetoothMacAddress() {
		// Tries three sources in order. First the bluetooth_address secure setting; then, below
		// Android M, BluetoothAdapter.getAddress; otherwise a reflective getAddress call on the
		// adapter's mService field. Reflection failures are ignored and leave "" as the result.
		String mac = Settings.Secure.getString(getActivity().getContentResolver(), "bluetooth_address");
		if(StringUtils.isNotEmpty(mac)){
			return mac;
		}
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		mac = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mac = bluetooth.getAddress();
		} else {
			try {
				Field mServiceField = bluetooth.getClass().getDeclaredField("mService");
				mServiceField.setAccessible(true);
				Object btManagerService = mServiceField.get(bluetooth);
				if (btManagerService != null) {
					mac = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
				}
			} catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}

		return mac;
	}

	/**
	 * 扫码结果为csv串，拆解成Map来解析
	 *
	 * @param scanJson
	 */
	private void parseQRCode(String scanJson) {
		// Only codes whose TYPE is btchat lead to a connection; ADDRESS and NAME are passed to a
		// secure connectDevice. Other types are ignored.
		Map<String, String> paramMap = CsvUtil.csvToMap(scanJson);
		String scanedType = paramMap.get("TYPE");
		if ("btchat".equals(scanedType)) {
			String deviceName = paramMap.get("NAME");
			System.out.println("连接的蓝牙:" + deviceName);
			connectDevice(paramMap.get("ADDRESS"), deviceName, true);
		}
	}

	/**
	 * 根据Uri获取图片路径并发送
	 * 
	 * @param selectedImage
	 */
	private void sendPicByUri(Uri selectedImage) {

		// With a cursor, the path is read from the first row's MediaStore DATA column. No row, no
		// such column, a null value or the text "null" all show the cant_find_pictures toast.
		// Without a cursor, the Uri's path is used as a file path and must exist.
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);
		String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			boolean found = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

			cursor.close();

			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast.makeText(getContext(), cantFindPictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			asynSendFile(picturePath, WeChatBean.Type.IMAGE);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(getContext(), cantFindPictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;

			}
			asynSendFile(file.getAbsolutePath(), WeChatBean.Type.IMAGE);
		}

	}

	/**
     * 打开发送文件
     *
     * @param uri
     */
    private void sendFile(Uri uri) {
        // content Uris are resolved through the DATA column, and file Uris through their path. Any
        // other scheme, a failed query or a missing file returns without a message.
        String filePath = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        if(filePath == null || !new File(filePath).exists()){
        	return ;
        }

        asynSendFile(filePath, WeChatBean.Type.FILE);
    }

    /**
     * Rebuilds a Message from the broadcast's what, arg1, arg2 and obj extras, each int defaulting
     * to -1. This lets a sender drive mHandler without holding a Handler. obj keeps whatever type
     * was put into the extras, which the handler cases then test or cast.
     */
    public class BtChatMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MyBtChatFragment.class.getName().equals(intent.getAction())) {
				Message msg = new Message();
				msg.what = intent.getIntExtra("what", -1);
				msg.arg1 = intent.getIntExtra("arg1", -1);
				msg.arg2 = intent.getIntExtra("arg2", -1);
				msg.obj = intent.getExtras().get("obj");
				handleMessage(msg);
			}
		}
	}

	/**
	 * 异步发送文件
	 */
	private void asynShareFile(){
		// Runs doShare on an io thread. Any send failure, which doShare wraps in an IOException,
		// is printed here.
		Observable.fromCallable(()->{
			try {
				this.doShare();
			} catch (IOException e) {
				e.printStackTrace();
			}
            return "";
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                           @Override
                           public void onNext(String pVoid) {

                           }
                       }
                );
	}

    /**
     * 异步发送文件
     * @param absolutePath
     */
    public void asynSendFile(String absolutePath, WeChatBean.Type pType){
    	// Null or empty paths are dropped before any thread work. The send runs on io, and once it
    	// returns, the main thread clears mMsgInputText through the emptied mOutStringBuffer, so
    	// setupChat must already have created that buffer.
    	if(absolutePath ==null || absolutePath.length()==0 ){
    		return ;
    	}

        Observable.fromCallable(()->{
            sendFile(absolutePath, pType);
            return "";
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>() {
                           @Override
                           public void onNext(String pVoid) {
								mOutStringBuffer.setLength(0);
								mMsgInputText.setText(mOutStringBuffer);
                           }
                       }
                );
    }

	/**
	 * 文件夹选择完成
	 * @param absolutePath
	 */
	public void onSelectDirectory(String absolutePath){
		// The adapter is notified first, then the folder dialog closes. Only a dialog opened by
		// selectFolderFromLocal with oper type 3 sends the chosen folder, on an io thread.
		if(mMsgListArrayAdapter !=null){
			mMsgListArrayAdapter.onSelectDirectory(absolutePath);
		}
		if(mDirDialog !=null) {
			mDirDialog.dismiss();
			if(mDirDialog.getOperType() ==3){
				Observable.fromCallable(()->{
					sendFolder(new File(absolutePath));
					return "";
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new ObserverAdapter<String>() {
									   @Override
									   public void onNext(String pVoid) {

									   }
								   }
						);
			}
		}
	}

	/**
	 * 文件选择完成
	 * @param files
	 */
	public void onSelectFiles(File[] files){
		// Files are sent one after another on a single io thread. sendFile(File) rechecks the
		// connection for each one and skips missing files.
		if(mMsgListArrayAdapter !=null){
			mMsgListArrayAdapter.onSelectFiles(files);
		}
		if(mFileDialog !=null) {
			mFileDialog.dismiss();

			if(mFileDialog.getOperType() ==4){
				Observable.fromCallable(()->{
					for(File file:files){
						sendFile(file);
					}
					return "";
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new ObserverAdapter<String>() {
									   @Override
									   public void onNext(String pVoid) {

									   }
								   }
						);
			}
		}
	}

	/**
	 * Notifies the adapter and closes the file dialog; the folder dialog is not dismissed here.
	 */
	public void onCancelChooser(){
		if(mMsgListArrayAdapter !=null){
			mMsgListArrayAdapter.onCancelChooser();
		}
		if(mMsgListArrayAdapter !=null){
			mMsgListArrayAdapter.onCancelChooser();
		}
		if(mFileDialog !=null) {
			mFileDialog.dismiss();
		}
	}

	/**
	 * Sends what MyBLEChatHelper.shareToBluetooth handed this screen, once the device is connected:
	 * a link as text, else the file or folder at file_location.
	 */
	private void doShare() throws IOException {
		// isSharedFromBT is cleared before sending, so a failed share is not tried again on the
		// next connection. Every failure is rethrown as an IOException for asynShareFile to print.
		Intent shared = getActivity().getIntent();
		String location = shared.getStringExtra("file_location");
		isSharedFromBT = false;
		try {
			if (isSharedUrlFromBT || StringUtils.isBlank(location)) {
				mChatService.write(shared.getStringExtra("url"));
			} else if (new File(location).isDirectory()) {
				mChatService.writeFolder(new File(location));
			} else {
				mChatService.sendFile(new File(location), WeChatBean.Type.FILE);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
