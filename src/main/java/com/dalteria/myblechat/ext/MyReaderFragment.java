/*
 * Base class for the pages of a MyReaderActivity. onCreateView inflates the page layout into host
 * and then calls onInit. The activity forwards its buttons, menu items, results, messages and
 * submit steps to the overridable hooks. The page reaches back to the activity's view pager to
 * rename its tab or refresh the action bar title. The default hooks do nothing and report the
 * event as not handled.
 */
package com.dalteria.myblechat.ext;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myblechat.OperationResult;
import com.dalteria.myblechat.app.CrashHandler;

import java.io.File;

/**
 * A page of a MyReaderActivity: its view (host) comes from getMainResourceId(), and the activity's
 * buttons, menu, search and choosers reach the page through these hooks.
 */
public abstract class MyReaderFragment extends Fragment implements OnFragmentInteractionListener {
    protected View host;
    private CharSequence pageTitle;
    private CharSequence tabName;
    private boolean active;

    public abstract int getMainResourceId();

    public abstract void onInit();

    protected abstract void refreshAdapter(String query);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // host is set before onInit, so subclasses can look up their views in it there.
        host = inflater.inflate(getMainResourceId(), container, false);
        onInit();
        return host;
    }

    /** The activity's finish button; true when the page took it. */
    public boolean finishPressed() {
        // Any exception from okPressed is logged and reported as not taken, so the activity's own
        // handling goes on.
        try {
            return okPressed();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            return false;
        }
    }

    /** The activity's apply button. */
    public boolean applyPressed() {
        // The same guard as finishPressed, placed around dkPressed.
        try {
            return dkPressed();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            return false;
        }
    }

    public boolean okPressed() throws Exception {
        return false;
    }

    public boolean dkPressed() throws Exception {
        return false;
    }

    public void cancelPressed() {
    }

    public boolean onOptionsItemClick(MenuItem item) {
        // Forwards the id, so subclasses need to override only the int form.
        return onOptionsItemClick(item.getItemId());
    }

    public boolean onOptionsItemClick(int itemId) {
        return false;
    }

    public boolean onFragmentResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public OperationResult beforeSubmit() throws Exception {
        return null;
    }

    public OperationResult onSubmit(OperationResult operationResult) throws Exception {
        return operationResult;
    }

    public void handleMessage(Message msg) {
    }

    public void setActive(boolean active) {
        // onPageSelected fires only on a change from inactive to active. Calling setActive(true)
        // twice calls it once, and setActive(false) never calls it.
        boolean selected = active && !this.active;
        this.active = active;
        if (selected) onPageSelected();
    }

    public boolean isActive() {
        return active;
    }

    /** Called when the page comes into view; true when it loaded itself then. */
    public boolean onPageSelected() {
        return false;
    }

    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }

    public CharSequence getPageTitle2() {
        // Never null: an unset title reads as an empty string.
        return pageTitle == null ? "" : pageTitle;
    }

    public String getPageSubTitle() {
        return "";
    }

    public CharSequence getTabName() {
        return tabName;
    }

    /** Renames this page's tab. */
    public void setTabName(String tabName) {
        this.tabName = tabName;
        // Outside a MyReaderActivity whose pager uses a MyReaderAdapter, only the field changes.
        if (getActivity() instanceof MyReaderActivity) {
            MyReaderActivity activity = (MyReaderActivity) getActivity();
            if (activity.viewPager != null && activity.viewPager.getAdapter() instanceof MyReaderActivity.MyReaderAdapter) {
                MyReaderActivity.MyReaderAdapter adapter = (MyReaderActivity.MyReaderAdapter) activity.viewPager.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Pages are matched by identity, and notifyDataSetChanged makes the pager
                    // redraw its titles.
                    if (adapter.getItem(i) == this) adapter.setPageTitle(i, tabName);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void refreshActionBarTitle() {
        if (getActivity() instanceof MyReaderActivity) {
            ((MyReaderActivity) getActivity()).refreshActionBarTitle();
        }
    }

    public void titleBarDoubleClick() {
    }

    @Override
    public void onSelectDirectory(String path) {
    }

    @Override
    public void onSelectFiles(File[] files) {
    }

    @Override
    public void onCancelChooser() {
    }
}
