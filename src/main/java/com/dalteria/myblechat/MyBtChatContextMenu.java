/*
 * Shows a menu layout chosen by the message type passed in. It then returns the chosen action to
 * the caller as a result code, with the item's position attached.
 */
package com.dalteria.myblechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class MyBtChatContextMenu extends FragmentActivity {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// type is compared with the WeChatBean.Type ordinals, so an unknown type or a missing
		// extra (-1) sets no content view.
		int type = getIntent().getIntExtra("type",-1);
		if (type == WeChatBean.Type.TXT.ordinal()) {
			setContentView(R.layout.context_menu_for_text);
		} else if (type == WeChatBean.Type.LOCATION.ordinal()) {
			setContentView(R.layout.context_menu_for_location);
		} else if (type == WeChatBean.Type.IMAGE.ordinal()) {
			setContentView(R.layout.context_menu_for_image);
		} else if (type == WeChatBean.Type.VOICE.ordinal()) {
			setContentView(R.layout.context_menu_for_voice);
		} else if (type == WeChatBean.Type.VIDEO.ordinal()) {
			setContentView(R.layout.context_menu_for_video);
		}
		// Defaults to -1 when no position was sent, and that -1 is then sent back in every result.
		position = getIntent().getIntExtra("position", -1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finishing without setResult leaves the default RESULT_CANCELED, so the caller sees that
		// no action was chosen.
		finish();
		return true;
	}

	public void copy(View view) {
		// Codes count up from RESULT_FIRST_USER (1): copy 1, delete 2, forward 3, open 4, download
		// 5, toCloud 6.
		setResult(RESULT_FIRST_USER, new Intent().putExtra("position", position));
		finish();
	}
	
	public void delete(View view) {
		setResult(RESULT_FIRST_USER + 1, new Intent().putExtra("position", position));
		finish();
	}

	public void forward(View view) {
		setResult(RESULT_FIRST_USER + 2, new Intent().putExtra("position", position));
		finish();
	}
	
	public void open(View view){
		setResult(RESULT_FIRST_USER + 3, new Intent().putExtra("position", position));
		finish();
	}
	
	public void download(View view){
		setResult(RESULT_FIRST_USER + 4, new Intent().putExtra("position", position));
		finish();
	}
	
	public void toCloud(View view) {
		setResult(RESULT_FIRST_USER + 5, new Intent().putExtra("position", position));
		finish();
	}

}
