/*
 * Lets the user pick files across five tabbed FileInfoFragment pages and hands the picks back to
 * the caller. Picks live in the static mFileInfoMap, keyed by file path, and are changed through
 * the static add, update and delete helpers. A broadcast with action
 * ACTION_CHOOSE_FILE_LIST_CHANGED reaches the receiver registered in onCreateContent, and update()
 * then refreshes every page and the selected-count button. onDestroy unregisters that receiver,
 * and it clears the map only when the activity is finishing. The next button packs the map's
 * values into the launching intent as RET_DATA and ends the screen.
 */
package com.dalteria.common.selector;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.ext.MyReaderActivity;

import java.util.HashMap;
import java.util.Map;

public class FileSelectorActivity extends MyReaderActivity implements OnFragmentInteractionListener {
	/**
	 * Shared by every instance and by static callers, so the selection survives activity
	 * recreation; path keys mean a file can be held at most once.
	 */
	public static Map<String, FileInfo> mFileInfoMap = new HashMap<String, FileInfo>();
	public final static String KEY_STARTSERVICE = "startService";
	Button btn_selected, btn_next;
	ShowSelectedFileInfoDialog mShowSelectedFileInfoDialog;
	SeletedFileListChangedBroadcastReceiver mSeletedFileListChangedBroadcastReceiver = null;

