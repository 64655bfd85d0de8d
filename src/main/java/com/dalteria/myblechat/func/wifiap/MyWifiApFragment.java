/*
 * Runs a chat screen that talks over a Wi-Fi hotspot or a Wi-Fi client link. It shows stored and
 * live messages, and it sends text, files, folders and images through MyWifiService. Connections
 * start in one of two ways: opening a hotspot through WifiUtils, or joining one named by an
 * activity result, a scanned QR code or intent extras. For joining, background io threads poll
 * until addresses are valid and then call mChatService.connect. mHandler is the single place where
 * the service and WifiUtils report progress, connection state, sent and received text, and hotspot
 * events. mChatService is created in setupChat on the first onStart, and most send paths assume it
 * already exists.
 */
package com.dalteria.myblechat.func.wifiap;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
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
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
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
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.core.ExpressionAdapter;
import com.dalteria.myblechat.core.ExpressionPagerAdapter;
import com.dalteria.myblechat.db.Database;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;
import com.dalteria.myblechat.func.wifiap.udp.IPMSGProtocol;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.JavaUtils;
import com.dalteria.myblechat.utils.StringUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.ext.ObserverAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so that the send button and the attachment panel entries
 * registered in onViewCreated and addListeners are all routed to onClick(View).
 */
public class MyWifiApFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "MyWifiApFragment";

	/**
	 * Both request codes are compared in the same onActivityResult chain as the MyBLEChat request
	 * codes, so they must stay distinct from those values.
	 */
	private static final int REQ_BROWSER_FILE = 114;
	private static final int REQ_CONNECT_WIFIAP_SECURE = 115;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	private String localIPaddress, serverIPaddres;
	/**
	 * Set by openWifiAp just before the hotspot is started; wifiApName is a fixed prefix followed
	 * by the device model.
	 */
	private String localHostName, wifiApName;
	private MessageAdapter mMsgListArrayAdapter;
	private ListView mMsgListView;
	private EditText mMsgInputText;
	private Button mSendMsgButton;
	private Button mSendFileButton;
	// Member object for the services
	private MyWifiService mChatService = null;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	/**
	 * One dialog is shared by the receive-progress and send-progress cases of mHandler, which
	 * retitle it on every update; it is created at the end of onCreate.
	 */
	private ProgressDialog sendProgressDialog;
	/**
	 * Kept so that onSelectFiles, onSelectDirectory and onCancelChooser can dismiss the choosers
	 * and check their oper types (4 for files, 3 for folders).
	 */
	private FileChooserFragment mFileDialog;
	private DirectoryChooserFragment mDirDialog;
	private File cameraFile;
	private MessageReveiver messageReveiver;
	/**
	 * Each key is the same "SSID\npassword" string that connectDevice splits, and each value is a
	 * file path. Entries are added by onCreate and onNewIntent, then drained on an io thread in
	 * onResume and cleared after all of them are processed.
	 */
	private Map<String/* macAddr */, String/* filePath */> sharedFileMacMaps = new HashMap<>();
	/**
	 * A one-shot connection target: onResume connects to it once and then sets it to null so later
	 * resumes do not reconnect.
	 */
	private String initDeviceMacAddr;
	/**
	 * A single indefinite snackbar that showToast reuses. It is set to null only when a blank
	 * message dismisses it while it is shown.
	 */
	protected Snackbar snackbar;
	/**
	 * Holds the QR-code dialog. It is dismissed when a peer's name arrives, after the 60 s timer
	 * in the hotspot-started case, or before showQrCode builds a new one.
	 */
	protected SuperDialog superDialog;
	/**
	 * When true, a switch to STATE_CONNECTED in mHandler starts asynShareFile.
	 */
	protected boolean isSharedFromBluetooth = false;
	protected boolean isSharedFileFromSys = false;
	protected boolean isSharedUrlFromBluetooth = false;

	private RelativeLayout edittext_layout;
	private PasteEditText mEditTextContent;
	private Button buttonSend;
	private Button btnMore;
	private ImageView iv_emoticons_normal;
	private ImageView iv_emoticons_checked;
	private View more;
	private LinearLayout btnContainer;
	private LinearLayout emojiIconContainer;
	private ViewPager expressionViewpager;
	/**
	 * Filled by getExpressionRes(62) with 63 names; getGridChildView cuts this list into three
	 * pages.
	 */
	private List<String> reslist;
	/**
	 * Fetched lazily by hideKeyboard the first time it is needed.
	 */
	private InputMethodManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		setHasOptionsMenu(true);

		// Hotspot mode shows the AP SSID with the broadcast address, and client mode shows the
		// SSID with the local IP. With neither, an empty title is passed, which setStatus replaces
		// with the default title on the AppCompat path.
		if (WifiUtils.isWifiApEnabled(getContext())) {
			setStatus(WifiUtils.getApSSID(), WifiUtils.getBroadcastAddress());
		} else if (WifiUtils.isWifiConnect()) {
			setStatus(WifiUtils.getSSID(), WifiUtils.getLocalIPAddress());
		} else {
			setStatus("", "未连接");
		}

		// Reads the hosting activity's intent, not fragment arguments. If EXTRA_SHARED_FROM_SYSTEM
		// is exactly "true", the address and the EXTRA_TEXT path are queued in sharedFileMacMaps.
		// Otherwise the address becomes initDeviceMacAddr. onResume consumes both.
		Intent intent = getActivity().getIntent();
		isSharedFileFromSys = "true".equals(intent.getStringExtra("EXTRA_SHARED_FROM_SYSTEM"));
		if (isSharedFileFromSys) {// 接收到来自系统分享的文件
			String deviceMacAddr = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
			String filePath = intent.getStringExtra(Intent.EXTRA_TEXT);
			sharedFileMacMaps.put(deviceMacAddr, filePath);
		} else {
			initDeviceMacAddr = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		}

		// Registration failures are caught and printed, so creation continues without a receiver.
		// onDestroy unregisters the receiver only while an activity is attached.
		try {
			// 注册新消息广播
			messageReveiver = new MessageReveiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.NEW_MSG");
			getActivity().registerReceiver(messageReveiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Created here, so the null checks on this dialog in mHandler only matter for messages
		// that arrive before onCreate.
		sendProgressDialog = new ProgressDialog(getActivity());
	}

	/**
	 * A class extending the BroadcastReceiver
	 *
	 */
	public class MessageReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a type extra defaults to 0x0401, which the switch below maps to
			// text. A code outside 0x401–0x407 leaves the type unset, but the message is still
			// added. For files, the length is taken from the file DirectoryHelper.getRecvFile
			// returns at the moment the broadcast arrives.
			int newMsgType = intent.getIntExtra("new_msg_type", 0x0401);
			String content = intent.getExtras().getString("new_msg_content");
			Mr_Message msg = new Mr_Message();
			msg.setDirect(WeChatBean.Direct.RECEIVE);
			msg.setMsg(content);
			msg.setStatus(WeChatBean.Status.SUCCESS);

			switch (newMsgType) {
			case 0x401:// 文本消息
				msg.setType(WeChatBean.Type.TXT);
				break;
			case 0x402:// 图片
				msg.setType(WeChatBean.Type.IMAGE);
				break;
			case 0x403:// 语音
				msg.setType(WeChatBean.Type.VOICE);
				break;
			case 0x404:// 文件
				msg.setType(WeChatBean.Type.FILE);
				msg.setMsgLen(DirectoryHelper.getRecvFile(context).length());
				break;
			case 0x405:// 视频
				msg.setType(WeChatBean.Type.VIDEO);
				break;
			case 0x406:// 音乐
				msg.setType(WeChatBean.Type.MUSIC);
				break;
			case 0x407:// APK文件
				msg.setType(WeChatBean.Type.APK);
				break;
			}

			// refreshMessage uses mMsgListArrayAdapter, which setupChat creates on the first
			// onStart, so this depends on onStart having run.
			refreshMessage(msg);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// setupChat assigns mChatService as its last step, so this guard makes the setup run only
		// once even though onStart repeats.
		if (mChatService == null) {
			setupChat();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_bluetooth_chat, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mMsgListView = view.findViewById(R.id.list_msg);
		mMsgInputText = view.findViewById(R.id.edit_text_out);
		mSendMsgButton = view.findViewById(R.id.button_send);
		mSendFileButton = view.findViewById(R.id.button_sendfile);
		edittext_layout = view.findViewById(R.id.edittext_layout);
		mEditTextContent = view.findViewById(R.id.et_sendmessage);
		buttonSend = view.findViewById(R.id.btn_send);
		buttonSend.setOnClickListener(this);
		iv_emoticons_normal = view.findViewById(R.id.iv_emoticons_normal);
		iv_emoticons_checked = view.findViewById(R.id.iv_emoticons_checked);
		btnMore = view.findViewById(R.id.btn_more);
		more = view.findViewById(R.id.more);
		emojiIconContainer = view.findViewById(R.id.ll_face_container);
		btnContainer = view.findViewById(R.id.ll_btn_container);
		expressionViewpager = view.findViewById(R.id.vPager);
		// 表情list
		reslist = getExpressionRes(62);
		// 初始化表情viewpager
		List<View> views = new ArrayList<View>();
		// reslist holds 63 names, so the pages get slices 0–21, 21–42 and 42–63, which is 21
		// expressions each. getGridChildView appends a delete entry to each page, giving 22 cells
		// per page.
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);
		View gv3 = getGridChildView(3);
		views.add(gv1);
		views.add(gv2);
		views.add(gv3);
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

		// All seven panel entries get this fragment as listener, including the four disabled
		// below. Disabled views receive no clicks, and onClick only handles file, folder and
		// photo.
		addListeners(view);

		// 不支持的功能禁用
		view.findViewById(R.id.view_video).setEnabled(false);
		view.findViewById(R.id.view_location).setEnabled(false);
		view.findViewById(R.id.view_audio).setEnabled(false);
		view.findViewById(R.id.view_camera).setEnabled(false);
	}

	/**
	 * Protected so a subclass can wire the panel differently. The ids must exist in the layout
	 * inflated by onCreateView.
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
	 * mFormat
	 * 
	 * @param pattern
	 *            格式化
	 * @param arguments
	 *            arguments
	 * @return mFormat
	 */
	public String mFormat(String pattern, Object... arguments) {
		// MessageFormat substitutes indexed placeholders; for example, mFormat("{0} {1}", "_id",
		// "DESC") gives "_id DESC". Single quotes in the pattern are treated as escapes, and
		// numeric arguments get locale formatting.
		return MessageFormat.format(pattern, arguments);
	}

	/**
	 * 刷新消息列表框
	 * 
	 * @param conditionSql
	 *            conditionSql
	 */
	private void refreshAdapter(String conditionSql) {

		// The base filter is "(state = ? or state = ?) and channel = ?" with "0", "3" and the
		// WIFIAP channel value. When a hotspot or Wi-Fi link is up, "and sender like ?" is added.
		// Its argument is the SSID wrapped in %, with quotes removed: an SSID reported as "Home"
		// with quotes becomes %Home%. Rows are ordered by _id descending.
		String orderBy = mFormat("{0} {1}", "_id", "DESC");
		StringBuffer querySql = new StringBuffer(mFormat("({0} = ? or {0} = ?) and {1} = ?", "state", "channel"));
		String[] querySqlArgs = new String[] { "0", "3", String.valueOf(WeChatBean.Channel.WIFIAP.state) };

		// The SSID source matches the mode: the AP SSID when the hotspot is on, otherwise the
		// connected network's SSID.
		if (WifiUtils.isWifiApEnabled(getContext()) || WifiUtils.isWifiConnect()) {
			querySql.append(mFormat(" and {0} like ?", "sender"));
			if (WifiUtils.isWifiApEnabled(getContext())) {
				querySqlArgs = JavaUtils.append(querySqlArgs, mFormat("%{0}%", WifiUtils.getApSSID().replace("\"", "")));
			} else {
				querySqlArgs = JavaUtils.append(querySqlArgs, mFormat("%{0}%", WifiUtils.getSSID().replace("\"", "")));
			}
		}

		// The adapter is cleared and refilled from the database on every call, so rows added live
		// through mHandler are replaced by what is stored.
		mMsgListArrayAdapter.clear();
		Database db = new Database(getContext());
		List<Map<String, String>> msgList = db.dbQuery(Mr_Message.TABLE_NAME, querySql, querySqlArgs, orderBy);
		for (Map<String, String> data : msgList) {
			Mr_Message msg = new Mr_Message(data);
			mMsgListArrayAdapter.add(msg);
		}
		mMsgListView.setAdapter(mMsgListArrayAdapter);
		mMsgListView.setDivider(null);
		mMsgListView.smoothScrollToPosition(msgList.size());
	}

	/**
	 * Set up the UI and background operations for chat.
	 */
	private void setupChat() {
		// Initialize the array adapter for the conversation thread
		mMsgListArrayAdapter = new MessageAdapter(getActivity(), "", 0);
		refreshAdapter("");

		// Initialize the compose field with a listener for the return key
		mMsgInputText.setOnEditorActionListener(mWriteListener);

		// Initialize the send button with a listener that for click events
		mSendMsgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send a message using content of the edit text widget
				View view = getView();
				if (null != view) {
					TextView textView = view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();
					sendMessage(message);
					// Reset out string buffer to zero and clear the edit text
					// field
					mOutStringBuffer.setLength(0);
					mMsgInputText.setText(mOutStringBuffer);
				}
			}
		});

		// Initialize the send image button with a listener that for long click
		// events
		mMsgInputText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 开启浏览文件程序，发送文件
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");

				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQ_BROWSER_FILE);
				return true;
			}
		});

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				more(more);
			}
		});

		// Returning true consumes the long press, so it triggers nothing else on btnMore.
		btnMore.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// Initialize the send File button with a listener that for click events
		mSendFileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Send a file using content of the edit text widget
				View view = getView();
				if (null != view) {
					TextView textView = view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();

					// 3: 已连接
					if (mChatService.getState() != MyWifiService.STATE_CONNECTED) {
						Toast.makeText(getActivity(), "蓝牙设备未连接", Toast.LENGTH_SHORT).show();
						return;
					}

					asynSendFile(message, WeChatBean.Type.FILE);
				}
			}
		});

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

		// A tap on the input closes the "more" panel and the emoji container and resets the emoji
		// icons to their unchecked state.
		mEditTextContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
				more.setVisibility(View.GONE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
				emojiIconContainer.setVisibility(View.GONE);
				btnContainer.setVisibility(View.GONE);

			}
		});

		// Non-empty text swaps the "more" button for the send button, and empty text swaps them
		// back.
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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

		// Initialize the MyWifiService to perform wifi connections
		mChatService = new MyWifiService(getActivity(), mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * The loop is inclusive, so getSum 62 yields 63 names. The prefix always ends in 0: x = 5
	 * gives "f_static_05" and x = 12 gives "f_static_012".
	 */
	public List<String> getExpressionRes(int getSum) {
		List<String> reslist = new ArrayList<String>();
		for (int x = 0; x <= getSum; x++) {

			String filename = "f_static_0" + x;

			reslist.add(filename);

		}
		return reslist;
	}

	/**
	 * 根据表情数量以及组件数量进行分页，每页末尾显示删除button
	 * 
	 * @param i
	 *            第几页
	 * @return 表情页视图
	 */
	private View getGridChildView(int i) {
		// Pages 2 and 3 need reslist to hold at least 42 names. Any page number other than 1–3
		// yields only the delete entry. The subList contents are copied with addAll, so appending
		// "delete_expression" does not modify reslist.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		return view;
	}

	private void hideKeyboard() {
		// The manager is looked up once and cached. Hiding needs the focused view's window token,
		// so nothing is hidden when no view has focus.
		if (manager == null)
			manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 显示或隐藏图标按钮页
	 *
	 * @param v
	 *            v
	 */
	public void more(View v) {
		// Three states: a hidden panel is shown with the button grid and the keyboard closed; a
		// visible panel showing emojis switches to the button grid; a visible panel already
		// showing buttons is hidden.
		if (v.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			v.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.VISIBLE);
			emojiIconContainer.setVisibility(View.GONE);
		} else {
			if (emojiIconContainer.getVisibility() == View.VISIBLE) {
				emojiIconContainer.setVisibility(View.GONE);
				btnContainer.setVisibility(View.VISIBLE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 点击文字输入框
	 *
	 * @param v
	 *            v
	 */
	public void editClick(View v) {
		// Selects the last row of the list, then collapses the "more" panel if it is open and
		// resets the emoji icons.
		mMsgListView.setSelection(mMsgListView.getCount() - 1);
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			iv_emoticons_normal.setVisibility(View.VISIBLE);
			iv_emoticons_checked.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View br) {
		// The keyboard is hidden for every click routed here. The send button reads
		// mEditTextContent, not mMsgInputText, and clears it through the shared buffer.
		hideKeyboard();
		switch (br.getId()) {
		case R.id.btn_send:
			sendMessage(mEditTextContent.getText().toString());
			mOutStringBuffer.setLength(0);
			mEditTextContent.setText(mOutStringBuffer);
			break;
		case R.id.view_file:// 本地文件
			selectFileFromLocal();
			break;
		case R.id.view_folder:// 本地目录
			selectFolderFromLocal();
			break;
		case R.id.view_photo:// 图片
			selectPicFromLocal();
			break;
		}

	}

	/**
	 * 选择图片
	 */
	public void selectPicFromLocal() {
		// The request code MyBLEChat.REQUEST_CODE_SEND_IMAGE is not one of the codes this
		// fragment's onActivityResult matches.
		ImageSelectorUtils.openPhoto(getActivity(), MyBLEChat.REQUEST_CODE_SEND_IMAGE, false, 99);
	}

	/**
	 * 点击选择文件按钮
	 */
	private void selectFileFromLocal() {

		// Starts at the external storage root. getCanonicalPath can throw, and then the setters
		// after it are skipped and the chooser opens with the config as it stands. Oper type 4
		// tells onSelectFiles to send the chosen files.
		String rootPath = Environment.getExternalStorageDirectory().toString();
		File rootFile = new File(rootPath);

		FileChooserConfigCsv fileConfig = new FileChooserConfigCsv();
		try {
			fileConfig.initialDirectory(rootFile.getCanonicalPath());
			fileConfig.allowReadOnlyDirectory(false);
			fileConfig.allowDisplaySystemFile(false);
			fileConfig.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFileDialog = FileChooserFragment.newInstance(fileConfig);
		mFileDialog.setOperType(4);

		// Shown through the activity's platform fragment manager, not the support manager this
		// fragment belongs to.
		mFileDialog.show(getActivity().getFragmentManager(), null);
	}

	/**
	 * Starts in the AppData folder under external storage. Oper type 3 tells onSelectDirectory to
	 * send the chosen folder.
	 */
	private void selectFolderFromLocal() {
		String rootPath = Environment.getExternalStorageDirectory().toString();
		File rootFile = new File(rootPath + "/AppData/");

		FileChooserConfigCsv dirConfig = new FileChooserConfigCsv();
		try {
			dirConfig.initialDirectory(rootFile.getCanonicalPath());
			dirConfig.allowReadOnlyDirectory(false);
			dirConfig.allowDisplaySystemFile(false);
			dirConfig.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mDirDialog = DirectoryChooserFragment.newInstance(dirConfig);
		mDirDialog.setOperType(3);

		mDirDialog.show(getActivity().getFragmentManager(), null);
	}

	/**
	 * Reads the same extras as onCreate. Unlike onCreate, a file is queued only when both the
	 * address and EXTRA_TEXT are non-blank, whatever the shared flag says. initDeviceMacAddr
	 * changes only when the flag is not "true".
	 */
	protected void onNewIntent(Intent intent) {
		String deviceMacAddr = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		isSharedFileFromSys = "true".equals(intent.getStringExtra("EXTRA_SHARED_FROM_SYSTEM"));

		if (isSharedFileFromSys == false) {
			initDeviceMacAddr = intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		}

		if (StringUtils.isBlank(deviceMacAddr) || StringUtils.isBlank(intent.getStringExtra(Intent.EXTRA_TEXT))) {

		} else {
			sharedFileMacMaps.put(deviceMacAddr, intent.getStringExtra(Intent.EXTRA_TEXT));
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The branches are tried in priority order: queued shared files, then the one-shot initial
		// address, then a reconnect by name while the hotspot is on. Queued files are handled on
		// an io thread, one entry at a time. Each entry waits up to 60 polls of 1 s, covering
		// connectDevice's 1500 ms delay, before sharedFileFromSys polls again.
		if (mChatService != null && sharedFileMacMaps != null && sharedFileMacMaps.size() > 0) {// 接收到来自分享列表中的文件

			Observable.fromCallable(() -> {
				for (Map.Entry<String, String> entry : sharedFileMacMaps.entrySet()) {
					// 3: 已连接
					if (mChatService.getState() != MyWifiService.STATE_CONNECTED) {
						connectDevice(entry.getKey(), true);
					} else if (!WifiUtils.getSSID().replace("\"", "").equals(entry.getKey().split("\n")[0])) {
						connectDevice(entry.getKey(), true);
					}

					for (int i = 0; i < 60; i++) {
						if (mChatService.getState() == MyWifiService.STATE_CONNECTED) {
							sharedFileFromSys(entry.getValue());
							break;
						}
						sleep(1000);
					}
				}

				sharedFileMacMaps.clear();

				return "";
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
				@Override
				public void onNext(String s) {
				}
			});
		} else if (!StringUtils.isBlank(initDeviceMacAddr)) {
			connectDevice(initDeviceMacAddr, true);
			initDeviceMacAddr = null;
		} else if (WifiUtils.isWifiApEnabled(getContext()) && !StringUtils.isBlank(mConnectedDeviceName)) {
			mChatService.reconnect(mConnectedDeviceName);
		}

		// The extra is removed before the scanner starts, so later resumes of the same intent do
		// not open it again; the scan result returns as REQUEST_CODE_SCAN_QRCODE.
		String intentActivity = getActivity().getIntent().getStringExtra("EXTRA_TARGET_ACTIVITY");
		if (ScanerCodeActivity.class.getName().equals(intentActivity)) {
			getActivity().getIntent().removeExtra("EXTRA_TARGET_ACTIVITY");

			Intent serverIntent = new Intent(getActivity(), ScanerCodeActivity.class);
			serverIntent.putExtra("EXTRA_SOURCE_ACTIVITY", getActivity().getClass().getName());
			startActivityForResult(serverIntent, MyBLEChat.REQUEST_CODE_SCAN_QRCODE);
		}
	}

	/**
	 * Encodes two levels of CSV. The inner map holds the SSID, the key and each WifiConfiguration
	 * BitSet as unwrapped Base64 bytes. The outer map holds the TYPE marker, SSID, PRESHAREDKEY,
	 * network id, the inner CSV and the SDK level. parseQRCode reads only TYPE, SSID and
	 * PRESHAREDKEY.
	 */
	private void buildQRCode(WifiConfiguration wifiConfig, ImageView imageView) {
		Map<String, String> qrMap = new HashMap<>();
		qrMap.put("TYPE", "wifiap");
		qrMap.put("SSID", wifiConfig.SSID);
		qrMap.put("PRESHAREDKEY", wifiConfig.preSharedKey);
		qrMap.put("NETWORKID", String.valueOf(wifiConfig.networkId));

		Map<String, String> wifiMap = new HashMap<>();
		wifiMap.put("SSID", String.valueOf(wifiConfig.SSID));
		wifiMap.put("preSharedKey", String.valueOf(wifiConfig.preSharedKey));
		wifiMap.put("allowedKeyManagement", Base64.encodeToString(wifiConfig.allowedKeyManagement.toByteArray(), Base64.NO_WRAP));
		wifiMap.put("allowedProtocols", Base64.encodeToString(wifiConfig.allowedProtocols.toByteArray(), Base64.NO_WRAP));
		wifiMap.put("allowedAuthAlgorithms", Base64.encodeToString(wifiConfig.allowedAuthAlgorithms.toByteArray(), Base64.NO_WRAP));
		wifiMap.put("allowedPairwiseCiphers", Base64.encodeToString(wifiConfig.allowedPairwiseCiphers.toByteArray(), Base64.NO_WRAP));
		wifiMap.put("allowedGroupCiphers", Base64.encodeToString(wifiConfig.allowedGroupCiphers.toByteArray(), Base64.NO_WRAP));

		qrMap.put("WifiConfiguration", CsvUtil.mapToCsv(wifiMap));
		qrMap.put("Build.VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

		// Draws a 600-pixel code, black on white, straight into the dialog's ImageView.
		RxQRCode.builder(CsvUtil.mapToCsv(qrMap)).backColor(ContextCompat.getColor(getContext(), android.R.color.white))
				.codeColor(ContextCompat.getColor(getContext(), android.R.color.black)).codeSide(600).into(imageView);
	}

	/**
	 * Content whose TYPE is not "wifiap" is ignored without feedback. Wi-Fi is switched on first
	 * when needed; connectDevice then schedules the actual join 1500 ms later.
	 */
	private void parseQRCode(final String qrContent) {
		Map<String, String> qrMap = CsvUtil.csvToMap(qrContent);

		String qrType = qrMap.get("TYPE");
		if ("wifiap".equals(qrType)) {
			if (!WifiUtils.isWifiEnabled()) {
				showToast("正在启用无线网络...");
				WifiUtils.OpenWifi();
			}

			connectDevice(qrMap.get("SSID"), qrMap.get("PRESHAREDKEY"), true);
		}
	}

	/**
	 * A path that does not exist is dropped at once. Otherwise the io thread polls up to 60 × 1 s
	 * and posts sendFile to the UI thread. This uses getActivity() from the background thread, so
	 * it needs the fragment to still be attached.
	 */
	private void sharedFileFromSys(final String path) {
		Observable.fromCallable(() -> {
			File file = new File(path);
			if (!file.exists()) {
				return "";
			}

			for (int i = 0; i < 60; i++) {
				if (mChatService.getState() == MyWifiService.STATE_CONNECTED) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							sendFile(new File(path));
						}
					});
					break;
				}
				sleep(1000);
			}
			return "";
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
			@Override
			public void onNext(String s) {
			}
		});
	}

	/**
	 * An interrupt is printed and swallowed, so a polling loop that calls this simply goes on to
	 * its next iteration.
	 */
	protected void sleep(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the service and unregistering the receiver both happen here. The receiver is
		// unregistered only while an activity is still attached.
		super.onDestroy();
		// Stop the chat services
		if (mChatService != null)
			mChatService.stop();
		if (messageReveiver != null) {
			// 注销消息广播
			if (getActivity() != null) {
				getActivity().unregisterReceiver(messageReveiver);
			}
		}
	}

	/**
	 * Updates the status on the action bar.
	 *
	 * @param resId
	 *            a string resource ID
	 */
	protected void setStatus(int resId) {
		// Uses the support action bar for AppCompat hosts and the platform bar otherwise; with no
		// bar it does nothing.
		final FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			final androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(resId);
		} else {
			final ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(resId);
		}
	}

	/**
	 * Updates the status on the action bar.
	 *
	 * @param title
	 *            title
	 * @param subTitle
	 *            status
	 */
	protected void setStatus(CharSequence title, CharSequence subTitle) {
		// Only the AppCompat path sets a title, with the fixed app title used for a null or empty
		// one. The platform-bar path sets only the subtitle.
		final FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (null == actionBar) {
				return;
			}
			if (title == null || title.length() == 0) {
				actionBar.setTitle("左右手[WIFI]");
			} else {
				actionBar.setTitle(title);
			}
			actionBar.setSubtitle(subTitle);
		} else {
			final ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(subTitle);
		}
	}

	/**
	 * Calls the handler's handleMessage directly instead of queueing the message, so it runs on
	 * the caller's thread.
	 */
	public void handleMessage(Message inputMessage) {
		if (mHandler != null) {
			mHandler.handleMessage(inputMessage);
		}
	}

	// The Handler that gets information back from the MyWifiService
	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The activity can be null after detach; only the device-name, toast and snackbar
			// cases check it.
			final FragmentActivity activity = getActivity();

			switch (msg.what) {
			// The message line shows the progress text when there is one, otherwise the speed when
			// it is not "0". The percent is parsed with Integer.valueOf, and a non-number is
			// caught below. At 100 the dialog closes and resets to 0 for the next transfer.
			case MyWifiService.FILE_RECV_PERCENT:// 文件接收进度
				Mr_Message serverMessage = (Mr_Message) msg.obj;

				if (sendProgressDialog == null) {
					return;
				}

				try {
					sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					sendProgressDialog.setTitle("正在接收文件");
					sendProgressDialog.setIcon(R.drawable.ic_launcher);
					if (!StringUtils.isBlank(serverMessage.getProgress())) {
						sendProgressDialog.setMessage(serverMessage.getProgress());
					} else if (!("0".equals(serverMessage.getTransSpeed()))) {// running状态下，就显示传输速度
						sendProgressDialog.setMessage("文件接收速度:" + serverMessage.getTransSpeed() + "k/s");
					}
					sendProgressDialog.setMax(100);
					sendProgressDialog.setProgress(Integer.valueOf(serverMessage.getUpPercent()));
					sendProgressDialog.setIndeterminate(false);// 是否不明确的
					sendProgressDialog.setCancelable(true);
					sendProgressDialog.show();

					if (Integer.valueOf(serverMessage.getUpPercent()) == 100) {
						sendProgressDialog.dismiss();
						sendProgressDialog.setProgress(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// Mirrors the receive case with send titles; the same dialog instance is shared
			// between the two.
			case MyWifiService.FILE_SEND_PERCENT:// 文件发送进度
				Mr_Message clientMessage = (Mr_Message) msg.obj;
				if (sendProgressDialog == null) {
					return;
				}

				try {
					sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					sendProgressDialog.setTitle("正在发送文件");
					sendProgressDialog.setIcon(R.drawable.ic_launcher);
					if (!StringUtils.isBlank(clientMessage.getProgress())) {
						sendProgressDialog.setMessage(clientMessage.getProgress());
					} else if (!("0".equals(clientMessage.getTransSpeed()))) {// running状态下，就显示传输速度
						sendProgressDialog.setMessage("文件发送速度:" + clientMessage.getTransSpeed() + "k/s");
					}
					sendProgressDialog.setMax(100);
					sendProgressDialog.setProgress(Integer.valueOf(clientMessage.getUpPercent()));
					sendProgressDialog.setIndeterminate(false);// 是否不明确的
					sendProgressDialog.setCancelable(true);
					sendProgressDialog.show();

					if (Integer.valueOf(clientMessage.getUpPercent()) == 100) {
						sendProgressDialog.dismiss();
						sendProgressDialog.setProgress(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MyBLEChat.MESSAGE_STATE_CHANGE:// 连接状态变化

				// On a switch to CONNECTED, the state is written back into the service and the
				// title is refreshed. For NONE or LISTEN, hotspot mode keeps showing the AP. A
				// client with no Wi-Fi link, or with arg2 equal to -1, becomes disconnected; any
				// other arg2 keeps the link counted as connected.
				switch (msg.arg1) {
				case MyWifiService.STATE_CONNECTED:// 已连接
					mChatService.setState(MyWifiService.STATE_CONNECTED);
					if (WifiUtils.isWifiApEnabled(getContext())) {
						setStatus(WifiUtils.getApSSID(), WifiUtils.getBroadcastAddress());
					} else {
						setStatus(WifiUtils.getSSID(), WifiUtils.getLocalIPAddress());
					}

					if (isSharedFromBluetooth) {
						try {
							asynShareFile();
						} catch (Exception e) {
							CrashHandler.getInstance().handleException(e);
						}
					}

					break;
				case MyWifiService.STATE_CONNECTING:// 正在连接
					setStatus("", "正在连接无线热点...");
					break;
				case MyWifiService.STATE_NONE:
				case MyWifiService.STATE_LISTEN:
					if (WifiUtils.isWifiApEnabled(getContext())) {
						setStatus(WifiUtils.getApSSID(), WifiUtils.getBroadcastAddress());
					} else {
						if (!WifiUtils.isWifiConnect()) {
							mChatService.setState(MyWifiService.STATE_NONE);

							setStatus("", "连接已断开");
						} else {
							if (msg.arg2 == -1) {
								mChatService.setState(MyWifiService.STATE_NONE);
								setStatus("", "连接已断开");
							} else {
								mChatService.setState(MyWifiService.STATE_CONNECTED);
								setStatus(WifiUtils.getSSID(), WifiUtils.getLocalIPAddress());
							}
						}
					}
					break;
				}
				break;
			// The bytes are decoded as GBK. arg1 must be a valid WeChatBean.Type ordinal and arg2
			// carries the length; only the encoding exception is caught here. This case, not
			// sendMessage, is what puts sent text into the list.
			case MyBLEChat.MESSAGE_WRITE:// 消息已发送
				try {
					byte[] writeBuf = (byte[]) msg.obj;
					Mr_Message otherMsg = new Mr_Message();
					otherMsg.setDirect(WeChatBean.Direct.SEND);
					otherMsg.setMsg(new String(writeBuf, "GBK"));
					otherMsg.setMsgLen(msg.arg2);
					otherMsg.setType(WeChatBean.Type.values()[msg.arg1]);
					otherMsg.setStatus(WeChatBean.Status.SUCCESS);

					if (mMsgListArrayAdapter != null) {
						mMsgListArrayAdapter.add(otherMsg);
						mMsgListArrayAdapter.refresh();
					}

					afterMessageWrite(otherMsg);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			// Same decoding and ordinal rules as the write case, but marked as received.
			// afterMessageRead then gives subclasses a hook.
			case MyBLEChat.MESSAGE_READ:// 收到消息
				try {
					byte[] readBuf = (byte[]) msg.obj;

					Mr_Message newMessage = new Mr_Message();
					newMessage.setDirect(WeChatBean.Direct.RECEIVE);
					newMessage.setMsg(new String(readBuf, "GBK"));
					newMessage.setMsgLen(msg.arg2);
					newMessage.setType(WeChatBean.Type.values()[msg.arg1]);
					newMessage.setStatus(WeChatBean.Status.SUCCESS);

					if (mMsgListArrayAdapter != null) {
						mMsgListArrayAdapter.add(newMessage);
						mMsgListArrayAdapter.refresh();
					}

					afterMessageRead(newMessage);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			// The stored name is what onResume passes to reconnect while the hotspot is on. An
			// open QR dialog is closed because a peer has now joined.
			case MyBLEChat.MESSAGE_DEVICE_NAME:// 已连接设备名称
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				String wifi_macAddr = msg.getData().getString("device_addr");

				if (null != activity) {
					Toast.makeText(activity, "已连接 " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				}

				if (superDialog != null) {
					superDialog.dismiss();
				}

				break;
			case MyBLEChat.MESSAGE_TOAST:// Toast
				if (null != activity && msg.getData().getString("toast") != null) {
					Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				}
				break;
			// Goes through showToast, so the text stays in the indefinite snackbar until it is
			// hidden or replaced.
			case MyBLEChat.MESSAGE_SNACKBAR:// Snackbar
				if (null != activity) {
					String snackMsg = msg.getData().getString("snackbar");
					showToast(snackMsg);
				}
				break;
			// Starts the service on the new hotspot and shows a QR code built from the current AP
			// configuration; the timer below closes it after 60 s. showToast("") then clears the
			// pending "opening hotspot" snackbar.
			case 203:// 热点已开启
				setStatus(WifiUtils.getApSSID(), WifiUtils.getBroadcastAddress());
				ToastUtils.show(getContext(), "热点已开启:" + WifiUtils.getApSSID());
				mChatService.start();

				StringBuffer strBuf = new StringBuffer();
				if (WifiUtils.isWifiApEnabled(getContext())) {
					strBuf.append("热点名称：");
					strBuf.append(WifiUtils.getApSSID());
				} else if (WifiUtils.isWifiConnect()) {
					strBuf.append("热点名称：");
					strBuf.append(WifiUtils.getSSID());
				}

				superDialog = new SuperDialog(getContext());
				superDialog.setTitle("扫一扫连热点").setContent(strBuf.toString()).setShowImage().setImageListener(new SuperDialog.onDialogImageListener() {
					@Override
					public void onInitImageView(ImageView imageView) {
						buildQRCode(WifiUtils.getWifiApConfiguration(), imageView);
					}
				}).show();

				// 一分钟后自动关闭二维码对话框
				mMsgListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (superDialog != null) {
							superDialog.dismiss();
						}
					}
				}, 60 * 1000);

				showToast("");
				break;
			case 207: {// 热点已开启，附带热点配置
				// Uses the configuration carried in msg.obj instead of asking WifiUtils for it.
				// Unlike the case above, this case sets no automatic dismiss timer.
				final WifiConfiguration wifiConfig = (WifiConfiguration) msg.obj;
				setStatus(wifiConfig.SSID, WifiUtils.getBroadcastAddress());
				ToastUtils.show(getContext(), "热点已开启:" + wifiConfig.SSID);
				mChatService.start();

				StringBuffer apBuf = new StringBuffer().append("热点名称：").append(wifiConfig.SSID);

				superDialog = new SuperDialog(getContext());
				superDialog.setTitle("扫一扫连热点").setContent(apBuf.toString()).setShowImage().setImageListener(new SuperDialog.onDialogImageListener() {
					@Override
					public void onInitImageView(ImageView imageView) {
						buildQRCode(wifiConfig, imageView);
					}
				}).show();

				showToast("");
				break;
			}
			// doWifiConnectSuccess polls for up to 30 × 500 ms = 15 s on an io thread before
			// updating the status.
			case 202:// 已连接到无线热点
				// Runs on a background scheduler because doWifiConnectSuccess sleeps between
				// checks; showToast("") clears the "connecting" snackbar that connectDevice
				// showed.
				mChatService.setState(MyWifiService.STATE_CONNECTED);
				Schedulers.io().scheduleDirect(MyWifiApFragment.this::doWifiConnectSuccess);
				showToast("");
				break;
			case 512:// 收到对方的IP信息
				IPMSGProtocol ipmsgProtocol = (IPMSGProtocol) msg.obj;
				// The subtitle shows the peer's address from the IPMSG packet instead of the local
				// IP.
				setStatus(WifiUtils.getSSID(), ipmsgProtocol.senderIP);
				break;
			}
		}
	};

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
				// Reset out string buffer to zero and clear the edit text field
				mOutStringBuffer.setLength(0);
				mMsgInputText.setText(mOutStringBuffer);
			}
			return true;
		}
	};

	private boolean isValidated() {
		// Addresses are refreshed on every check. In hotspot mode both are fixed literals, so this
		// returns true at once; in client mode it waits until WifiUtils reports real addresses.
		setIPaddress();
		if ("0.0.0.0".equals(localIPaddress) || "0.0.0.0".equals(serverIPaddres) || localIPaddress == null
				|| serverIPaddres == null) {
			return false;
		} else {
			return true;
		}
	}

	public void setIPaddress() {
		if (WifiUtils.isWifiApEnabled(getContext())) {// 热点模式
			localIPaddress = "192.168.43.1";
			serverIPaddres = "192.168.43.1";
		} else {// 客户端模式
			localIPaddress = WifiUtils.getLocalIPAddress();
			serverIPaddres = WifiUtils.getServerIPAddress();
		}
	}

	/**
	 * Sends a message.
	 *
	 * @param message
	 *            A string of text to send.
	 */
	private void sendMessage(String message) {
		// The guard passes if any of the three hold: hotspot on, Wi-Fi enabled or Wi-Fi connected.
		// Empty text is skipped, and service errors go to CrashHandler instead of the caller.
		if (!WifiUtils.isWifiApEnabled(getContext()) && !WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) {
			Toast.makeText(getActivity(), "未连接到网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (message.length() > 0) {
			// Tell the MyWifiService to write
			try {
				mChatService.write(message);
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}
	}

	/**
	 * 消息读取之后调用
	 * 
	 * @param message
	 *            消息
	 */
	protected void afterMessageRead(Mr_Message message) {
		// A hook for subclasses; here it only reads the type inside a try.
		try {
			message.getType();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void afterMessageWrite(Mr_Message message) {
	}

	/**
	 * 选择照片发送
	 * 
	 * @param picFile
	 *            picFile
	 */
	public void sendImage(final String picFile) {
		sendFile(picFile, WeChatBean.Type.IMAGE);
	}

	public void sendFile(final File msgFile) {
		try {
			// getCanonicalPath can throw IOException, which is sent to CrashHandler so no file is
			// sent.
			sendFile(msgFile.getCanonicalPath(), WeChatBean.Type.FILE);
		} catch (IOException e) {
			CrashHandler.getInstance().handleException(e);
		}
	}

	public void sendFolder(final String rootPath) {

		// Applies the same network guard as sendMessage; an empty path string is ignored.
		if (!WifiUtils.isWifiApEnabled(getContext()) && !WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) {
			Toast.makeText(getActivity(), "未连接到网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (rootPath.length() > 0) {
			try {
				mChatService.writeFolder(new File(rootPath));
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}

	}

	private void sendFolder(File rootFile) {
		if (!WifiUtils.isWifiApEnabled(getContext()) && !WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) {
			Toast.makeText(getActivity(), "未连接到网络", Toast.LENGTH_SHORT).show();
			return;
		}

		// The File overload also drops a null or missing folder before the service is called.
		if (rootFile == null || !rootFile.exists()) {
			return;
		}

		try {
			mChatService.writeFolder(rootFile);
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
		}

	}

	/**
	 * 发送文件
	 * 
	 * @param filePath
	 *            数据文件路径
	 */
	private void sendFile(String filePath, WeChatBean.Type type) {
		// Called both from io threads through asynSendFile and from the UI thread; the service's
		// sendFile receives the type, so images and plain files share this path.
		if (!WifiUtils.isWifiApEnabled(getContext()) && !WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) {
			Toast.makeText(getActivity(), "未连接到网络", Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that there's actually something to send
		if (filePath.length() > 0) {
			try {
				mChatService.sendFile(new File(filePath), type);
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}
	}

	/**
	 * 发送照片
	 * 
	 * @param picFile
	 *            拍照文件
	 */
	private void sendPicture(String picFile) {
		if (!WifiUtils.isWifiApEnabled(getContext()) && !WifiUtils.isWifiEnabled() && !WifiUtils.isWifiConnect()) {
			Toast.makeText(getActivity(), "未连接到网络", Toast.LENGTH_SHORT).show();
			return;
		}
		if (picFile.length() > 0) {
			try {
				mChatService.sendFile(new File(picFile), WeChatBean.Type.IMAGE);
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e);
			}
		}
		// After sending, the activity result is set to OK and the "more" panel is toggled, which
		// hides it if it is open showing buttons.
		getActivity().setResult(Activity.RESULT_OK);
		more(more);
	}

	/**
	 * 连接设备
	 * 
	 * @param data
	 *            设备信息
	 * @param secure
	 *            是否安全连接
	 */
	public boolean connectDevice(Intent data, boolean secure) {
		// Get the device address
		String address = data.getExtras().getString(MyBLEChat.EXTRA_DEVICE_ADDRESS);
		// The address extra must hold the "SSID\npassword" form that the String overload splits.
		return connectDevice(address, secure);
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 *            热点名称&密码
	 * @param secure
	 *            是否安全连接
	 */
	public boolean connectDevice(final String address, boolean secure) {
		// Splits on the first newline: "Cafe\nabc123" gives SSID "Cafe" and password "abc123",
		// while "Cafe" alone falls back to the fixed default password.
		String[] apSsidPassword = address.split("\n");
		String apSsid = apSsidPassword[0];
		String apPassword = (apSsidPassword.length > 1) ? apSsidPassword[1] : "myblechat";
		return connectDevice(apSsid, apPassword, secure);
	}

	public boolean connectDevice(final String hostName, final String password, final boolean secure) {
		// The snackbar stays until a later showToast("") clears it, as mHandler's hotspot and
		// connected cases do.
		showToast("正在连接:" + hostName);
		// The work runs 1500 ms later on an io thread, and this method returns true before any of
		// it happens. Inside, it sleeps 3 s, then polls isValidated up to 60 × 500 ms = 30 s.
		Schedulers.io().scheduleDirect(new Runnable() {

			@Override
			public void run() {
				if (connectAp(hostName, password) == false) {
					return;
				}

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				for (int i = 0; i < 60; i++) {
					if (isValidated()) {
						break;
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				String serverIp = WifiUtils.getServerIPAddress();
				if (!"0.0.0.0".equals(serverIp)) {
					mChatService.connect(serverIp);
				} else {
					ToastUtils.show(getContext(), "连接失败!");
				}
			}
		}, 1500, TimeUnit.MILLISECONDS);

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_wifiap_chat, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch except clear returns true at once. Clear deletes all WIFIAP-channel
		// messages and reloads the list from the database.
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:// 点击返回
			getActivity().finish();
			return true;
		case R.id.enableWifiap:
			// The list activity returns an EXTRA_TYPE that onActivityResult uses to choose between
			// joining a network and opening a hotspot.
			Intent serverIntent = new Intent(getContext(), WifiApListActivity.class);
			serverIntent.putExtra("EXTRA_TARGET_ACTIVITY", MyWifiApActivity.class.getName());
			startActivityForResult(serverIntent, REQ_CONNECT_WIFIAP_SECURE);
			return true;
		case R.id.scanWifiap:
			// 启动扫描二维码界面
			Intent serverIntents = new Intent(getActivity(), ScanerCodeActivity.class);
			serverIntents.putExtra("EXTRA_SOURCE_ACTIVITY", getActivity().getClass().getName());
			startActivityForResult(serverIntents, MyBLEChat.REQUEST_CODE_SCAN_QRCODE);
			return true;
		case R.id.clear:// 清空消息记录
			Map<String, String> conditionMap = new HashMap<String, String>();
			conditionMap.put("channel", String.valueOf(WeChatBean.Channel.WIFIAP.state));
			Database db = new Database(getContext());
			db.dbDelete(Mr_Message.TABLE_NAME, conditionMap);
			refreshAdapter("");
			break;
		case R.id.closeWifiAp:
			WifiUtils.closeWifiAp(getContext());
			return true;
		case R.id.closeWifi:
			WifiUtils.closeWifi();
			return true;
		case R.id.openWifi:
			WifiUtils.OpenWifi();
			return true;
		case R.id.showQrCode:
			// Any dialog already showing is closed first, so only one QR dialog is open at a time.
			if (superDialog != null && superDialog.isShowing()) {
				superDialog.dismiss();
			}

			StringBuffer strBuf = new StringBuffer();
			if (WifiUtils.isWifiApEnabled(getContext())) {
				strBuf.append("热点名称：");
				strBuf.append(WifiUtils.getApSSID());
			} else if (WifiUtils.isWifiConnect()) {
				strBuf.append("热点名称：");
				strBuf.append(WifiUtils.getSSID());
			}

			superDialog = new SuperDialog(getContext());
			superDialog.setTitle("扫一扫连热点").setContent(strBuf.toString()).setShowImage().setImageListener(new SuperDialog.onDialogImageListener() {
				@Override
				public void onInitImageView(ImageView imageView) {
					buildQRCode(WifiUtils.getWifiApConfiguration(), imageView);
				}
			}).show();
			return true;
		case R.id.switch_btchat:
			Intent serverIntentold = new Intent(getActivity(), MyBtChatActivity.class);
			serverIntentold.putExtra("EXTRA_TARGET_ACTIVITY", getActivity().getClass().getName());
			startActivity(serverIntentold);
			return true;

		case R.id.wifi_setting:
			Intent wifiIntent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK opens the system Wi-Fi settings in their own task.
			wifiIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
			wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(wifiIntent);
			return true;
		case R.id.wifi_ip_setting:
			wifiIntent = new Intent();
			wifiIntent.setAction(Settings.ACTION_WIFI_IP_SETTINGS);
			wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(wifiIntent);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The context menu request is handled before the RESULT_OK checks. RESULT_CODE_COPY copies
		// the message at the returned position, and this request never reaches the branches below.
		if (requestCode == MyBLEChat.REQUEST_CODE_CONTEXT_MENU) {
			if (resultCode == MyBLEChat.RESULT_CODE_COPY) {// 长按复制消息
				Mr_Message newMessage = mMsgListArrayAdapter.getItem(data.getIntExtra("position", -1));

				MyBLEChat.copyToClipboard(getContext(), newMessage.getMsg());
			}
			return;
		}

		// This chain runs only for RESULT_OK. The chain after it is checked independently on the
		// same call, so a request code must match only one of them.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MyBLEChat.REQUEST_CODE_CAMERA) { // 发送照片
				if (cameraFile != null && cameraFile.exists())
					sendPicture(cameraFile.getAbsolutePath());
			} else if (requestCode == MyBLEChat.REQUEST_CODE_LOCAL) { // 发送本地图片
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			} else if (requestCode == MyBLEChat.REQUEST_CODE_SELECT_FILE) {
				// 发送文件
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendFile(selectedImage);
					}
				}
			}
		}

		if (requestCode == REQ_BROWSER_FILE) {// 选择发送文件
			if (resultCode == Activity.RESULT_OK) {
				// The converted path is written into the input and sent from there; asynSendFile
				// clears the input once the send returns.
				TextView textView = getView().findViewById(R.id.edit_text_out);
				textView.setText(MyBLEChat.convertFilePath(getContext(), data.getData()));
				asynSendFile(textView.getText().toString(), WeChatBean.Type.FILE);
			}
		} else if (requestCode == REQ_CONNECT_WIFIAP_SECURE) {
			if (resultCode == Activity.RESULT_OK) {
				// EXTRA_WIFI_CONNECT joins the chosen network; EXTRA_WIFI_OPENAP starts a hotspot
				// and does not use the returned data.
				String intentType = data.getExtras().getString("EXTRA_TYPE");

				if (MyBLEChat.EXTRA_WIFI_CONNECT.equals(intentType)) {
					// 连接到Wifi
					connectDevice(data, true);
				} else if (MyBLEChat.EXTRA_WIFI_OPENAP.equals(intentType)) {
					// 打开Wifi热点
					openWifiAp(data);
				}
			}
		} else if (requestCode == MyBLEChat.REQUEST_CODE_SCAN_QRCODE) {// 启动扫一扫，获取扫描结果
			if (resultCode == Activity.RESULT_OK) {
				parseQRCode(data.getExtras().getString("EXTRA_DATA"));
			}
		}
	}

	private boolean connectAp(String ssid, String password) {
		// Runs on the io thread scheduled by connectDevice. On success it queues message 202 with
		// the SSID to mHandler, and the result is true in both outcomes.
		if (WifiUtils.connectWifi(getActivity(), ssid, password, WifiUtils.WifiCipherType.WIFICIPHER_WPA)) {
			Message message = Message.obtain(mHandler, 202, ssid);
			message.sendToTarget();
		}
		return true;
	}

	protected void openWifiAp(Intent data) {
		// Wi-Fi is switched off before the hotspot is started. mHandler is passed so the start
		// result can be reported back into its switch.
		if (WifiUtils.isWifiEnabled()) {
			WifiUtils.closeWifi();
		}

		localHostName = getLocalHostName();
		wifiApName = "左右手_" + localHostName;

		showToast("正在开启热点:" + wifiApName);
		WifiUtils.startWifiAp(getContext(), wifiApName, "myblechat", mHandler);
	}

	public String getLocalHostName() {
		// Uses the device model string, so two phones of the same model produce the same hotspot
		// name.
		return Build.MODEL;
	}

	private void sendPicByUri(Uri selectedImage) {
		// A null projection returns all columns, and the file path is read from the first row's
		// DATA column. A null path, or the literal text "null", shows a centered toast instead.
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
			// With no cursor, the Uri's path is used as a filesystem path and must point to an
			// existing file.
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
	 * 发送文件
	 * 
	 * @param selectedImage
	 *            文件uri
	 */
	private void sendFile(Uri selectedImage) {
		String filemanagerstring = null;

		try {
			// Content Uris are resolved through the DATA column and file Uris through their path.
			// Other schemes leave the path null, so nothing is sent; exceptions such as a missing
			// column are printed.
			if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(selectedImage.getScheme())) {

				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContext().getContentResolver().query(selectedImage, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					filemanagerstring = cursor.getString(column_index);
				}

			} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(selectedImage.getScheme())) {
				filemanagerstring = selectedImage.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (filemanagerstring == null || !new File(filemanagerstring).exists())
			return;
		asynSendFile(filemanagerstring, WeChatBean.Type.FILE);
	}

	/**
	 * 异步分享文件
	 */
	private void asynShareFile() {
		// doShare runs on an io thread; an IOException is reported to CrashHandler instead of
		// reaching the observer.
		Observable.fromCallable(() -> {
			try {
				doShare();
			} catch (IOException e) {
				CrashHandler.getInstance().handleException(e);
			}

			return "";
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
			@Override
			public void onNext(String s) {
			}
		});
	}

	private void doShare() throws IOException {
	}

	public void asynSendFile(final String filePath, final WeChatBean.Type fileType) {
		// A null or empty path returns at once. Otherwise sendFile runs on an io thread, and
		// onNext then clears mMsgInputText on the main thread whatever the path's source was.
		if (filePath == null || filePath.length() == 0)
			return;
		Observable.fromCallable(() -> {
			sendFile(filePath, fileType);
			return "";
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
			@Override
			public void onNext(String s) {
				mOutStringBuffer.setLength(0);
				mMsgInputText.setText(mOutStringBuffer);
			}
		});
	}

	/**
	 * 选择目录
	 * 
	 * @param path
	 *            目录路径
	 */
	public void onSelectDirectory(final String path) {
		// The adapter is told first, then the dialog closes. Only oper type 3 sends the folder, on
		// an io thread.
		if (mMsgListArrayAdapter != null) {
			mMsgListArrayAdapter.onSelectDirectory(path);
		}

		if (mDirDialog != null) {
			mDirDialog.dismiss();
			if (mDirDialog.getOperType() == 3) {

				Observable.fromCallable(() -> {
					File rootFile = new File(path);
					sendFolder(rootFile);
					return "";
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
					@Override
					public void onNext(String s) {
					}
				});
			}
		}
	}

	/**
	 * 选择文件
	 * 
	 * @param files
	 *            文件列表
	 */
	public void onSelectFiles(final File[] files) {
		// With oper type 4, every chosen file is sent one after another on a single io thread.
		if (mMsgListArrayAdapter != null) {
			mMsgListArrayAdapter.onSelectFiles(files);
		}

		if (mFileDialog != null) {
			mFileDialog.dismiss();
			if (mFileDialog.getOperType() == 4) {

				Observable.fromCallable(() -> {
					for (File file : files) {
						sendFile(file);
					}
					return "";
				}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
					@Override
					public void onNext(String s) {
					}
				});
			}
		}
	}

	/**
	 * 文件读取之后，刷新UI
	 * 
	 * @param msg
	 *            msg
	 */
	private void refreshMessage(Mr_Message msg) {
		// Requires setupChat to have created the adapter; refresh updates the list.
		mMsgListArrayAdapter.add(msg);
		mMsgListArrayAdapter.refresh();
	}

	/**
	 * Closes both choosers, since either one may be open when the user cancels.
	 */
	public void onCancelChooser() {
		if (mMsgListArrayAdapter != null) {
			mMsgListArrayAdapter.onCancelChooser();
		}

		if (mDirDialog != null) {
			mDirDialog.dismiss();
		}

		if (mFileDialog != null) {
			mFileDialog.dismiss();
		}
	}

	public void showToast(String msg) {
		// A blank message dismisses the snackbar, but only clears the field when it is currently
		// shown. The "hide" action dismisses without clearing it, so the next message re-shows the
		// same instance with new text.
		if (StringUtils.isBlank(msg)) {
			if (snackbar != null && snackbar.isShown()) {
				snackbar.dismiss();
				snackbar = null;
			}
			return;
		}

		if (snackbar == null) {
			snackbar = Snackbar.make(mMsgListView, msg, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("隐藏", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (snackbar != null) {
						snackbar.dismiss();
					}
				}
			});
		}

		snackbar.setText(msg);
		snackbar.show();
	}

	/**
	 * wifi连接成功
	 */
	private void doWifiConnectSuccess() {
		// Runs on an io thread. The status is posted back through mHandler because setStatus
		// touches the action bar, while the failure toast is raised directly from this thread.
		for (int i = 0; i < 30; i++) {
			if (!isValidated()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		
		// Checked once more after the loop, so a link that comes up on the last poll is still
		// reported as connected.
		if (isValidated()) {
			mHandler.post(() -> setStatus(WifiUtils.getSSID(), WifiUtils.getLocalIPAddress()));
		}else{
			ToastUtils.show(getContext(), "连接失败!");
		}
	
	}

}
