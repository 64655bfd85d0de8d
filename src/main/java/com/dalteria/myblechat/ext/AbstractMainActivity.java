/*
 * Base screen for the app's main activities. onCreate installs a fixed layout and toolbar, sets
 * the action bar from the subclass's titles, places the subclass's content fragment on a fresh
 * start, then hands off to afterCreate. The class also serves as the exit path: a second back
 * press within two seconds relaunches it with EXIT_APP. onCreate then finishes and ends the
 * process before any fragment or afterCreate runs.
 */
package com.dalteria.myblechat.ext;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.ToastUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMainActivity extends MySwipeBackActivity {

    /**
     * Taken from the launching intent's "function_filter" extra; null when absent.
     */
    protected String function_filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_main);
        function_filter = getIntent().getStringExtra("function_filter");

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.title_nearby_phone);
        if (getIntent().getBooleanExtra("EXIT_APP", false)) {
            finish();
            System.exit(0);
            return ;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //为ActionBar加入返回标
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getActionBarTitle());
            // The subtitle is set only when the subclass returns non-blank text; the default
            // returns "".
            if(!StringUtils.isBlank(getActionBarSubTitle())) {
                actionBar.setSubtitle(getActionBarSubTitle());
            }
        }
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already placed.
        if(savedInstanceState == null && null != getContentFragment()){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_fragment, getContentFragment());
            transaction.commit();
        }
        afterCreate(savedInstanceState);
    }

    public abstract int getContentView();
    public abstract Fragment getContentFragment();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Context getContext() {
        return this;
    }
    protected void openSettingActivity() {
        MyBLEChatHelper.openSettingActivity(this);
    }
    @Override
    public void onBackPressed() {
        // Example: a first press at 10000 ms is 10000 ms after the initial 0, over the 2000 ms
        // interval, so it only shows the toast and records 10000. A press at 11500 ms is 1500 ms
        // later and triggers the exit relaunch.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.show(AbstractMainActivity.this, R.string.press_exit_the_program);
        } else {
            Intent startMain = new Intent(getApplicationContext(), getClass());
            // relaunch with EXIT_APP so that onCreate finishes and exits the process
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startMain.putExtra("EXIT_APP", true);
            startActivity(startMain);
        }
    }
    private long currentBackPressedTime = 0;
    private static final int BACK_PRESSED_INTERVAL = 2000;

    public abstract void afterCreate(Bundle savedInstanceState);
    public String getActionBarSubTitle(){
        return "";
    }
    public abstract String getActionBarTitle();
}