	@Override
	public void setupViewPager(ViewPager viewPager) {
		// An empty destroyItem keeps each fragment alive after the user swipes away, so update()
		// can still reach all of them.
		MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager()) {
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// pages are kept alive
			}
		};
		// The number given to each FileInfoFragment sets what that page lists; the tab order is 0,
		// 2, 1, 3, 4, so the tab position and that number differ for the second and third tabs.
		adapter.addFragment(new FileInfoFragment(0), "文件");
		adapter.addFragment(new FileInfoFragment(2), "图片");
		adapter.addFragment(new FileInfoFragment(1), "应用");
		adapter.addFragment(new FileInfoFragment(3), "音乐");
		adapter.addFragment(new FileInfoFragment(4), "视频");
		viewPager.setAdapter(adapter);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.fragment_function_selector;
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		btn_selected = (Button) findViewById(R.id.btn_selected);
		btn_next = (Button) findViewById(R.id.btn_next);
		// The button starts disabled and grey because nothing is counted until the first update().
		setSelectedViewStyle(false);
		btn_selected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mShowSelectedFileInfoDialog != null)
					mShowSelectedFileInfoDialog.show();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FileSelectorActivity.this.okPressed();
			}
		});
		// The click listener above checks for null because the dialog is only built here, after
		// that listener is attached.
		mShowSelectedFileInfoDialog = new ShowSelectedFileInfoDialog(this);
		mSeletedFileListChangedBroadcastReceiver = new SeletedFileListChangedBroadcastReceiver() {
			public void onSeletecdFileListChanged() {
				update();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_CHOOSE_FILE_LIST_CHANGED");
		// Each matching broadcast runs update() on this activity until onDestroy unregisters the
		// receiver.
		registerReceiver(mSeletedFileListChangedBroadcastReceiver, intentFilter);
	}

	protected void okPressed() {
		// Copies the selection into an array in HashMap iteration order, which is not the order of
		// selection; an empty selection gives an empty array.
		FileInfo[] fileInfos = mFileInfoMap.values().toArray(new FileInfo[]{});
		getIntent().putExtra("RET_DATA", fileInfos);
		// The result goes back on the same intent that started this activity.
		MyBLEChatHelper.okFinish(this, getIntent(), 2);
	}

	@Override
	public TabLayout setupWithViewPager(ViewPager viewPager) {
		TabLayout tab =  super.setupWithViewPager(viewPager);
		if(tab!=null && viewPager != null && function_filter != null && function_filter.length() > 0){
			for (int i = 0; i < tab.getTabCount(); i++) {
				
			}
		}
		return tab;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_export) {
	        // Opens the system document picker for any MIME type; its result comes back with
	        // request code 100.
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	        intent.setType("*/*");  
	        //打开文档选择器  需要添加分类  
	        intent.addCategory(Intent.CATEGORY_OPENABLE);  
	        startActivityForResult(intent,100);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		// The static selection is dropped only when the screen closes, not when it is recreated.
		if (isFinishing()) mFileInfoMap.clear();
		// Guarded because the receiver is only created in onCreateContent.
		if(mSeletedFileListChangedBroadcastReceiver != null){
			unregisterReceiver(mSeletedFileListChangedBroadcastReceiver);
		}
	}

	/**
	 * Walks every page in the adapter, so fragments that are not on screen are refreshed too, then
	 * updates the count button.
	 */
	private void update() {
		MyReaderAdapter adapter = (MyReaderAdapter) viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if(adapter.getItem(i) instanceof FileInfoFragment){
				((FileInfoFragment)adapter.getItem(i)).updateFileInfoAdapter();
			}
		}
		getSelectedView();
	}
	
	public View getSelectedView() {
		// With three entries the button is enabled and shows str_has_selected_detail formatted
		// with 3; with none it is disabled and shows plain str_has_selected.
		if (mFileInfoMap != null && mFileInfoMap.size() > 0) {
			setSelectedViewStyle(true);
			btn_selected.setText(getResources().getString(R.string.str_has_selected_detail, mFileInfoMap.size()));
		} else {
			setSelectedViewStyle(false);
			btn_selected.setText(getResources().getString(R.string.str_has_selected));
		}
		return btn_selected;
	}
	
	private void setSelectedViewStyle(boolean showNumber) {
		if (showNumber) {
			btn_selected.setEnabled(true);
			btn_selected.setBackgroundResource(R.drawable.selector_bottom_text_common);
			btn_selected.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
		} else {
			btn_selected.setEnabled(false);
			btn_selected.setBackgroundResource(R.drawable.shape_bottom_text_unenable);
			btn_selected.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
		}
	}



	protected String getReceiverName() {
		return "com.dalteria.myreader.func.fileserver.RECEIVER";
	}
	
	@Override
	public void onSelectDirectory(String path) {
		// Forwards the chosen directory to the currently selected page, if there is one.
		if(getSelectedFragment() != null)
			getSelectedFragment().onSelectDirectory(path);
	}
	
	public static boolean isExist(FileInfo fileInfo){
		if(mFileInfoMap == null){
			return false;
		}
		// Matching is by path only, so a different FileInfo object with the same path counts as
		// already present.
		return mFileInfoMap.containsKey(fileInfo.getFilePath());
	}
	
	/**
	 * Keeps the first FileInfo stored for a path; updateFileInfo is the call that replaces it.
	 */
	public static void addFileInfo(FileInfo fileInfo){
		if(!mFileInfoMap.containsKey(fileInfo.getFilePath())){
			mFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
		}
	}
	
	public static void updateFileInfo(FileInfo fileInfo){
		mFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
	}

	public static void delFileInfo(FileInfo fileInfo){
		if(mFileInfoMap.containsKey(fileInfo.getFilePath())){
			mFileInfoMap.remove(fileInfo.getFilePath());
		}
	}
	
	/**
	 * Returns the same map object, so callers change the selection directly.
	 */
	public static Map<String, FileInfo> getFileInfoMap() {
		return mFileInfoMap;
	}

	@Override
	public void onBackPressed() {
		// Back goes only to the fragment on the current page and super is not called, so this
		// method never finishes the activity itself.
		MyReaderAdapter adapter = (MyReaderAdapter) viewPager.getAdapter();
		Fragment fm = adapter.getItem(viewPager.getCurrentItem());
		if(fm instanceof FileInfoFragment){
			((FileInfoFragment)fm).onBackPressed();
		}
	}

	@Override
	public boolean appBarAutoCollapse() {
		return false;
	}
	public void refreshActionBarTitle(){
		super.refreshActionBarTitle();
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Only pages 0 and 1 change the icon; other pages keep the last icon set, though the
		// gravity is still assigned.
		if(viewPager != null && viewPager.getChildCount() > 1){
			int currentPageIndex = viewPager.getCurrentItem();
			FloatingActionButton fab_add = (FloatingActionButton) findViewById(R.id.fab);
			if(fab_add == null){
				return;
			}
			CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) fab_add.getLayoutParams();
			clp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			if (currentPageIndex == 0) {
				fab_add.setImageResource(R.drawable.ic_add_96);
			} else if (currentPageIndex == 1) {
				fab_add.setImageResource(R.drawable.ic_scan_96);
			}
		}
		
	}
	protected int getFabGoneDelay() {
		return -1;
	}
	
	protected void appBarOffset(int verticalOffset) {
		if(viewPager != null ){
			if(viewPager.getLayoutParams() != null){
				if(viewPager.getLayoutParams() instanceof LinearLayout.LayoutParams){
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
					// An offset of 0 pushes the pager down two action-bar heights, anything else
					// one; with actionBarSize 56 the margin is 112 or 56.
					if(verticalOffset == 0){
						llp.topMargin = actionBarSize * 2;
					}else{
						llp.topMargin = actionBarSize;
					}
					viewPager.setLayoutParams(llp);
				}
			}
			AppBarLayout abl = (AppBarLayout) findViewById(R.id.appbar);
			CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) abl.getLayoutParams();
			// Prints the app bar's start margin to standard output.
			debug(clp.getMarginStart());
		}
	}
	
	public void debug(Object msg){
		System.out.println(msg);
	}
}
