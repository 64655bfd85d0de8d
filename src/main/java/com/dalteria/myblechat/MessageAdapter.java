/*
 * Shows chat messages in a list, building one row per Mr_Message from a layout chosen by its type
 * and direction, and wiring taps and long presses to open, copy, share, delete, move, copy-to and
 * unzip actions. getView inflates a fresh row, fills a ViewHolder for that type, then hands off to
 * the text, image or file handler, which sets the content and the send-status widgets. For a send
 * still in progress, a Timer kept per message id checks the status every 500 ms on the UI thread
 * until the send ends. File actions open a directory chooser kept in mDialog, and the chosen path
 * comes back through onSelectDirectory, which runs the operation recorded on that chooser.
 */
package com.dalteria.myblechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.DocumentsUtils;
import com.dalteria.common.utils.StorageUtils;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.myblechat.WeChatBean.Direct;
import com.dalteria.myblechat.WeChatBean.Status;
import com.dalteria.myblechat.WeChatBean.Type;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.db.Database;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.ImageUtils;
import com.dalteria.myblechat.utils.SmileUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myblechat.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the message list in memory. add, addAll and clear do not redraw, so callers follow them
 * with refresh.
 */
public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

	// 目录选择操作类型
	public static final int FILE_MOVE = 0;
	/**
	 * Operation codes stored on the directory chooser through setOperType and read back in
	 * onSelectDirectory. Only FILE_MOVE, FILE_COPY and FILE_UNZIP are set in this class.
	 */
	public static final int FILE_COPY = 1;
	public static final int FILE_UNZIP = 2;
	public static final int FILE_DIR = 3;
	public static final int FILE_FILES = 4;

	// 文本
	public static final int MESSAGE_TYPE_RECV_TXT = 0;
	/**
	 * View type codes returned by getItemViewType, one pair per kind with separate received and
	 * sent values. Only the text and file pairs are ever returned here.
	 */
	public static final int MESSAGE_TYPE_SENT_TXT = 1;

	// 图片
	public static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	public static final int MESSAGE_TYPE_SENT_IMAGE = 2;

	// 音频
	public static final int MESSAGE_TYPE_RECV_VOICE = 7;
	public static final int MESSAGE_TYPE_SENT_VOICE = 6;

	// 位置
	public static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	public static final int MESSAGE_TYPE_SENT_LOCATION = 3;

	// 视频
	public static final int MESSAGE_TYPE_RECV_VIDEO = 9;
	public static final int MESSAGE_TYPE_SENT_VIDEO = 8;

	// 音视频
	public static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
	public static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
	public static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 15;
	public static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 14;

	// fileinfo
	public static final int MESSAGE_TYPE_RECV_FILE = 11;
	public static final int MESSAGE_TYPE_SENT_FILE = 10;
	
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VIDEO_DIR = "chat/video";
	public static final String VOICE_DIR = "chat/audio/"; 
	  
	/**
	 * The chooser opened by the most recent file action. onSelectDirectory reads its operation,
	 * source and data, then sets it to null.
	 */
	private DirectoryChooserFragment mDialog;

	/**
	 * Backing list for every adapter method. Positions index straight into it.
	 */
	private List<Mr_Message> wechatBeans = new ArrayList<Mr_Message>();
	/**
	 * Maps a message id to the progress Timer started for it. The entry stays after the timer is
	 * cancelled, so a later redraw of the same message starts no second timer. Hashtable rejects a
	 * null id with a NullPointerException.
	 */
	private Map<String, Timer> timers = new Hashtable<String, Timer>();
	public Activity activity;
	public LayoutInflater inflater;
	public Context context;

	/**
	 * context must be an Activity, since it is cast for dialogs, runOnUiThread and fragment
	 * transactions. Any other Context throws ClassCastException here.
	 */
	public MessageAdapter(Context context, String msg, int bleConnDeviceCount) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		this.activity = (Activity) context;
	}

	public void add(Mr_Message chat) {
		// -1 means append, as add(int, Mr_Message) shows.
		this.add(-1, chat);
	}

	public void addAll(List<Mr_Message> chats) {
		this.wechatBeans.addAll(chats);
	}

	public void add(int index, Mr_Message chat) {
		// Appends for -1 or any index past the end. For example, with 3 items, index 5 appends at
		// position 3, while index 1 inserts and shifts the old items 1 and 2 down. Index 3 also
		// appends, through ArrayList.add. Any other negative index throws
		// IndexOutOfBoundsException.
		if ((index > wechatBeans.size()) || (index == -1)) {
			wechatBeans.add(chat);
		} else {
			wechatBeans.add(index, chat);
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void clear() {
		wechatBeans.clear();
	}

	@Override
	public int getCount() {
		return wechatBeans.size();
	}

	@Override
	public Mr_Message getItem(int position) {
		// Positions past the end give null instead of throwing. A negative position still throws
		// from ArrayList.get.
		if (position >= wechatBeans.size()) {
			return null;
		}
		
		return wechatBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// TXT and SHARE share the text codes, and FILE and FOLDER share the file codes. Any other
		// type, IMAGE included, yields -1. A position past the end makes getItem return null, so
		// the next line throws.
		Mr_Message bean = this.getItem(position);
		Type msgType = bean.getType();

		if (msgType == Type.TXT) {
			return bean.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
		}
		else if (bean.getType() == Type.SHARE) {
			return bean.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
		}
		else if (msgType == Type.FILE) {
			return bean.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
		}
		else if (bean.getType() == Type.FOLDER) {
			return bean.getDirect() == Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
		}
		return -1;
	}

	/**
	 * Caches the child views of one row. Only the fields looked up for the row's type are set, and
	 * the rest stay null.
	 */
	public static class ViewHolder {
		ImageView iv_read_status;// 是否已读
		ImageView head_iv;
		TextView tv_userId;
		ImageView playBtn;
		TextView timeLength;
		TextView size;
		LinearLayout container_status_btn;
		LinearLayout ll_container;
		ImageView iv_sendPicture;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_state;
		TextView tv_chatcontent;
		TextView tv_ack;
		TextView tv_delivered;
		ProgressBar pb_sending;
		ImageView msg_status;
		RelativeLayout rl_picture;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused. Each call inflates a new row and builds a new holder.
		Mr_Message message = this.getItem(position);
		ViewHolder holder = new ViewHolder();

		View view = createViewByMessage(message, position);

		Type msgType = message.getType();
		if ((msgType == Type.TXT) || msgType == Type.SHARE) {
			try {
				// findViewById returns null for an id the layout lacks. A view of another class
				// throws ClassCastException here, which is printed, and the fields after it stay
				// null.
				holder.pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
				holder.msg_status = (ImageView) view.findViewById(R.id.msg_status);
				holder.head_iv = (ImageView) view.findViewById(R.id.iv_userhead);
				holder.tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
				holder.tv_userId = (TextView) view.findViewById(R.id.tv_userid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (msgType == Type.FILE || msgType == Type.FOLDER) {
			try {
				holder.head_iv = (ImageView) view.findViewById(R.id.iv_userhead);
				holder.tv_file_name = (TextView) view.findViewById(R.id.tv_file_name);
				holder.tv_file_size = (TextView) view.findViewById(R.id.tv_file_size);
				holder.pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
				holder.msg_status = (ImageView) view.findViewById(R.id.msg_status);
				holder.tv_file_state = (TextView) view.findViewById(R.id.tv_file_state);
				holder.ll_container = (LinearLayout) view.findViewById(R.id.ll_file_container);
				// In file rows, tv_chatcontent points at the percentage view, so the handlers
				// toggle the progress text through it.
				holder.tv_chatcontent = (TextView) view.findViewById(R.id.percentage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				holder.tv_userId = (TextView) view.findViewById(R.id.tv_userid);
			} catch (Exception e) {
			}
		}
		else if (msgType == Type.IMAGE) {
			try {
				holder.iv_sendPicture = (ImageView) view.findViewById(R.id.iv_sendPicture);
				holder.head_iv = (ImageView) view.findViewById(R.id.iv_userhead);
				// Image rows also use the percentage view as tv_chatcontent, and their progress
				// bar has the id progressBar rather than pb_sending.
				holder.tv_chatcontent = (TextView) view.findViewById(R.id.percentage);
				holder.pb_sending = (ProgressBar) view.findViewById(R.id.progressBar);
				holder.msg_status = (ImageView) view.findViewById(R.id.msg_status);
				holder.tv_userId = (TextView) view.findViewById(R.id.tv_userid);
				holder.rl_picture = (RelativeLayout) view.findViewById(R.id.rl_picture);
			} catch (Exception e) {}
		}

		view.setTag(holder);
		
		switch (message.getType()) {
		// 根据消息type显示item
		case IMAGE: // 图片
			handleImageMessage(message, holder, position, view);
			break;
		case TXT: // 文本
		case SHARE:
			handleTextMessage(message, holder, position);
			break;
		case FILE: // 文件
		case FOLDER:
			handleFileMessage(message, holder, position, view);
			break;
		default:
			break;
		}

		// The timestamp text is set but the view is hidden, so it never shows.
		TextView timestamp = ((TextView) view.findViewById(R.id.timestamp));
		timestamp.setText(message.getTimestamp());
		timestamp.setVisibility(View.GONE);

		return view;
	}

	/**
	 * 文本消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleTextMessage(final Mr_Message message, ViewHolder holder, final int position) {
		// TXT shows the stored text as it is. SHARE stores CSV with title and url keys and shows
		// title, a comma and a newline, then url. A missing key prints as "null" through string
		// concatenation.
		String text = message.getMsg();
		
		if (message.getType() == Type.SHARE) {
			Map<String, String> messageMap = CsvUtil.csvToMap(message.getMsg());
			
			text = messageMap.get("title") + "，\n" + messageMap.get("url");
		}
		
		// Turns smiley codes in the text into image spans before display.
		Spannable span = SmileUtils.getSmiledText(context, text);

		// 设置内容
		holder.tv_chatcontent.setText(span, BufferType.SPANNABLE);
		holder.tv_chatcontent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				ActionSheetDialog dialog = new ActionSheetDialog(activity).builder()
				.setCancelable(true)
				.setCanceledOnTouchOutside(true);

				dialog.addSheetItem("复制", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Copies the raw stored message, so for SHARE this is the CSV text, not
						// the title and url shown in the row.
						MyBLEChat.copyToClipboard(activity, message.getMsg());
					}
				});

				dialog.addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Deletes the stored record, removes the item from the list by equals, and
						// redraws. Without notifyDataSetChanged the row would stay visible.
						Database db = new Database(activity);
						db.dbDelete(message);
						wechatBeans.remove(message);
						notifyDataSetChanged();
					}
				});
				
				if (message.getType() == Type.SHARE) {
					
					dialog.addSheetItem("分享给微信好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							Map<String, String> messageMap = CsvUtil.csvToMap(message.getMsg());
							String title = messageMap.get("title");
							String url = messageMap.get("url");
							// foldersize is formatted only when it is all digits. null or an empty
							// string falls back to "0 k". A digit string beyond the long range
							// makes Long.parseLong throw NumberFormatException.
							String folderSize = messageMap.get("foldersize");
							String text = String.format("%s (网页大小大约:%s", 
									title, 	StringUtils.isNumeric(folderSize) ? FileUtils.formatFileSize(Long.parseLong(folderSize)) : "0 k");
							MyBLEChat.shareToWechat(activity, 0, url, text);
						}
					});
					
					dialog.addSheetItem("分享到朋友圈", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							Map<String, String> messageMap = CsvUtil.csvToMap(message.getMsg());
							String title = messageMap.get("title");
							String url = messageMap.get("url");
							String folderSize = messageMap.get("foldersize");
							String text = String.format("%s (网页大小大约:%s", 
									title, 	StringUtils.isNumeric(folderSize) ? FileUtils.formatFileSize(Long.parseLong(folderSize)) : "0 k");
							// Same text as the share item above. The two calls differ only in the
							// target argument, 0 or 1.
							MyBLEChat.shareToWechat(activity, 1, url, text);
						}
					});
				}

				dialog.show();

				return true;
			}
		});

		// 根据direct展示状态
		if (message.getDirect() == Direct.SEND) {
			// Only sent messages change the status widgets. Received rows keep the layout's
			// defaults.
			switch (message.getStatus()) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 图片消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleImageMessage(final Mr_Message message, final ViewHolder holder, final int position, final View convertView) {
		// Tags the progress bar with the row's position.
		holder.pb_sending.setTag(position);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(message.getMsg());
				Uri uri = Uri.fromFile(file);
				if (uri != null) {
					// Opens the image's path through the documents helper when a Uri is formed,
					// and otherwise through FileUtils.
					DocumentsUtils.openAssignFolder(context, uri);
				}
				else {
					FileUtils.openFile(file, (Activity) context);
				}
			}
		};
		holder.iv_sendPicture.setOnClickListener(onClickListener);
		if (holder.rl_picture != null) {
			holder.rl_picture.setOnClickListener(onClickListener);
		}

		// The long-press sheet has a single open item, which uses the same open logic as a tap.
		holder.iv_sendPicture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				new ActionSheetDialog(activity).builder().setCancelable(true).setCanceledOnTouchOutside(true)
						.addSheetItem("打开", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								File file = new File(message.getMsg());
								Uri uri = Uri.fromFile(file);
								if (uri != null) {
									DocumentsUtils.openAssignFolder(context, uri);
								}
								else {
									FileUtils.openFile(file, (Activity) context);
								}
							}
						}).show();

				return true;
			}
		});

		if (message.getDirect() == Direct.RECEIVE) { // 接收的消息
			// A received image still arriving returns before any widget changes, so the row keeps
			// its layout defaults.
			if (message.getStatus() == Status.INPROGRESS) { // 正在接收图片中
				return;
			} else {
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				// The placeholder stays if decoding fails, because showImageView changes the image
				// only for a non-null bitmap.
				holder.iv_sendPicture.setImageResource(R.drawable.default_image);
				if (message.getMsg() != null) {
					String filePath = message.getMsg();
					showImageView(filePath, holder.iv_sendPicture, filePath, "", message);
				}
			}
		}
		else { 
			// 发送的消息
			String filePath = message.getMsg();
			// Both branches decode from the same path and differ only in the st argument, null or
			// IMAGE_DIR.
			if (filePath != null && new File(filePath).exists()) {
				showImageView(filePath, holder.iv_sendPicture, filePath, null, message);
			} else {
				showImageView(filePath, holder.iv_sendPicture, filePath, IMAGE_DIR, message);
			}

			switch (message.getStatus()) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.tv_chatcontent.setVisibility(View.GONE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				holder.msg_status.setVisibility(View.GONE);
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.tv_chatcontent.setVisibility(View.VISIBLE);

				if (timers.containsKey(message.getMsgId())) {
					return;
				}

				// This timer fires immediately and then every 500 ms; the progress widgets keep the
				// visibility set just above, and the timer stops once the send is over.
				final Timer timer = new Timer();
				timers.put(message.getMsgId(), timer);
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Only cancels the timer once the status leaves INPROGRESS. It
								// does not touch the widgets, so the row shows the new status on
								// its next redraw.
								if (message.getStatus() != Status.INPROGRESS) {
									timer.cancel();
								}
							}
						});
					}
				}, 0, 500);
				break;
			default:
				break;
			}
		}
	}

	private void handleFileMessage(final Mr_Message message, ViewHolder holder, final int position, final View convertView) {
		// The stored message is the file's full path. A null path makes the replace call on the
		// next lines throw.
		final String filePath = message.getMsg();
		String dir = StorageUtils.getPublicDownloadDir(context).getPath();
		// Strips the public download directory from the shown name. For example, with that
		// directory at /sdcard/Download, /sdcard/Download/a.zip shows as /a.zip. A path outside it
		// shows in full.
		holder.tv_file_name.setText(filePath.replace(dir, ""));
		// The size shown is the stored message length, not a fresh read of the file.
		holder.tv_file_size.setText(FileUtils.getFileSize(message.getMsgLen()));
		
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(filePath);
				Uri uri = Uri.fromFile(file);
				if (uri != null) {
					DocumentsUtils.openAssignFolder(context, uri);
				}
				else {
					FileUtils.openFile(file, (Activity) context);
				}
			}
		});

		holder.ll_container.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ActionSheetDialog dialog = new ActionSheetDialog(activity).builder();

				dialog.setCancelable(true).setCanceledOnTouchOutside(true);

				dialog.addSheetItem("移动到", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						// Starts the chooser in a fixed folder under external storage. If
						// resolving the canonical path fails, the config keeps its defaults and
						// the chooser still opens.
						String sdCardPath = Environment.getExternalStorageDirectory().toString();
						File chatFilDir = new File(sdCardPath + "/AppData/dulele/btchat/");
						FileChooserConfigCsv config = new FileChooserConfigCsv();
						try {
							config.initialDirectory(chatFilDir.getCanonicalPath());
							config.allowReadOnlyDirectory(false);
							config.allowNewDirectoryNameModification(true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						mDialog = DirectoryChooserFragment.newInstance(config);

						// The operation, source path and message are stored on the chooser so
						// onSelectDirectory can act on them later. The message is needed to
						// repoint the row after a move.
						mDialog.setOperType(FILE_MOVE);
						mDialog.setSrcFile(filePath);
						mDialog.setData(message);
						mDialog.show(activity.getFragmentManager(), null);
					}
				});

				dialog.addSheetItem("复制到", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

					@Override
					public void onClick(int which) {
						String sdCardPath = Environment.getExternalStorageDirectory().toString();
						File chatFilDir = new File(sdCardPath + "/AppData/dulele/btchat/");

						FileChooserConfigCsv config = new FileChooserConfigCsv();
						try {
							config.initialDirectory(chatFilDir.getCanonicalPath());
							config.allowReadOnlyDirectory(false);
							config.allowNewDirectoryNameModification(true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						mDialog = DirectoryChooserFragment.newInstance(config);
						mDialog.setOperType(FILE_COPY);
						mDialog.setSrcFile(filePath);
						mDialog.setData(message);
						mDialog.show(activity.getFragmentManager(), null);
					}
				}).addSheetItem("提示文件路径", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						ToastUtils.show(activity, message.getMsg());
					}
				}).addSheetItem("删除本地文件", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						new AlertSheetDialog(context).builder()
		                  .setTitle("是否删除本地文件")
		                  .setMsg(String.format("是否删除? [%s]", filePath))
		                  .setPositiveButton("狠心删除", new View.OnClickListener() {
		                      @Override
		                      public void onClick(View v) {
		                    	  try {
			                          // Deletes only the file on disk. The chat record and the row
			                          // stay.
			                          DocumentsUtils.delete(context, new File(filePath));
		                    	}catch(Exception e) {
		                    		e.printStackTrace();
		                    	}
		                      }
		                  }).setNegativeButton("取消", new View.OnClickListener() {
		                              @Override
		                              public void onClick(View v) {
		                              }
		                  }).show();
					}
				});
				
				// Unzip is offered only for paths ending in .zip, in any case. No message is
				// stored for it, so the row is not changed afterwards.
				if (filePath != null && filePath.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
					
					dialog.addSheetItem("解压到", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
						
						@Override
						public void onClick(int which) {
							// Unzip starts the chooser in the backup folder rather than the chat
							// folder.
							File rootDir = DirectoryHelper.getBackupFolder(context);
							
							FileChooserConfigCsv config = new FileChooserConfigCsv();
							try {
								config.initialDirectory(rootDir.getCanonicalPath());
								config.allowReadOnlyDirectory(false);
								config.allowNewDirectoryNameModification(true);
							} catch (IOException e) {
								e.printStackTrace();
							}
							mDialog = DirectoryChooserFragment.newInstance(config);
							mDialog.setOperType(FILE_UNZIP);
							mDialog.setSrcFile(filePath);
							mDialog.show(activity.getFragmentManager(), null);
						}
					});
				}

				dialog.show();
				return true;
			}
		});
		
		String stringChatHaveDownload = context.getResources().getString(R.string.Have_downloaded);

		// Received files are shown as already downloaded and get no progress tracking.
		if (message.getDirect() == Direct.RECEIVE) { // 接收的消息
			System.err.println("it is receive msg");
			
			holder.tv_file_state.setText(stringChatHaveDownload);
			
			return;
		} else {		
			switch (message.getStatus()) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.INVISIBLE);
				holder.tv_chatcontent.setVisibility(View.INVISIBLE);
				holder.msg_status.setVisibility(View.INVISIBLE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.INVISIBLE);
				holder.tv_chatcontent.setVisibility(View.INVISIBLE);
				holder.msg_status.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:// 发送中
				// A timer already registered for this id means a row was already being tracked, so
				// no new one is started.
				if (timers.containsKey(message.getMsgId())) {
					return;
				}
				// 显示发送进度 %
				final ViewHolder holder1 = holder;
				final Timer timer = new Timer();
				timers.put(message.getMsgId(), timer);
				timer.schedule(new TimerTask() {
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Every 500 ms tick re-shows the progress widgets until the status
								// becomes SUCCESS or FAIL. Then they are hidden, a toast is shown
								// on FAIL, and the timer stops.
								holder1.pb_sending.setVisibility(View.VISIBLE);
								holder1.tv_chatcontent.setVisibility(View.VISIBLE);
								if (message.getStatus() == Status.SUCCESS) {
									holder1.pb_sending.setVisibility(View.INVISIBLE);
									holder1.tv_chatcontent.setVisibility(View.INVISIBLE);
									timer.cancel();
								} else if (message.getStatus() == Status.FAIL) {
									holder1.pb_sending.setVisibility(View.INVISIBLE);
									holder1.tv_chatcontent.setVisibility(View.INVISIBLE);
									holder1.msg_status.setVisibility(View.VISIBLE);
									ToastUtils.show(activity, activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast));
									timer.cancel();
								}
							}
						});
					}
				}, 0, 500);
				break;
			default:
				break;
			}
		}
	}

	public void onSelectFiles(File[] files) {
		
	}
	
	/**
	 * Called with the chosen directory. It does nothing if no chooser is open, and otherwise runs
	 * the stored operation with the source's own name inside destPath.
	 */
	public void onSelectDirectory(String destPath) {
		if (mDialog != null) {
			mDialog.dismiss();
		
			if (mDialog.getOperType() == FILE_MOVE) {
				File srcFile = new File(mDialog.getSrcFile());
				if (srcFile.exists()) {
					File dstFile = new File(destPath, srcFile.getName());
					// Choosing the source's own folder leaves the file where it is. Returning here
					// happens before mDialog is cleared.
					if (dstFile.equals(srcFile)) return;
					
					if (srcFile.isFile()) {
						// A single file is moved by rename, which does not work across file
						// systems; a failed rename says so.
						if (srcFile.renameTo(dstFile)) { 
							ToastUtils.show(activity, "文件夹移动成功:" + dstFile);
						} else {
							ToastUtils.show(activity, "文件移动失败:" + dstFile);
						}
					}
					else {
						try {
							// A folder is moved by copying it first. The source is deleted only
							// when the copy exists as a directory, so a failed copy keeps the
							// original.
							DocumentsUtils.copyDirectory(srcFile, dstFile);
							if (dstFile.exists() && dstFile.isDirectory()) {
								ToastUtils.show(activity, "文件夹移动成功:" + dstFile);
								DocumentsUtils.deleteDirectory(context, srcFile);
							}						
						}
						catch(Exception e) {
							ToastUtils.show(activity, "文件夹移动失败:" + e.getMessage());
						}
					}
					
					// The row is repointed to the new path once the file is there, then the list is
					// redrawn.
					if (dstFile.exists() && mDialog.getData() instanceof Mr_Message) {
						Mr_Message message = (Mr_Message)mDialog.getData();
						try {
							message.setMsg(dstFile.getCanonicalPath());
							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else if (mDialog.getOperType() == FILE_COPY) {
				File srcFile = new File(mDialog.getSrcFile());
				if (srcFile.exists()) {
					File dstFile = new File(destPath, srcFile.getName());
					if (dstFile.equals(srcFile)) return;
					
					if (srcFile.isFile()) {
						// Copies the file or the whole folder to destPath. The source and the row
						// are left unchanged.
						DocumentsUtils.copyFile(context, srcFile, dstFile);
						ToastUtils.show(activity, "文件复制成功:" + destPath);
					}
					else {
						DocumentsUtils.copyDirectory(srcFile, dstFile);
						ToastUtils.show(activity, "文件夹复制成功:" + destPath);
					}
				}
			}
			else if (mDialog.getOperType() == FILE_UNZIP) {
				File srcFile = new File(mDialog.getSrcFile());
				// Unzips only a regular file that still exists. A missing or directory source does
				// nothing and shows no toast.
				if (srcFile.exists() && srcFile.isFile()) {
					ZipUtil.unZip(mDialog.getSrcFile(), destPath);
					ToastUtils.show(activity, "文件解压成功:" + destPath);
				}
			}
			
			mDialog = null;
		}
	}
	
	public void onCancelChooser(){
		// Dismisses the chooser but keeps the reference. The next file action replaces it.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * load image into image view
	 */
	private boolean showImageView(String thumbernailPath, ImageView iv, String path, String st, final Mr_Message message) {
		// Decodes the image scaled down for a 160 by 160 target. When decoding gives null, the
		// ImageView keeps its image and listeners. The method returns true either way.
		Bitmap bitmap = ImageUtils.decodeScaleImage(thumbernailPath, 160, 160);

		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the path from the message at tap time, so a path updated later is the
					// one opened.
					File file = new File(message.getMsg());
					Uri uri = Uri.fromFile(file);
					if (uri != null) {
						DocumentsUtils.openAssignFolder(context, uri);
					}else {
						FileUtils.openFile(file, (Activity) context);
					}
				}
			});
		}
		return true;
	}

	/**
	 * inflate different item view according to the message type
	 *
	 */
	private View createViewByMessage(Mr_Message message, int position) {

		// IMAGE, FILE and FOLDER, and TXT and SHARE, each pick a received or sent layout by
		// direction. Any other type gets the text layout. Rows are inflated without a parent.
		switch (message.getType()) {
		// 根据消息type显示不同的item
		case IMAGE:
			return inflater.inflate(message.getDirect() == Direct.RECEIVE ? R.layout.row_received_picture : R.layout.row_sent_picture, null);
		case FILE:
		case FOLDER:
			return inflater.inflate(message.getDirect() == Direct.RECEIVE ? R.layout.chat_row_received_file : R.layout.chat_row_sent_file, null);
		case TXT:
		case SHARE:
			return inflater.inflate(message.getDirect() == Direct.RECEIVE ? R.layout.chat_row_received_message : R.layout.chat_row_sent_message, null);
		default:
			return inflater.inflate(message.getDirect() == Direct.RECEIVE ? R.layout.chat_row_received_message : R.layout.chat_row_sent_message, null);
		}
	}
}
