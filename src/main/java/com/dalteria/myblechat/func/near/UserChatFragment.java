/*
 * Runs a chat screen with a remote host reached over Wi-Fi. It builds the message list and input
 * bar, passes text, files, pictures and folders to a UserChatService, and shows what that service
 * reports back. The lifecycle order matters: onCreate registers a receiver for incoming-message
 * broadcasts, onViewCreated binds the views, onStart creates the service through setupChat,
 * onResume starts listening on serverPort on the server side, and onDestroy unregisters the
 * receiver and stops the service. Sends run on RxJava's io scheduler, and any UI follow-up returns
 * to the main thread. The service reports state, sent and received bytes and transfer progress
 * through mHandler, which appends messages to the adapter and drives the subtitle and one shared
 * progress dialog.
 */
package com.dalteria.myblechat.func.near;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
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
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.core.ExpressionAdapter;
import com.dalteria.myblechat.core.ExpressionPagerAdapter;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.udp.IPMSGProtocol;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.StringUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.ext.ObserverAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment handles clicks for btn_send and the 'more' panel entries through its shared onClick
 * switch; the other widgets get anonymous listeners in setupChat.
 */
public class UserChatFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "MyWifiApFragment";
	/**
	 * These three fields are filled by setConnection. serverName and serverIp only appear in
	 * status subtitles, and serverPort is the port the service listens on when isServerSide is
	 * true.
	 */
	protected String serverName;
	protected String serverIp;
	protected int serverPort;
	private boolean isServerSide;

	protected boolean isSharedFromBluetooth = false;
	protected boolean isSharedUrlFromBluetooth = false;

	private MessageAdapter mMsgListArrayAdapter; // 消息列表
	private ListView mMsgListView;
	private EditText mMsgInputText;
	private Button mSendMsgButton, mSendFileButton;
	private UserChatService mChatService = null;
	/**
	 * Input fields are cleared by calling setLength(0) on this buffer and then passing it to
	 * setText. It is created at the end of setupChat, so every clearing path relies on setupChat
	 * having run.
	 */
	private StringBuffer mOutStringBuffer;

	private InputMethodManager manager;
	private List<String> reslist;
	private LinearLayout emojiIconContainer;
	private LinearLayout btnContainer;
	private Button buttonSend, btnMore;
	private ViewPager expressionViewpager;
	protected Snackbar snackbar;
	/**
	 * One dialog is shared by incoming and outgoing transfers; whichever FILE_*_PERCENT message
	 * arrives last sets its title and message.
	 */
	private ProgressDialog sendProgressDialog;

	/**
	 * Request code for the system file picker that a long press on the input field opens;
	 * onActivityResult puts the chosen path into the input and sends it.
	 */
	private static final int REQ_BROWSER_FILE = 114;

	/**
	 * Filled from MESSAGE_DEVICE_NAME; the public handleMessage also shows it in its connected
	 * subtitle.
	 */
	private String mConnectedDeviceName;
	private String mConnectedDeviceAddr;

	private File cameraFile;
	private View more;
	private ImageView iv_emoticons_normal;
	private ImageView iv_emoticons_checked;
	private RelativeLayout edittext_layout;
	private PasteEditText mEditTextContent;
	/**
	 * The chooser dialogs are kept so that onSelectFiles, onSelectDirectory and onCancelChooser
	 * can read their operation type and dismiss them.
	 */
	private FileChooserFragment mFileDialog;
	private DirectoryChooserFragment mDirDialog;// 目录选择
	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy; unregisterReceiver
	 * throws IllegalArgumentException for a receiver that was never registered, so the two calls
	 * must stay paired.
	 */
	private MessageReveiver messageReveiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Wi-Fi menu does not appear.
		setHasOptionsMenu(true);
		// The initial status uses the SSID as title and the local IP as subtitle when Wi-Fi is
		// connected; otherwise it uses the default title with "未连接".
		if (WifiUtils.isWifiConnect()) {
			setStatus(String.format("%s", WifiUtils.getSSID()), WifiUtils.getLocalIPAddress());
		} else {
			setStatus("", "未连接");
		}
		messageReveiver = new MessageReveiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.NEW_MSG");
		// RECEIVER_NOT_EXPORTED keeps "action.NEW_MSG" broadcasts from other apps away from this
		// receiver.
		ContextCompat.registerReceiver(getActivity(), messageReveiver, intentFilter,
				ContextCompat.RECEIVER_NOT_EXPORTED);

		// The dialog is created once here and reused for every transfer; the percent handlers
		// reset its progress to 0 after each finished file.
		sendProgressDialog = new ProgressDialog(getActivity());
	}

	/**
	 * This must be called before onResume for the server side to listen on the intended port;
	 * serverPort otherwise keeps its default of 0.
	 */
	public void setConnection(boolean isServerSide, String serverName, String serverIpAddress, int serverPort) {
		this.isServerSide = isServerSide;
		this.serverName = serverName;
		this.serverIp = serverIpAddress;
		this.serverPort = serverPort;
	}

	@Override
	public void onStart() {
		super.onStart();
		// mChatService is null only before the first start, so setupChat runs once per fragment
		// instance, and later onStart calls keep the existing service and listeners.
		if (mChatService == null) {
			setupChat();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Two input rows are bound: edit_text_out with button_send and button_sendfile, and the
		// et_sendmessage bar with btn_send, btn_more and the emoji and 'more' panels.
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
		// 表情list
		reslist = getExpressionRes(62);
		// 初始化表情viewpager
		List<View> views = new ArrayList<>();
		// The three pages take the reslist ranges [0,21), [21,42) and [42,63), 21 icons each, so
		// the 63 names built above are all used.
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);
		View gv3 = getGridChildView(3);
		views.add(gv1);
		views.add(gv2);
		views.add(gv3);
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

		addListeners(view);

		// These four entries keep the listeners set by addListeners but are disabled, so disabled
		// views deliver no clicks and only file, folder and photo reach onClick.
		view.findViewById(R.id.view_video).setEnabled(false);
		view.findViewById(R.id.view_location).setEnabled(false);
		view.findViewById(R.id.view_audio).setEnabled(false);
		view.findViewById(R.id.view_camera).setEnabled(false);

	}
	/**
	 * Every 'more' panel entry is routed to onClick, which acts only on view_file, view_folder and
	 * view_photo; other ids fall through the switch but still hide the keyboard.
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
	 * Wires the adapter and listeners, then creates the chat service with mHandler as its
	 * callback; the view fields used here are bound in onViewCreated, which runs before onStart
	 * calls this method.
	 */
	private void setupChat() {
		mMsgListArrayAdapter = new MessageAdapter(getActivity(), "", 0);
		mMsgListView.setAdapter(mMsgListArrayAdapter);
		mMsgListView.setDivider(null);

		mMsgInputText.setOnEditorActionListener(mWriteListener);

		// Sends the text of edit_text_out on the main thread, then clears the field; sendMessage
		// ignores empty text.
		mSendMsgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getView();
				if (null != view) {
					TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();
					sendMessage(message);
					mOutStringBuffer.setLength(0);
					mMsgInputText.setText(mOutStringBuffer);
				}
			}
		});
		// 长点选择文件
		mMsgInputText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Offers any openable file type; the result returns to onActivityResult under
				// REQ_BROWSER_FILE.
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

		btnMore.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so nothing else handles it.
				return true;
			}
		});

		mSendFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input text is treated as a file path. It is checked against STATE_CONNECTED
				// here, and sendFile checks Wi-Fi again before anything is written.
				View view = getView();
				if (null != view) {
					TextView textView = (TextView) view.findViewById(R.id.edit_text_out);
					String message = textView.getText().toString();
					// 3: connected
					if (mChatService.getState() != UserChatService.STATE_CONNECTED) {
						ToastUtils.show(getActivity(), "蓝牙设备未连接");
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
		// Tapping the input closes the 'more' panel and the emoji page and restores the normal
		// emoji icon, leaving the space to the keyboard.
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

		mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// btn_send shows only while the bar has text and btn_more only while it is empty;
				// typing one character hides btn_more, and deleting it brings btn_more back.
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

		// The service is created after all listeners are set, so it cannot post to mHandler before
		// the UI is wired.
		mChatService = new UserChatService(getActivity(), mHandler);
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * Names are built by plain concatenation, so x = 5 gives f_static_05 and x = 12 gives
	 * f_static_012. The loop includes getSum, so 62 yields 63 entries.
	 */
	public List<String> getExpressionRes(int getSum) {
		List<String> reslist = new ArrayList<>();
		for (int x = 0; x <= getSum; x++) {
			String filename = "f_static_0" + x;
			reslist.add(filename);
		}
		return reslist;

	}

	/**
	 * 获取表情的gridview的子view
	 *
	 * @param i
	 * @return
	 */
	private View getGridChildView(int i) {
		// The page is inflated without a parent; the ViewPager attaches it through
		// ExpressionPagerAdapter.
		View view = View.inflate(getContext(), R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<>();
		if (i == 1) {
			// subList throws if reslist has fewer than 21 entries for page 1 or 42 for page 2;
			// with 63 entries, page 3 gets indices 42 to 62.
			List<String> list1 = reslist.subList(0, 21);
			list.addAll(list1);
		} else if (i == 2) {
			list.addAll(reslist.subList(21, 42));
		} else if (i == 3) {
			list.addAll(reslist.subList(42, reslist.size()));
		}
		// Every page ends with a delete cell, so each grid holds 22 items.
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
		// The InputMethodManager is looked up once and then cached in manager.
		if (manager == null) {
			manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// 隐藏软键盘
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			// The keyboard is hidden through the focused view's window token, so with nothing
			// focused no call is made.
			if (getActivity().getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * Cycles the bottom panel. A closed panel opens on the button grid with the keyboard hidden;
	 * an open panel showing emoji switches to the button grid; an open panel showing the button
	 * grid closes.
	 */
	public void more(View view) {
		if (view.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			view.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.VISIBLE);
			emojiIconContainer.setVisibility(View.GONE);
		} else {
			if (emojiIconContainer.getVisibility() == View.VISIBLE) {
				emojiIconContainer.setVisibility(View.GONE);
				btnContainer.setVisibility(View.VISIBLE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}

		}

	}

	public void editClick(View view) {
		// Scrolls to the newest message and closes the 'more' panel if it is open.
		mMsgListView.setSelection(mMsgListView.getCount() - 1);
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			iv_emoticons_normal.setVisibility(View.VISIBLE);
			iv_emoticons_checked.setVisibility(View.INVISIBLE);
		}

	}
	@Override
	public void onClick(View v) {
		// The keyboard is hidden for every click routed here, including the panel entries.
		hideKeyboard();
		switch (v.getId()) {
			case R.id.btn_send:
				// The text is read on the main thread before the send is scheduled, because the
				// field is cleared right after subscribe, possibly before the io thread runs.
				String msg = mEditTextContent.getText().toString();
				// sendMessage does network work, so it runs on the io scheduler; the empty string
				// result only lets the stream emit and complete.
				Observable.fromCallable(() -> {
					sendMessage(msg);
					return "";
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new ObserverAdapter<String>() {
							@Override
							public void onNext(String s) {

							}
						});

				// 清空edittext的输入内容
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
		}

	}
	/**
	 * 从图库获取照片
	 */
	public void selectPicFromLocal() {
		ImageSelectorUtils.openPhoto(getActivity(), MyBLEChat.REQUEST_CODE_SEND_IMAGE, false, 99);
	}

	private void selectFileFromLocal() {
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		File rootFile = new File(sdcardPath);
		
		FileChooserConfigCsv config = new FileChooserConfigCsv();
		
		try {
			// If getCanonicalPath throws, the remaining options are skipped and the chooser opens
			// with the config's defaults.
			config.initialDirectory(rootFile.getCanonicalPath());
			config.allowReadOnlyDirectory(false);
			config.allowDisplaySystemFile(false);
			config.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mFileDialog = FileChooserFragment.newInstance(config);
		// Operation type 4 is the tag onSelectFiles checks before sending the picked files.
		mFileDialog.setOperType(4);
		mFileDialog.show(getActivity().getFragmentManager(), null);
	}

	private void selectFolderFromLocal() {
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		// The folder chooser starts in the AppData folder under external storage instead of the
		// storage root.
		File rootFile = new File(sdcardPath + "/AppData/");

		FileChooserConfigCsv config = new FileChooserConfigCsv();
		try {
			config.initialDirectory(rootFile.getCanonicalPath());
			config.allowReadOnlyDirectory(false);
			config.allowDisplaySystemFile(false);
			config.allowNewDirectoryNameModification(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mDirDialog = DirectoryChooserFragment.newInstance(config);
		// Operation type 3 is the tag onSelectDirectory checks before sending the picked folder.
		mDirDialog.setOperType(3);
		mDirDialog.show(getActivity().getFragmentManager(), null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mChatService exists only after setupChat in onStart, which runs before onResume; each
		// resume restarts listening if the service has dropped back to STATE_NONE.
		if (mChatService != null) {
			// 0: no connection yet
			if (mChatService.getState() == UserChatService.STATE_NONE) {
				// Start the chat service on the server side
				if(isServerSide)
					mChatService.start(serverPort);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is removed first, then the service is stopped so its
		// connection ends with the fragment.
		getActivity().unregisterReceiver(messageReveiver);
		if (mChatService != null) {
			mChatService.stop();
		}
	}
	
	/**
	 * Each setStatus overload does nothing when the fragment is detached or has no action bar;
	 * AppCompat hosts use the support action bar, and other hosts use the platform one.
	 */
	protected void setStatus(int resId) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}

		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if (null != appCompatActivity.getSupportActionBar()) {
				appCompatActivity.getSupportActionBar().setSubtitle(resId);
			}
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(resId);
		}
	}

	protected void setStatus(CharSequence subTitle) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if (null != appCompatActivity.getSupportActionBar()) {
				appCompatActivity.getSupportActionBar().setSubtitle(subTitle);
			}
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(subTitle);
		}
	}

	/**
	 * A null or empty title falls back to the fixed default title; on a non-AppCompat host only
	 * the subtitle is set.
	 */
	protected void setStatus(CharSequence title, CharSequence subtitle) {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if (null != appCompatActivity.getSupportActionBar()) {
				if (title == null || title.length() == 0) {
					appCompatActivity.getSupportActionBar().setTitle("左右手[附近的手机]");
				} else {
					appCompatActivity.getSupportActionBar().setTitle(title);
				}
				appCompatActivity.getSupportActionBar().setSubtitle(subtitle);
			}
		} else {
			ActionBar actionBar = activity.getActionBar();
			if (null == actionBar) {
				return;
			}
			actionBar.setSubtitle(subtitle);
		}
	}

	public void setIPaddress() {
		if (!WifiUtils.isWifiApEnabled(getContext())) {
			WifiUtils.getLocalIPAddress();
			WifiUtils.getServerIPAddress();
		}
	}
	/**
	 * Requires Wi-Fi to be enabled and connected, and only shows a toast otherwise. Empty text is
	 * skipped, and write exceptions are printed, not rethrown, so callers get no failure signal.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (!WifiUtils.isWifiEnabled() || !WifiUtils.isWifiConnect()) {
			ToastUtils.show(getActivity(), "未连接到网络");
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			try {
				mChatService.write(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Empty hook called after a sent message has been added to the list; subclasses may override
	 * it.
	 */
	protected void afterMessageWrite(Mr_Message message) {

	}

	/**
	 * Hook called after a received message has been listed; any exception from the message is
	 * printed and swallowed.
	 */
	protected void afterMessageRead(Mr_Message message) {
		try {
			message.getType();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
 	 * 发送一个图片， 一个文件
	 */
	public void sendImage(String imgPath) {
		sendFile(imgPath, WeChatBean.Type.IMAGE);
	}

	/**
	 * The canonical path is resolved first; an IOException there stops the send.
	 */
	public void sendFile(File file) {
		try {
			sendFile(file.getCanonicalPath(), WeChatBean.Type.FILE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same Wi-Fi check as sendMessage. A non-empty path is wrapped in a File without an
	 * existence check, unlike the private File overload below.
	 */
	public void sendFolder(String dirPath) {
		// Check that we're actually connected before trying anything
		if (!WifiUtils.isWifiEnabled() || !WifiUtils.isWifiConnect()) {
			ToastUtils.show(getActivity(), "未连接到网络");
			return;
		}

		// Check that there's actually something to send
		if (dirPath.length() > 0) {
			try {
				mChatService.writeFolder(new File(dirPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or missing directory is skipped silently after the Wi-Fi check.
	 */
	private void sendFolder(File dir) {
		// Check that we're actually connected before trying anything
		if (!WifiUtils.isWifiEnabled() || !WifiUtils.isWifiConnect()) {
			ToastUtils.show(getActivity(), "未连接到网络");
			return;
		}

		// Check that there's actually something to send
		if (null != dir && dir.exists()) {
			try {
				mChatService.writeFolder(dir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared path for asynSendFile, sendImage and sendFile(File). The path is not checked for
	 * existence here, so callers that need that check make it first.
	 */
	private void sendFile(String filePath, WeChatBean.Type type) {
		// Check that we're actually connected before trying anything
		if (!WifiUtils.isWifiEnabled() || !WifiUtils.isWifiConnect()) {
			ToastUtils.show(getActivity(), "未连接到网络");
			return;
		}

		// Check that there's actually something to send
		if (filePath.length() > 0) {
			try {
				File file = new File(filePath);
				mChatService.sendFile(file, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the other senders, this method also sets RESULT_OK on the host activity and toggles
	 * the 'more' panel; only a failed Wi-Fi check returns before those two steps, and an empty
	 * path still reaches them.
	 */
	private void sendPicture(String imagePath) {
		// Check that we're actually connected before trying anything
		if (!WifiUtils.isWifiEnabled() || !WifiUtils.isWifiConnect()) {
			ToastUtils.show(getActivity(), "未连接到网络");
			return;
		}
		// Check that there's actually something to send
		if (imagePath.length() > 0) {
			try {
				mChatService.sendFile(new File(imagePath), WeChatBean.Type.IMAGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		getActivity().setResult(Activity.RESULT_OK); // 告诉前一个Activity，图已经传下去了
		more(more);
	}

	// The Handler that gets information back from the chat service
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FragmentActivity activity = getActivity();
			switch (msg.what) {
			// MESSAGE_STATE_CHANGE reports the state in arg1: NONE and LISTEN show as disconnected.
			case MyBLEChat.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case UserChatService.STATE_NONE:
				case UserChatService.STATE_LISTEN:
					if(WifiUtils.isWifiConnect()) {
						// arg2 == -1 marks a dropped connection even while Wi-Fi is still up; any
						// other value shows the SSID and local IP.
						if(msg.arg2 == -1) {
							setStatus("", "连接已断开");
						}else {
							setStatus(WifiUtils.getSSID(), WifiUtils.getLocalIPAddress());
						}
						
					}else {
						setStatus("", "连接已断开");
					}
					break;
				case UserChatService.STATE_CONNECTING:
					// With serverName "A" and serverIp "B", the subtitle becomes "正在连接A[B]...".
					setStatus("",String.format("正在连接%s[%s]...", serverName, serverIp));
					break;
				case UserChatService.STATE_CONNECTED:
					setStatus(serverName, String.format("%s 已连接", serverIp));
					break;
				}
				break;
			case MyBLEChat.MESSAGE_WRITE:
				// obj holds the sent bytes, decoded as GBK. arg2 is stored as the message length,
				// and arg1 must be a valid ordinal of WeChatBean.Type, where 0 selects the first
				// declared constant.
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				try {
					Mr_Message wechatMsg = new Mr_Message();
					wechatMsg.setDirect(WeChatBean.Direct.SEND);
					wechatMsg.setMsg(new String(writeBuf, "GBK"));
					wechatMsg.setMsgLen(msg.arg2);
					wechatMsg.setType(WeChatBean.Type.values()[msg.arg1]);
					wechatMsg.setStatus(WeChatBean.Status.SUCCESS);
					mMsgListArrayAdapter.add(wechatMsg);
					mMsgListArrayAdapter.refresh();
					afterMessageWrite(wechatMsg);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case MyBLEChat.MESSAGE_READ:
				// Received bytes are decoded the same way, marked RECEIVE, and followed by the
				// afterMessageRead hook.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				try {
					Mr_Message wechatMsg = new Mr_Message();
					wechatMsg.setDirect(WeChatBean.Direct.RECEIVE);
					wechatMsg.setMsg(new String(readBuf, "GBK"));
					wechatMsg.setMsgLen(msg.arg2);
					wechatMsg.setType(WeChatBean.Type.values()[msg.arg1]);
					wechatMsg.setStatus(WeChatBean.Status.SUCCESS);
					mMsgListArrayAdapter.add(wechatMsg);
					mMsgListArrayAdapter.refresh();
					afterMessageRead(wechatMsg);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case MyBLEChat.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");

				// Only the name is saved here, while the public handleMessage also keeps the
				// device address.
				if (null != activity) {
					ToastUtils.show(getActivity(), "已连接 " + mConnectedDeviceName);
				}
				break;
			case MyBLEChat.MESSAGE_TOAST:
				if (null != activity && null != msg.getData().getString("toast")) {
					ToastUtils.show(getActivity(), msg.getData().getString("toast"));
				}
				break;
			case MyBLEChat.MESSAGE_SNACKBAR:
				if (null != activity) {
					String text = msg.getData().getString("snackbar");
					// The snackbar text goes through showToast, where blank text hides the current
					// snackbar.
					showToast(text);
				}
				break;
			case UserChatService.FILE_RECV_PERCENT:
				// obj is a Mr_Message carrying progress text, transfer speed and percent.
				Mr_Message trans = (Mr_Message) msg.obj;
				sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 设置ProgressDialog 标题
				sendProgressDialog.setTitle("正在接收文件");
				sendProgressDialog.setIcon(R.drawable.ic_launcher);
				// Explicit progress text wins; otherwise the speed is shown unless it is "0".
				// Blank progress with speed "35" gives "文件接收速度:35k/s", and with neither the
				// previous message stays.
				if (!StringUtils.isBlank(trans.getProgress())) {
					sendProgressDialog.setMessage(trans.getProgress());
				} else {
					if (!"0".equals(trans.getTransSpeed())) {
						sendProgressDialog
								.setMessage("文件接收速度:" + trans.getTransSpeed() + "k/s");
					}
				}
				// A maximum of 100 lets the percent map directly onto the bar.
				sendProgressDialog.setMax(100);
				sendProgressDialog.setProgress(Integer.valueOf(trans
						.getUpPercent()));
				sendProgressDialog.setIndeterminate(false);
				// 设置ProgressDialog 是否可以按退回按键取消
				sendProgressDialog.setCancelable(true);
				// 让ProgressDialog显示
				sendProgressDialog.show();
				// At exactly 100 the dialog closes and resets, so the next file starts at 0; a
				// transfer whose updates stop below 100 leaves the dialog showing.
				if (Integer.valueOf(trans.getUpPercent()) == 100) {
					sendProgressDialog.dismiss();
					sendProgressDialog.setProgress(0);
				}
				break;
			case UserChatService.FILE_SEND_PERCENT:
				// Handled like the receive case, but with the sending title and speed label.
				Mr_Message trans2 = (Mr_Message) msg.obj;
				sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 设置ProgressDialog 标题
				sendProgressDialog.setTitle("正在发送文件");
				sendProgressDialog.setIcon(R.drawable.ic_launcher);
				if (!StringUtils.isBlank(trans2.getProgress())) {
					sendProgressDialog.setMessage(trans2.getProgress());
				} else {
					if (!"0".equals(trans2.getTransSpeed())) {
						sendProgressDialog.setMessage("文件发送速度:"
								+ trans2.getTransSpeed() + "k/s");
					}
				}
				sendProgressDialog.setMax(100);
				sendProgressDialog.setProgress(Integer.valueOf(trans2
						.getUpPercent()));
				sendProgressDialog.setIndeterminate(false);
				// 设置ProgressDialog 是否可以按退回按键取消
				sendProgressDialog.setCancelable(true);
				// 让ProgressDialog显示
				sendProgressDialog.show();
				// 至0，下一个文件进度条重新开始
				if (Integer.valueOf(trans2.getUpPercent()) == 100) {
					sendProgressDialog.dismiss();
					sendProgressDialog.setProgress(0);
				}

				break;
			// Code 512 carries an IPMSGProtocol packet; its senderIP replaces the subtitle under
			// the current SSID.
			case 512:
				IPMSGProtocol udp = (IPMSGProtocol) msg.obj;
				setStatus(WifiUtils.getSSID(), udp.senderIP);
				break;
			}
		}
	};
	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// actionId is tested first, so event, which is null for soft-keyboard action buttons, is
		// only read for IME_NULL.
		@Override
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
			// Returns true for every action, so the editor never falls back to its default action
			// handling.
			return true;
		}
	};

	/**
	 * The connect is posted with a 1000 ms delay, but the state is read at once. The result
	 * therefore reports the state before this attempt and is true only if a connection already
	 * existed.
	 */
	public boolean connectDevice(final String address, final int port) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChatService.connect(address, port);
			}
		}, 1000);
		// 3: connected
		return mChatService.getState() == UserChatService.STATE_CONNECTED;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu holds the Wi-Fi settings, IP settings and Wi-Fi on and off items handled below.
		inflater.inflate(R.menu.menu_netuser_chat, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.wifi_setting:
			intent = new Intent();
			intent.setAction(Settings.ACTION_WIFI_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK opens the system settings screen in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.wifi_ip_setting:
			intent = new Intent();
			intent.setAction(Settings.ACTION_WIFI_IP_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		case R.id.openWifi:
			WifiUtils.OpenWifi();
			return true;
		case R.id.closeWifi:
			WifiUtils.closeWifi();
			return true;
		}
		// Unhandled ids return false so the host activity or other fragments can handle them.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The context menu request is handled whatever the result. The others need RESULT_OK;
		// REQ_BROWSER_FILE below does not.
		if (requestCode == MyBLEChat.REQUEST_CODE_CONTEXT_MENU) {
			// result 1: copy the selected message
			if (resultCode == MyBLEChat.RESULT_CODE_COPY) {
				Mr_Message wechatMessage = mMsgListArrayAdapter.getItem(data
						.getIntExtra("position", -1));
				MyBLEChat.copyToClipboard(getContext(), wechatMessage.getMsg());
			}
		} else {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == MyBLEChat.REQUEST_CODE_CAMERA) { // 发送照片
					if (cameraFile != null && cameraFile.exists())
						sendPicture(cameraFile.getAbsolutePath());
				} else if (requestCode == MyBLEChat.REQUEST_CODE_LOCAL) {
					// The gallery result is a URI that sendPicByUri resolves to a local path.
					if (data != null) {
						Uri selectedImage = data.getData();
						if (selectedImage != null) {
							sendPicByUri(selectedImage);
						}
					}

				} else if (requestCode == MyBLEChat.REQUEST_CODE_SELECT_FILE) { // select local file to send
					// sendFile(Uri) accepts content and file URIs and drops any other scheme.
					if (data != null) {
						Uri uri = data.getData();
						if (uri != null) {
							sendFile(uri);
						}
					}
				}
			}
			if (requestCode == REQ_BROWSER_FILE && data != null) {
				// getView() must be non-null here; the chosen URI is converted to a path, shown in
				// edit_text_out, and then sent from that text.
				TextView view = (TextView) getView().findViewById(R.id.edit_text_out);
				view.setText(MyBLEChat.convertFilePath(getContext(), data.getData()));
				asynSendFile(view.getText().toString(), WeChatBean.Type.FILE);
			}
		}

	}

	public String getLocalHostName() {
		return Build.MODEL;
	}

	private void sendPicByUri(Uri selectedImage) {
		// Queries all columns and reads MediaStore's DATA column; a missing row or column leaves
		// picturePath null.
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);
		String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			boolean found = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			// The literal string "null" is rejected the same way as a missing path.
			if (picturePath == null || picturePath.equals("null")) {
				ToastUtils.show(getContext(), cantFindPictures);
				return;
			}
			asynSendFile(picturePath, WeChatBean.Type.IMAGE);
		} else {
			// Without a cursor, the URI path itself is tried as a local file.
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				ToastUtils.show(getContext(), cantFindPictures);
				return;

			}
			asynSendFile(file.getAbsolutePath(), WeChatBean.Type.IMAGE);
		}

	}

	/**
	 * Resolves a content URI through the DATA column or a file URI through its path. Any other
	 * scheme, a failed query or a path to a missing file returns without sending.
	 */
	private void sendFile(Uri data) {
		String filePath = null;
		if ("content".equalsIgnoreCase(data.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;

			try {
				cursor = getContext().getContentResolver().query(data, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(column_index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("file".equalsIgnoreCase(data.getScheme())) {
			filePath = data.getPath();
		}
		if (filePath == null || !new File(filePath).exists()) {
			return;
		}
		asynSendFile(filePath, WeChatBean.Type.FILE);
		
	}
	/**
	 * Runs doShare on the io scheduler; IOExceptions are printed and the stream still emits its
	 * result.
	 */
	protected void asynShareFile() {
		Observable.fromCallable(() -> {
			try {
				doShare();
			} catch (IOException e) {
				e.printStackTrace();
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
	 * Null or empty paths are ignored. Otherwise the send runs on the io scheduler, and the input
	 * field is cleared on the main thread once sendFile returns; sendFile catches its own
	 * exceptions, so the field is cleared whether or not the send succeeded.
	 */
	public void asynSendFile(final String filePath, final WeChatBean.Type type) {
		if (null == filePath || filePath.length() == 0) {
			return;
		}
		Observable.fromCallable(() -> {
			sendFile(filePath, type);
			return "";
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<String>() {
					@Override
					public void onNext(String s) {
						mOutStringBuffer.setLength(0);
						mMsgInputText.setText(mOutStringBuffer);
					}
				});
	}
	/**
	 * The adapter is told about the choice first; the folder is sent only when the dialog came
	 * from selectFolderFromLocal, which tags it with operation type 3.
	 */
	public void onSelectDirectory(String path) {
		if (null != mMsgListArrayAdapter) {
			mMsgListArrayAdapter.onSelectDirectory(path);
		}
		if (null != mDirDialog) {
			mDirDialog.dismiss();
			if (mDirDialog.getOperType() == 3) {
				Observable.fromCallable(() -> {
					sendFolder(new File(path));
					return "";
				}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new ObserverAdapter<String>() {
							@Override
							public void onNext(String s) {

							}
						});
			}
		}
	}

	/**
	 * All selected files go through sendFile(File) one after another in a single io task, so a
	 * slow file delays the rest; the send happens only for a dialog tagged with type 4.
	 */
	public void onSelectFiles(File[] files) {
		if (null != mMsgListArrayAdapter) {
			mMsgListArrayAdapter.onSelectFiles(files);
		}
		if (null != mFileDialog) {
			mFileDialog.dismiss();
			if (mFileDialog.getOperType() == 4) {
				Observable.fromCallable(() -> {
					for (File file : files) {
						sendFile(file);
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
		}
	}

	/**
	 * Called from MessageReveiver once per broadcast, on the main thread where receivers run by
	 * default.
	 */
	private void refreshMessage(Mr_Message message) {
		// 刷新消息列表
		mMsgListArrayAdapter.add(message);
		mMsgListArrayAdapter.refresh();
	}

	/**
	 * Dismisses whichever chooser dialogs have been created; both fields keep their references
	 * afterwards.
	 */
	public void onCancelChooser() {
		if (null != mMsgListArrayAdapter) {
			mMsgListArrayAdapter.onCancelChooser();
		}
		if (null != mDirDialog) {
			mDirDialog.dismiss();
		}
		if (null != mFileDialog) {
			mFileDialog.dismiss();
		}
	}
	/**
	 * Blank text hides and drops the current snackbar. Other text reuses a single indefinite
	 * snackbar anchored on the message list, created on first use. Its 隐藏 action only dismisses
	 * it, so the next call shows the same instance again.
	 */
	public void showToast(String text) {
		if (StringUtils.isBlank(text)) {
			if (null != snackbar && snackbar.isShown()) {
				snackbar.dismiss();
				snackbar = null;
			}
			return;
		}
		if (null == snackbar) {
			snackbar = Snackbar.make(mMsgListView,
					text, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("隐藏", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != snackbar) {
						snackbar.dismiss();
					}
				}
			});
		}
		snackbar.setText(text);
		snackbar.show();
	}

	/**
	 * Dispatches the same message codes as mHandler, but checks the adapter and dialog for null
	 * and catches progress errors. On connect (MESSAGE_STATE_CHANGE, STATE_CONNECTED) it clears the
	 * message list, and MESSAGE_DEVICE_NAME also records the device address.
	 */
	public void handleMessage(Message msg) {
		FragmentActivity activity = getActivity();
		switch (msg.what) {
		case MyBLEChat.MESSAGE_STATE_CHANGE:
			// The reported state is copied into the service before the subtitle changes, so later
			// getState checks see it; this needs mChatService to be non-null.
			mChatService.setState(msg.arg1);

			switch (msg.arg1) {
			case UserChatService.STATE_CONNECTED:
				// Connecting also empties the message list, so messages from an earlier connection
				// are not shown.
				setStatus("当前已连接:" + mConnectedDeviceName);
				if (null != mMsgListArrayAdapter) {
					mMsgListArrayAdapter.clear();
				}
				break;
			case UserChatService.STATE_CONNECTING:
				setStatus("正在连接蓝牙设备...");
				break;
			case UserChatService.STATE_LISTEN:
			case UserChatService.STATE_NONE:
				setStatus("设备未连接");
				break;
			}
			break;
		case MyBLEChat.MESSAGE_WRITE:
			byte[] writeBuf = (byte[]) msg.obj;
			// construct a string from the buffer
			try {
				Mr_Message wechatMsg = new Mr_Message();
				wechatMsg.setDirect(WeChatBean.Direct.SEND);
				wechatMsg.setMsg(new String(writeBuf, "GBK"));
				wechatMsg.setMsgLen(msg.arg2);
				wechatMsg.setType(WeChatBean.Type.values()[msg.arg1]);
				wechatMsg.setStatus(WeChatBean.Status.SUCCESS);
				// The adapter is null until setupChat has run; the afterMessageWrite hook still
				// fires in that case.
				if (null != mMsgListArrayAdapter) {
					mMsgListArrayAdapter.add(wechatMsg);
					mMsgListArrayAdapter.refresh();
				}
				afterMessageWrite(wechatMsg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case MyBLEChat.MESSAGE_READ:
			byte[] readBuf = (byte[]) msg.obj;
			// construct a string from the valid bytes in the buffer
			try {
				Mr_Message wechatMsg = new Mr_Message();
				wechatMsg.setDirect(WeChatBean.Direct.RECEIVE);
				wechatMsg.setMsg(new String(readBuf, "GBK"));
				wechatMsg.setMsgLen(msg.arg2);
				wechatMsg.setType(WeChatBean.Type.values()[msg.arg1]);
				wechatMsg.setStatus(WeChatBean.Status.SUCCESS);
				if (null != mMsgListArrayAdapter) {
					mMsgListArrayAdapter.add(wechatMsg);
					mMsgListArrayAdapter.refresh();
				}
				afterMessageRead(wechatMsg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case MyBLEChat.MESSAGE_DEVICE_NAME:
			// save the connected device's name
			mConnectedDeviceName = msg.getData().getString("device_name");
			mConnectedDeviceAddr = msg.getData().getString("device_addr");
			break;
		case MyBLEChat.MESSAGE_TOAST:
			if (null != activity && null != msg.getData().getString("toast")) {
				ToastUtils.show(activity, msg.getData().getString("toast"));
			}
			break;
		case MyBLEChat.MESSAGE_SNACKBAR:
			if (null != activity) {
				String text = msg.getData().getString("snackbar");
				if (StringUtils.isBlank(text)) {
					if (null != snackbar && snackbar.isShown()) {
						snackbar.dismiss();
						snackbar = null;
					}
					// This return has the same effect as break, since nothing follows the switch.
					return;
				}
				if (null == snackbar) {
					snackbar = Snackbar.make(mMsgListView, text, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction("隐藏", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (null != snackbar) {
								snackbar.dismiss();
							}
						}
					});
				}
				snackbar.setText(text);
				snackbar.show();
			}
			break;
		case UserChatService.FILE_RECV_PERCENT:
			Mr_Message trans = (Mr_Message) msg.obj;
			// A missing dialog ends handling here; exceptions raised by the progress values are
			// caught below instead of propagating.
			if (null == sendProgressDialog) {
				return;
			}
			try {
				sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 设置ProgressDialog 标题
				sendProgressDialog.setTitle("正在接收文件");
				sendProgressDialog.setIcon(R.drawable.ic_launcher);
				if (!StringUtils.isBlank(trans.getProgress())) {
					sendProgressDialog.setMessage(trans.getProgress());
				} else {
					if (!"0".equals(trans.getTransSpeed())) {
						sendProgressDialog.setMessage("文件接收速度:" + trans.getTransSpeed() + "k/s");
					}
				}
				sendProgressDialog.setMax(100);
				sendProgressDialog.setProgress(Integer.valueOf(trans.getUpPercent()));
				sendProgressDialog.setIndeterminate(false);
				// 设置ProgressDialog 是否可以按退回按键取消
				sendProgressDialog.setCancelable(true);
				// 让ProgressDialog显示
				sendProgressDialog.show();
				if (Integer.valueOf(trans.getUpPercent()) == 100) {
					sendProgressDialog.dismiss();
					sendProgressDialog.setProgress(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case UserChatService.FILE_SEND_PERCENT:
			Mr_Message trans2 = (Mr_Message) msg.obj;
			if (null == sendProgressDialog) {
				return;
			}
			try {
				sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 设置ProgressDialog 标题
				sendProgressDialog.setTitle("正在发送文件");
				sendProgressDialog.setIcon(R.drawable.ic_launcher);
				if (!StringUtils.isBlank(trans2.getProgress())) {
					sendProgressDialog.setMessage(trans2.getProgress());
				} else {
					if (!"0".equals(trans2.getTransSpeed())) {
						sendProgressDialog.setMessage("文件发送速度:" + trans2.getTransSpeed() + "k/s");
					}
				}
				sendProgressDialog.setMax(100);
				sendProgressDialog.setProgress(Integer.valueOf(trans2.getUpPercent()));
				sendProgressDialog.setIndeterminate(false);
				// 设置ProgressDialog 是否可以按退回按键取消
				sendProgressDialog.setCancelable(true);
				// 让ProgressDialog显示
				sendProgressDialog.show();
				// 至0，下一个文件进度条重新开始
				if (Integer.valueOf(trans2.getUpPercent()) == 100) {
					sendProgressDialog.dismiss();
					sendProgressDialog.setProgress(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Turns each "action.NEW_MSG" broadcast into a received message and appends it through
	 * refreshMessage.
	 */
	public class MessageReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing new_msg_type defaults to 1025, which maps to TXT below.
			int messageType = intent.getIntExtra("new_msg_type", 1025);
			String message = intent.getExtras().getString("new_msg_content");

			Mr_Message wechatMessage = new Mr_Message();
			wechatMessage.setDirect(WeChatBean.Direct.RECEIVE);
			wechatMessage.setMsg(message);
			wechatMessage.setStatus(WeChatBean.Status.SUCCESS);
			switch (messageType) {
			case 1025: {
				wechatMessage.setType(WeChatBean.Type.TXT);
				break;
			}
			case 1026: {
				wechatMessage.setType(WeChatBean.Type.IMAGE);
				break;
			}
			case 1027: {
				wechatMessage.setType(WeChatBean.Type.VOICE);
				break;
			}
			case 1028: {
				wechatMessage.setType(WeChatBean.Type.FILE);
				// For file messages, the size is read from the file that
				// DirectoryHelper.getRecvFile returns, not from the broadcast.
				File recvFile = DirectoryHelper.getRecvFile(context);
				wechatMessage.setMsgLen(recvFile.length());
				break;
			}
			case 1029: {
				wechatMessage.setType(WeChatBean.Type.VIDEO);
				break;
			}
			case 1030: {
				wechatMessage.setType(WeChatBean.Type.MUSIC);
				break;
			}
			case 1031: {
				wechatMessage.setType(WeChatBean.Type.APK);
				break;
			}
			// Unknown codes leave the type unset, but the message is still appended.
			default: {
				break;
			}
			}
			// 每收到一条消息,刷新消息列表
			refreshMessage(wechatMessage);
		}
	}

	private void doShare() throws IOException {
	}
}
