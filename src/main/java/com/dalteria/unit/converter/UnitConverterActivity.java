/*
 * Hosts the unit converter pages inside MyReaderActivity's tabbed pager. setupViewPager places a
 * length converter fragment and a weight converter fragment in the adapter. refreshActionBarTitle
 * repositions the floating action button and picks its icon from the current page. Directory
 * selections from fragments are passed on to the selected fragment.
 */
package com.dalteria.unit.converter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.ext.MyReaderActivity;

public class UnitConverterActivity extends MyReaderActivity implements OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setupViewPager(ViewPager viewPager) {
        // Pages appear in the order they are added, so index 0 is the length converter and index 1
        // the weight converter; the page checks in refreshActionBarTitle rely on this order.
        MyReaderAdapter adapter = new MyReaderAdapter(getSupportFragmentManager());
        adapter.addFragment(new LengthConverterFragment(), "长度换算");
        adapter.addFragment(new WeightConverterFragment(), "重量换算");
        viewPager.setAdapter(adapter);

    }

    public TabLayout setupWithViewPager(ViewPager viewPager){
        TabLayout tabLayout = super.setupWithViewPager(viewPager);
        // Returns the base class's tab layout unchanged when there is no tab layout, pager or
        // function_filter.
        if(tabLayout==null || viewPager==null || function_filter==null)
            return tabLayout;
        if(function_filter!=null && function_filter.length()>0){
            for(int i=0;i<tabLayout.getTabCount();i++){
            }
        }
        return tabLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fileserver_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getFabGoneDelay() {
        return -1; // disable gone
    }

    @Override
    protected String getReceiverName() {
        return "com.dalteria.myreader.func.fileserver.RECEIVER";
    }

    @Override
    public void onSelectDirectory(String path) {
        // The path is forwarded only when a fragment is selected, so a selection made with no
        // active page is dropped.
        if(getSelectedFragment() != null)
            getSelectedFragment().onSelectDirectory(path);
    }

    @Override
    public boolean appBarAutoCollapse() {
        return true;
    }

    @Override
    public void refreshActionBarTitle() {
        super.refreshActionBarTitle();
        ViewPager viewPager = findViewById(R.id.viewpager);
        // Returns early when the pager holds at most one child view; this counts attached page
        // views, not adapter items.
        if(viewPager==null || viewPager.getChildCount()<=1)
            return;
        int currentPagePos = viewPager.getCurrentItem();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if(fab == null)return;
        ViewGroup.LayoutParams layoutParams = fab.getLayoutParams();
        ((CoordinatorLayout.LayoutParams)layoutParams).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        if(currentPagePos==0)
            fab.setImageResource(R.drawable.ic_add_96);
        else if(currentPagePos==1)
            fab.setImageResource(R.drawable.ic_scan_96);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
