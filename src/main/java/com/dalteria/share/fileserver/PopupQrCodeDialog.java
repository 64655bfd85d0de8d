/*
 * Shows a dialog pinned to the bottom-left of the screen that displays an image, runs QR decoding
 * on it and offers actions to view, copy or share the result. The constructor only stores the
 * context and default display, and builder() must run before any other method because it creates
 * the dialog and looks up its views. Each show overload stores the image state that the click
 * listeners later read, fills in the title, image and decoded text, and then opens the dialog.
 */
package com.dalteria.share.fileserver;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.common.core.ActivityHelper;
import com.dalteria.common.core.MyAppHelper;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myblechat.R;

import java.io.FileNotFoundException;

public class PopupQrCodeDialog {
	private Context context;
    private Dialog dialog;
    private Display display;
    /**
     * Set only by the Uri overload of show and read by the image tap and the share button; the
     * Bitmap overload leaves it as it was.
     */
    private Uri fileUri;//媒体文件URI
    private String fileName;//媒体文件名称
    /**
     * Either decoded from the Uri or passed in directly by show, and handed to the share call
     * together with fileUri.
     */
    private Bitmap srcBitmap;
    Button mBtnCancel;
    Button mBtnShare;
    Button mBtnCopy;
    TextView mTxtTitle;
    TextView mTxtSubTitle;
    TextView mTxtStateHint;
    ImageView mImgLanState;

    public PopupQrCodeDialog(Context context) {
      this.context = context;
      WindowManager windowManager = (WindowManager) context
          .getSystemService(Context.WINDOW_SERVICE);
      // Kept so builder() can read the screen size when it sizes the layout.
      display = windowManager.getDefaultDisplay();
    }

    public PopupQrCodeDialog builder() {
      // 获取Dialog布局
      View view = LayoutInflater.from(context).inflate(
    		  R.layout.layout_popup_qrcode_dialog, null);

      // 获取自定义Dialog布局中的控件
      Point point = new Point();
      display.getSize(point);
      // Setting the minimum width to the full screen width makes the content span the display's
      // width.
      view.setMinimumWidth(point.x);

      // 定义Dialog布局和参数
      dialog = new Dialog(context, R.style.PopupMenuDialogStyle);
      dialog.setContentView(view);
      // Every dismissal, whether from Cancel, back or an outside touch, is routed to
      // onDialogDismiss.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			onDialogDismiss(dialog);
		}
	});
      mTxtTitle = (TextView) view.findViewById(R.id.popup_menu_title);
      mTxtSubTitle = (TextView) view.findViewById(R.id.popup_menu_subtitle);
      mImgLanState = (ImageView) view.findViewById(R.id.shared_wifi_state);
      mTxtStateHint = (TextView) view.findViewById(R.id.shared_wifi_state_hint);
      mBtnCancel = (Button) view.findViewById(R.id.shared_cancel);
      mBtnCopy = (Button) view.findViewById(R.id.shared_copy);
      mBtnShare = (Button) view.findViewById(R.id.shared_share);
      mImgLanState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tap does nothing until a Uri has been set; FLAG_ACTIVITY_NEW_TASK lets the
				// viewer start even when the context is not an Activity.
				if(fileUri != null){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);  
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(fileUri, "image/*");  
					ActivityHelper.getInstance().startActivity(context, intent);
				}
			}
		});
      // 设置点击事件监听
      mBtnCancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {//点击取消按钮，返回
			dialog.dismiss();
		}
	});
      mBtnCopy.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {//复制识别结果
			// Copies whatever text the hint view currently shows, which is the decode result from
			// the latest show call.
			MyAppHelper.copyToClipboard(v.getContext(), String.valueOf(mTxtStateHint.getText()));
			ToastUtils.show(v.getContext(), "已复制:" + mTxtStateHint.getText());
			
		}
	});
      mBtnShare.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {//分享图片
			MyAppHelper.shareSysImage(v.getContext(), fileUri, srcBitmap);
		}
	});


      // 定义Dialog布局和参数
      Window dialogWindow = dialog.getWindow();
      // Gravity START|BOTTOM with x and y set to zero places the window at the bottom-left corner
      // with no offset.
      dialogWindow.setGravity(Gravity.START | Gravity.BOTTOM);
      WindowManager.LayoutParams lp = dialogWindow.getAttributes();

      lp.x = 0; // 新位置X坐标
      lp.y = 0; // 新位置Y坐标

      dialogWindow.setAttributes(lp);

      return this;
    }

    /**
     * Calling this before builder() fails, because the dialog does not exist yet.
     */
    public PopupQrCodeDialog setCancelable(boolean cancel) {
      dialog.setCancelable(cancel);
      return this;
    }

    public PopupQrCodeDialog setCanceledOnTouchOutside(boolean cancel) {
      dialog.setCanceledOnTouchOutside(cancel);
      return this;
    }

    public void show(String inputText, Uri desFileUri) throws FileNotFoundException {
    	this.fileName = inputText;
    	this.fileUri = desFileUri;
	    mTxtTitle.setText(fileName);
	    // openInputStream throws FileNotFoundException when the Uri cannot be opened, and then the
	    // dialog is not shown.
	    this.srcBitmap =BitmapFactory.decodeStream(context.getContentResolver().openInputStream(desFileUri));
	    mImgLanState.setImageBitmap(srcBitmap);
	    String result = MyAppHelper.decodeQrCodeImage(context, srcBitmap);
	    mTxtStateHint.setText(result);
    	dialog.show();
    }
    
    /**
     * Takes the image directly, so no stream is opened and fileUri keeps its earlier value.
     */
    public void show(String inputText, Bitmap srcBitmap) throws FileNotFoundException {
    	this.fileName = inputText;
    	this.srcBitmap = srcBitmap;
	    mTxtTitle.setText(fileName);
	    mImgLanState.setImageBitmap(srcBitmap);
	    String result = MyAppHelper.decodeQrCodeImage(context, srcBitmap);
	    mTxtStateHint.setText(result);
    	dialog.show();
    }
    
	/**
	 * Hook for the dismiss listener; its body is empty, so dismissing runs no extra work.
	 */
	void onDialogDismiss(DialogInterface dialog)
	{
		;
	}

}
