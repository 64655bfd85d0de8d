/*
 * Abstract base screen that hosts a tabbed ViewPager of reader fragments and hands user actions to
 * whichever page is selected. onCreate runs beforeInit, onCreateContent, onInit and afterInit in
 * that order; subclasses supply the pages through setupViewPager and a broadcast action through
 * getReceiverName. Toolbar double-taps, FAB clicks, menu items, search queries, activity results
 * and file-chooser callbacks are all resolved to adapter.getItem(current page) and forwarded when
 * that fragment is a MyReaderFragment. Two non-exported receivers are registered in onInit and
 * unregistered in onDestroy: one passes "method" commands to fragments implementing
 * IReceiverCallback, the other turns clipboard broadcasts into a notification. The isOkPressed
 * flag links a FAB click to the next back press.
 */
package com.dalteria.myblechat.ext;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.IProtectedClass;
import com.dalteria.myblechat.core.NotificationHelper;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.services.ClipBoardService;
import com.dalteria.myblechat.utils.AndroidUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must implement setupViewPager and getReceiverName; the pager's adapter is expected to
 * be a MyReaderAdapter, because several methods below cast to it without checking.
 */
public abstract class MyReaderActivity extends MySwipeBackActivity implements SearchView.OnQueryTextListener, IProtectedClass, OnFragmentInteractionListener {

	protected ViewPager viewPager;
	/**
	 * Theme action bar height in pixels, read in beforeInit; appBarOffset uses it as the pager's
	 * bottom margin while the app bar is fully expanded.
	 */
	protected int actionBarSize;
	/**
	 * Read from intent extras in onCreateContent and null when the extra is absent; a non-blank
	 * filter makes the app bar start collapsed.
	 */
	protected String function_filter;
	protected String function_tags;
	protected String function_query;
	protected SearchView mSearchView;
	protected SearchView.SearchAutoComplete mSeachText;
	/**
	 * Both receivers stay null unless onInit registers them, and onDestroy unregisters only the
	 * non-null ones.
	 */
	private MyReaderMsgReceiver msgReceiver;
	private ClipBoardReceiver mBoardReceiver;
	/**
	 * Static, so it is shared by every instance; set in onInit when clipboard listening is on and
	 * used by ClipBoardReceiver to post its notification.
	 */
	private static NotificationManager mNotificationManager;

	/**
	 * Holds the result of the current fragment's finishPressed from the last FAB click; while
	 * true, the next back press cancels instead of leaving.
	 */
	private boolean isOkPressed;

	/**
	 * Last text typed in the search box, kept by onQueryTextChange; it is restored when the search
	 * view is rebuilt and resubmitted by refreshAdapter.
	 */
	protected String searchText = "";
	static {
		try {
			if (AndroidUtils.isMIUI()) {
				AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: actionBarSize must be known before the app bar offset listener fires, the
		// content views must exist before onInit and afterInit look them up.
		beforeInit(savedInstanceState);
        onCreateContent(savedInstanceState);
		onInit(savedInstanceState);
		afterInit(savedInstanceState);
	}

	protected void beforeInit(Bundle savedInstanceState) {
		// getLayoutDimension returns the default 0 if the theme does not define actionBarSize.
		TypedArray styledAttributes = obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		actionBarSize = styledAttributes.getLayoutDimension(0, 0);
		styledAttributes.recycle();
	}

	protected void onCreateContent(Bundle savedInstanceState){
		setContentView(getContentViewId());
		function_filter = this.getIntent().getStringExtra("function_filter");
		function_tags = this.getIntent().getStringExtra("function_tags");
		function_query = this.getIntent().getStringExtra("function_query");
		final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		// The offset is 0 when the app bar is fully expanded and negative while it collapses.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
				appBarOffset(i);
			}
		});
		// With one argument isNoneBlank is true only for a non-null string with non-whitespace
		// text; the bar then collapses at once without animation.
		if (StringUtils.isNoneBlank(function_filter) && appBarLayout != null) {
			appBarLayout.setExpanded(false, false);
		} else {
			if (appBarAutoCollapse() == true) {
				// Otherwise a subclass that opts in through appBarAutoCollapse gets an animated
				// collapse 30 seconds later.
				appBarLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						appBarLayout.setExpanded(false, true);
					}
				}, 30000);
			}
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Double-tap detection: a click within 300 ms of the previous one fires
		// titleBarDoubleClick, e.g. clicks at 1000 and 1200 ms give 200 < 300; the time is updated
		// on every click, so three quick taps fire twice.
		toolbar.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime = 0l;
			@Override
			public void onClick(View view) {
				if (System.currentTimeMillis() - lastClickTime < 300) {
					titleBarDoubleClick();
				}
				lastClickTime = System.currentTimeMillis();
			}
		});
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The up arrow is handled by the android.R.id.home case in onOptionsItemSelected, which
		// finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null) {
			// setupViewPager must install the adapter here, before the page listener and
			// setupWithViewPager rely on it.
			setupViewPager(viewPager);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Active flags are updated before the title so the title reflects the newly
					// selected page.
					refreshPageSelection();
					refreshActionBarTitle();
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}
		// A non-empty function_name extra becomes the title; refreshActionBarTitle later prefixes
		// it to the page's own title.
		String actionbar_title = this.getIntent().getStringExtra("function_name");
		if (actionbar_title != null && actionbar_title.length() > 0) {
			actionBar.setTitle(actionbar_title);
		}
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A click completes the current page; a long click applies it, and its return
					// value tells the system whether the long click was consumed.
					onPageComplete(viewPager);
				}
			});
			fab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onPageApply(viewPager);
				}
			});
		}
		// Also called when there is no pager, in which case it only looks up the tab layout.
		setupWithViewPager(viewPager);
	}

    /**
     * 获取contentView
     * @return
     */
    protected int getContentViewId(){
    	return R.layout.fragment_function;
    }

	/**
	 * Example: with actionBarSize 168 an offset of 0 sets a bottom margin of 168, any negative
	 * offset sets 0; the params are re-set so the layout takes the change.
	 */
	protected void appBarOffset(int i) {
		if (viewPager != null && viewPager.getLayoutParams() != null && viewPager.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
			if (i == 0) {
				params.bottomMargin = actionBarSize;
			} else {
				params.bottomMargin = 0;
			}
			viewPager.setLayoutParams(params);
		}
	}

	public abstract void setupViewPager(ViewPager viewPager);
	
	public TabLayout setupWithViewPager(ViewPager viewPager) {
		// Moves the pager to the adapter's stored start page (0 unless changed) before the tabs
		// attach, so the tab strip starts on that page.
		if(viewPager != null && viewPager.getAdapter() instanceof MyReaderAdapter) {
			viewPager.setCurrentItem(((MyReaderAdapter)viewPager.getAdapter()).getCurrentItem());
		}
		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		if (tabLayout != null && viewPager != null) {
			tabLayout.setupWithViewPager(viewPager);
		}
		return tabLayout;
	}
	
	public void refreshActionBarTitle(){
		MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		Fragment currentFragment = adapter.getItem(viewPager.getCurrentItem());
		if(currentFragment instanceof MyReaderFragment) {
			try {
				String pageTitle2 = this.getIntent().getStringExtra("function_name") + ((MyReaderFragment)currentFragment).getPageTitle2();
				getSupportActionBar().setTitle(pageTitle2);
				String pageSubTitle = ((MyReaderFragment) currentFragment).getPageSubTitle();
				getSupportActionBar().setSubtitle(pageSubTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the current page active and every other page inactive; the count is the fragment list
	 * size minus the adapter's delta.
	 */
	public void refreshPageSelection() {
		MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		int count = adapter.getCount();
		for(int i = 0; i < count; i++) {
			Fragment fragment = adapter.getItem(i);
			if (fragment instanceof  MyReaderFragment) {
				((MyReaderFragment) fragment).setActive(i == viewPager.getCurrentItem());
			}
		}
	}
	
	/**
	 * Returns null when the current page is not a MyReaderFragment; the file-chooser callbacks
	 * check for this before forwarding.
	 */
	public MyReaderFragment getSelectedFragment() {
		MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		Fragment currentFragment = adapter.getItem(viewPager.getCurrentItem());
		if(currentFragment instanceof MyReaderFragment) {
			return (MyReaderFragment)currentFragment;
		}
		return null;
	}
	
	protected void onInit(Bundle savedInstanceState) {
		// The message receiver exists only when the subclass returns a non-empty action;
		// RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
		String action = getReceiverName();
		if(action!=null && action.length()>0){
			msgReceiver = new MyReaderMsgReceiver();
			IntentFilter intentFilter = new IntentFilter();  
	        intentFilter.addAction(action);  
	        ContextCompat.registerReceiver(this, msgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);  			
		}

		// The preference defaults to true, so clipboard watching is on until the user turns it
		// off.
		if (isListeningClipBoard()) {
            //启动剪切板监视
            Intent intent = new Intent();
            intent.setClass(MyReaderActivity.this, ClipBoardService.class);
            startService(intent);

            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mBoardReceiver = new ClipBoardReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalteria.myblechat.ClipBoardReceiver");
            ContextCompat.registerReceiver(this, mBoardReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
		// The default here is true, so swipe-back is set up unless a subclass overrides
		// enableSwipeBack.
		if(this.enableSwipeBack()==true){
			this.initSwipeBackLayout();
		}
	}

    protected boolean isListeningClipBoard() {
        return PreferencesUtils.getBoolean(this, "notify_clipboard", true);
    }

    protected abstract String getReceiverName();

	/***
	 *
	 * 是否开启滑动返回
	 * @return
	 */
	@Override
	public boolean enableSwipeBack() {
		return true;
	}

	/**
	 * 过多长时间fab自动Gone
	 * @return
     */
	protected int getFabGoneDelay(){
		// Delay in milliseconds; zero or a negative value turns off the automatic hiding in
		// afterInit.
		return 10000;
	}

	/**
	 * appbar是否自动collapse
	 * @return
	 */
	public boolean appBarAutoCollapse(){
		// Default false, which makes the 30-second collapse in onCreateContent opt-in.
		return false;
	}

	protected void afterInit(Bundle savedInstanceState) {
		if(getFabGoneDelay()>0) {
			final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			if (fab != null) {
				// The FAB is set to GONE once the delay passes; nothing shown here makes it
				// visible again.
				fab.postDelayed((new Runnable() {
					@Override
					public void run() {
						if (fab != null) {
							fab.setVisibility(View.GONE);
						}
					}
				}), getFabGoneDelay());
			}
		}
	}
	
	public void titleBarDoubleClick() {
		if(viewPager==null || viewPager.getCurrentItem()==-1){
			return;
		}
		Fragment currentFragment = ((MyReaderAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
		if (currentFragment instanceof MyReaderFragment) {
			try {
				((MyReaderFragment) currentFragment).titleBarDoubleClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Copies the adapter's title into the fragment, then stores finishPressed's result for
	 * onBackPressed; if either call throws, isOkPressed keeps its old value.
	 */
	public void onPageComplete(ViewPager viewPager) {
		int currentItemIndex = viewPager.getCurrentItem();
		if(currentItemIndex==-1){
			return;
		}
		final MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		final CharSequence pageTitle = adapter.getPageTitle(currentItemIndex);

		final Fragment f = adapter.getItem(currentItemIndex);
		if (f instanceof MyReaderFragment) {
			try {
				((MyReaderFragment) f).setPageTitle(pageTitle);
				this.isOkPressed = ((MyReaderFragment) f).finishPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns true only when the fragment's applyPressed does; an exception or any other page type
	 * yields false so the long click is not consumed.
	 */
	public boolean onPageApply(ViewPager viewPager) {
		int currentItemIndex = viewPager.getCurrentItem();
		if(currentItemIndex==-1){
			return false;
		}
		final MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		final CharSequence pageTitle = adapter.getPageTitle(currentItemIndex);

		final Fragment f = adapter.getItem(currentItemIndex);
		if (f instanceof MyReaderFragment) {
			try {
				((MyReaderFragment) f).setPageTitle(pageTitle);
				boolean ret = ((MyReaderFragment) f).applyPressed();
				if(ret==true){
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is set up only when the inflated menu has the search item; returning
		// true lets the menu show.
		if(menu!=null && menu.findItem(R.id.action_search)!=null) {
			mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
			onCreateSearchView(mSearchView);
		}
        return true;  
    }
	

	protected void onCreateSearchView(final SearchView searchView) {
		if (searchView != null) {
			// search_src_text is the id of SearchView's inner text field, which is styled directly
			// here.
			mSeachText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
			// 输入框的边框背景颜色
			mSeachText.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));
			// 输入文字的颜色
			mSeachText.setTextColor(ContextCompat.getColor(this, R.color.black));
			// 输入框提示语的文字颜色
			mSeachText.setHintTextColor(android.graphics.Color.GRAY);
			// Restores the previous query with the caret at its end.
			if (this.searchText != null) {
				mSeachText.setText(this.searchText);
				mSeachText.setSelection(this.searchText.length());
			}
			final LinearLayout search_edit_frame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
			// Focus and clicks set the frame's pressed state so the field shows feedback while it
			// is being edited.
			search_edit_frame.setClickable(true);
			mSeachText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					search_edit_frame.setPressed(b);
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					// Closing the search submits an empty query, which resets the current
					// fragment's listing.
					return onQueryTextSubmit("");
				}
			});
			mSeachText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					search_edit_frame.setPressed(true);
				}
			});
			// The activity itself listens: submit goes to onQueryTextSubmit, each keystroke to
			// onQueryTextChange.
			searchView.setOnQueryTextListener(this);
			searchView.setQueryHint("输入关键字...");
		}
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	    // Home finishes; settings, search and refresh are consumed by the return true at the end;
	    // any other item goes first to the current fragment, then to super.
	    switch (item.getItemId()) {  
	    case android.R.id.home:  
	        // app icon in action bar clicked; go home  
	    	finish();
	        return true;  
	    case R.id.action_settings:  
	        openSettingActivity();
	        break;  
	    case R.id.action_search:
	    	break;
	    case R.id.action_refresh:
	    	// Refresh resubmits an empty query to the current page.
	    	onQueryTextSubmit("");
			refreshActionBarTitle();
	    	break;
	    default:
			if(onOptionsItemClick(item)==true) {
				return true;
			}
	        return super.onOptionsItemSelected(item);  
	    }
	    return true;
	}
	
	/**
	 * 将菜单项点击交给当前Fragment处理
	 * 
	 * @param item
	 * @return
	 */
	protected boolean onOptionsItemClick(MenuItem item) {
		// The fragment's own result decides whether the item counts as handled.
		if(viewPager==null || viewPager.getCurrentItem()==-1){
			return false;
		}
		int currentItemIndex = viewPager.getCurrentItem();
		if(currentItemIndex==-1){
			return false;
		}
		final MyReaderAdapter adapter = (MyReaderAdapter)viewPager.getAdapter();
		final Fragment f = adapter.getItem(currentItemIndex);
		if (f instanceof MyReaderFragment) {
			try {
				boolean ret = ((MyReaderFragment) f).onOptionsItemClick(item);
				if(ret==true){
					return ret;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return false;
	}
	
	protected void openSettingActivity() {
		MyBLEChatHelper.openSettingActivity(this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		try {
			if(viewPager!=null && (viewPager.getAdapter() instanceof MyReaderAdapter)){
				int i = viewPager.getCurrentItem();
				Fragment fragment = ((MyReaderAdapter) viewPager.getAdapter()).getItem(i);
				if (fragment instanceof MyReaderFragment) {
					((MyReaderFragment) fragment).refreshAdapter(query);
					refreshActionBarTitle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return false;
	}

	/**
	 * True only when the current fragment claims the result; a thrown exception counts as not
	 * handled.
	 */
	public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
		try {
			if(viewPager!=null && (viewPager.getAdapter() instanceof MyReaderAdapter)){
				int i = viewPager.getCurrentItem();
				Fragment fragment = ((MyReaderAdapter) viewPager.getAdapter()).getItem(i);
				if (fragment instanceof MyReaderFragment && ((MyReaderFragment) fragment).onFragmentResult(requestCode, resultCode, data)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {  
		// Only records the text; filtering happens on submit.
		searchText = newText;
		return false;
	}
	
	/**
	 * The arguments are not used; the last typed search text is resubmitted.
	 */
	protected void refreshAdapter(int requestCode, int resultCode, Intent data) {
		onQueryTextSubmit(searchText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current fragment gets the first chance; if it handles the result, the checks below
		// and super are skipped.
		if(onFragmentResult(requestCode, resultCode, data)==true){
			return;
		}
		// A picked document tree is only listed to standard output.
		if(requestCode == MyBLEChat.REQUEST_CODE_FOR_DOCUMENT_DIR && resultCode == Activity.RESULT_OK) {
			Uri treeUri = data.getData();
			if(treeUri!=null) {
				DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
				// List all existing files inside picked directory
				for (DocumentFile file : pickedDir.listFiles()) {
					System.out.println(file);
				}
			}
		}
		// getIntExtra falls back to -1, so a result without RET_CODE never triggers the refresh.
		if(MyBLEChatHelper.REQ_FOR_RESULT == requestCode && Activity.RESULT_OK == resultCode && data.getIntExtra("RET_CODE", -1)==MyBLEChatHelper.RET_REFRESH){
			refreshAdapter(requestCode, requestCode, data);
		}
		// A search result array is joined into one CSV string and submitted as the query.
		if(MyBLEChatHelper.REQUEST_CODE_SEARCH == requestCode && Activity.RESULT_OK == resultCode && data.getIntExtra("RET_CODE", -1)==MyBLEChatHelper.REQUEST_CODE_SEARCH){
			String[] ret_arr = data.getStringArrayExtra("RET_DATA_ARRAY");
			if (ret_arr != null) {
				onQueryTextSubmit(CsvUtil.stringArrayToCsv(ret_arr));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses MessageFormat placeholders, e.g. format("{0} of {1}", 2, 5) gives "2 of 5".
	 */
	public String format(String format, Object ...args){
		return MessageFormat.format(format, args);
	}

	/**
	 * lifecycle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// An exception while saving state is printed instead of propagating.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onBackPressed() {
		// When the last FAB click's finishPressed returned true, the back press calls
		// cancelPressed on the current page, clears the flag and is consumed; otherwise the normal
		// back action runs.
		if(this.isOkPressed==true) {
			ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
			if (viewPager != null) {
				int currentItemIndex = viewPager.getCurrentItem();
				if (currentItemIndex != -1) {
					final Fragment f = ((MyReaderAdapter) viewPager.getAdapter()).getItem(currentItemIndex);
					if (f instanceof MyReaderFragment) {
						((MyReaderFragment) f).cancelPressed();
						this.isOkPressed = false;
						return;
					}
				}
			}
		}
		super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		if(msgReceiver!=null){
			unregisterReceiver(msgReceiver);
		}
		if (mBoardReceiver != null) {
			unregisterReceiver(mBoardReceiver);
		}
		super.onDestroy();
	}

	protected void openBrowserActivity(int index) {

	}

	public class MyReaderMsgReceiver extends BroadcastReceiver {

		@Override  
	    public void onReceive(Context context, Intent intent) {  
			// The whole "method" extra is parsed by CsvUtil.csvToMap for url and metadata and also
			// compared against the two supported names; any other name throws, which the empty
			// catch swallows, stopping the loop at the first callback fragment.
			if (viewPager != null && (viewPager.getAdapter() instanceof MyReaderAdapter)) {
				try {
					String action = intent.getStringExtra("method");
					Map<String, String> metaData = CsvUtil.csvToMap(action);
					String url = metaData.get("url");
					if(StringUtils.isEmpty(action)){
						return;
					}
					MyReaderAdapter adapter = (MyReaderAdapter) viewPager.getAdapter();
					int count = adapter.getCount();
					for (int i = 0; i < count; i++) {
						Fragment fragment = adapter.getItem(i);
						if (fragment instanceof IReceiverCallback) {
							IReceiverCallback receiver = (IReceiverCallback) fragment;
							if (action.equals("addLinkToList")) {
								receiver.addLinkToList(url, metaData);
							} else if (action.equals("onDownloadUrl")) {
								receiver.onDownloadUrl(url, metaData);
							} else {
								throw new IllegalArgumentException("非法方法名称:" + action);
							}
						}
					}
				} catch (Exception e) {
				}
			}
	    } 
	}
	
	/**
	 * Keeps fragments and titles in two parallel lists, index i in one matching index i in the
	 * other; currentItem is only a stored start page, not kept in step with the pager.
	 */
	public static class MyReaderAdapter  extends FragmentPagerAdapter {
	    private final List<Fragment> mFragments = new ArrayList<Fragment>();
	    private final List<String> mFragmentTitles = new ArrayList<String>();
		/**
		 * Subtracted from the list size in getCount; it starts at 0 and nothing shown changes it.
		 */
		private int delta = 0;
		private int currentItem = 0;

	    public MyReaderAdapter (FragmentManager fm) {
	        super(fm);
	    }

	    public void addFragment(Fragment fragment, String title) {
	        mFragments.add(fragment);
	        mFragmentTitles.add(title);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Returns the stored instance, so the activity's direct getItem calls reach the same
	        // fragment objects the list holds.
	        return mFragments.get(position);
	    }

	    @Override
	    public int getCount() {
	        return mFragments.size()-delta;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return mFragmentTitles.get(position);
	    }
		
	    public void setPageTitle(int position, String title) {
	    	// Positions at or past the end are ignored; notifyDataSetChanged lets the tabs pick up
	    	// the new title.
	    	if(position<mFragmentTitles.size()){
	    		mFragmentTitles.set(position, title);
	    		this.notifyDataSetChanged();
	    	}
	    }

		public void setCurrentItem(int currentItem) {
			this.currentItem = currentItem;
		}

		public int getCurrentItem() {
			return currentItem;
		}
	}

	@Override
	public void onSelectDirectory(String path) {
		// Each chooser callback reaches the selected page only when it is a MyReaderFragment.
		if(getSelectedFragment()!=null){
			getSelectedFragment().onSelectDirectory(path);
		}
	}

	@Override
	public void onSelectFiles(File[] selects) {
		if(getSelectedFragment()!=null){
			getSelectedFragment().onSelectFiles(selects);
		}
	}

	@Override
	public void onCancelChooser() {
		if(getSelectedFragment()!=null){
			getSelectedFragment().onCancelChooser();
		}
	}

	class ClipBoardReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The clipboard text becomes the EXTRA_TEXT of an intent that opens
				// AddToShareActivity when the notification is tapped.
				String text = (String) extras.get("CLIPBOARD_URL");

				//有内容的时候显示分享按钮
				//新建点击意图
				Intent resultIntent = new Intent(context, AddToShareActivity.class);
				resultIntent.putExtra("myblechat.EXTRA_TEXT", text);
				resultIntent.putExtra("NOTIFICATION_ID", 10086);
				// FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent with
				// request code 0, so the newest clipboard text wins; FLAG_IMMUTABLE supplies the
				// mutability flag newer Android versions require.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder mBuilder = new NotificationHelper(context).getNotification("点击开始离线或网址", text)
						.setContentIntent(resultPendingIntent)
						.addAction(R.drawable.ic_action_new, "分享文件", resultPendingIntent);

				// The same id is used every time, so a new clipboard notification replaces the
				// previous one instead of stacking.
				mNotificationManager.notify(10086, mBuilder.build());
			}
		}
	}
}
