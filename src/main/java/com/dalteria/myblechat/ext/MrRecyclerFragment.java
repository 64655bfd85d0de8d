/*
 * Base fragment that turns its host view into a vertically scrolling list and manages it for
 * subclasses. onInit sets up the RecyclerView, and onPause/onResume save and restore the first
 * fully visible row around an adapter refresh. Results from editing screens are routed to the
 * IViewAdapter as refresh, add, update or delete, and search results become a CSV query for
 * refreshAdapter. A contextual action mode tracks selected adapter positions in positionSet. Its
 * delete action collects the selected rows' maps and passes them to doDeleteActionModel, which
 * calls deleteItem for each.
 */
package com.dalteria.myblechat.ext;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.IProtectedClass;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.OperationResult;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.utils.ToastUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ActionMode.Callback itself, so it is both the starter and the callback of its
 * multi-select mode.
 */
public abstract class MrRecyclerFragment extends MyReaderFragment implements ActionMode.Callback, IProtectedClass {
    protected RecyclerView recyclerView;
    protected String searchQuery = "";
    protected int hScrollPosition = -1;
    /**
     * Stays -1 until the first onPause, and is also -1 when the layout manager is not linear or no
     * row is fully visible.
     */
    protected int vScrollPosition = -1;
    protected ActionMode actionMode;
    /**
     * Holds adapter positions, not item data, so positions must still match the adapter when the
     * delete action reads them.
     */
    protected Set<Integer> positionSet = new HashSet<>();

    public String TAG() {
        return getClass().getSimpleName();
    }

    @Override
    public void onInit() {
        // The host view must be a RecyclerView. getMainResourceId supplies a layout whose root is
        // one, as MainListFragment's cast relies on.
        recyclerView = (RecyclerView) host;
        setupRecyclerView(recyclerView);
        // Subclasses can return null from getItemDecoration to skip the divider.
        RecyclerView.ItemDecoration itemDecoration = getItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        registerTouchEvent(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public @Nullable
    RecyclerView.ItemDecoration getItemDecoration() {
        // Orientation 1 is vertical, matching the vertical LinearLayoutManager set in
        // setupRecyclerView.
        return new DividerItemDecoration(getContext(), 1);
    }

    protected synchronized DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(getContext());
    }

    protected int findFirstVisibleItemPosition() {
        int ret = -1;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // Only a completely visible row counts, so a top row that is partly scrolled off is
            // skipped and the next full row is saved.
            ret = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        return ret;
    }

    protected void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
    }

    @Override
    public CharSequence getPageTitle2() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                // With 12 items this gives "[12项]".
                return String.format("[%s项]", recyclerView.getAdapter().getItemCount());
            }
        }
        return "";
    }

    @Override
    public String getPageSubTitle() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                return String.format("大约 %s 项", recyclerView.getAdapter().getItemCount());
            }
        }
        return "";
    }


    public void titleBarDoubleClick() {
        // Posted so the scroll runs after any pending layout pass.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        this.vScrollPosition = findFirstVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only when onPageSelected() returns false and no adapter is set yet, so
        // refreshAdapter runs here at most until an adapter exists.
        if (canRefresh()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshAdapter(searchQuery);
                        recyclerView.scrollToPosition(vScrollPosition);
                        refreshActionBarTitle();
                    } catch (Exception e) {
                       // Exceptions from the refresh go to CrashHandler instead of escaping the
                       // posted Runnable.
                       CrashHandler.getInstance().handleException(e);
                    }
                }
            });
        }
    }

    protected boolean canRefresh() {
        return !onPageSelected() && recyclerView.getAdapter() == null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MyBLEChatHelper.REQ_FOR_RESULT == requestCode) {
            if (resultCode == Activity.RESULT_OK) { //OK表示进行过改动操作
                // A missing RET_CODE yields -1 and falls through when it matches none of the
                // constants below; only the title is then refreshed.
                int code = data.getIntExtra("RET_CODE", -1);
                if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    if (code == MyBLEChatHelper.RET_REFRESH) {
                        this.vScrollPosition = getVertScrollPosition();
                        this.refreshAdapter("");
                    } else if (code == MyBLEChatHelper.RET_ADD) {
                        // The new row's fields arrive as CSV in RET_DATA and are turned into a
                        // map; the -1 position is interpreted by the adapter.
                        adapter.addItem(-1, CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
                    } else if (code == MyBLEChatHelper.RET_UPDATE) {
                        Object pos = data.getExtras().get("#myblechat.EXTRA_POSITION");
                        // isNumeric accepts only digit strings, so "-1" or an empty value returns
                        // early, which also skips the title refresh.
                        if (pos == null || !StringUtils.isNumeric(pos.toString())) {
                            return;
                        }
                        adapter.updateItem(Integer.valueOf(pos.toString()), CsvUtil.csvToMap(data.getStringExtra("RET_DATA")));
                    } else if (code == MyBLEChatHelper.RET_DELETE) {
                        Object pos = data.getExtras().get("#myblechat.EXTRA_POSITION");
                        if (pos == null || !StringUtils.isNumeric(pos.toString())) {
                            return;
                        }
                        adapter.removeItem(Integer.valueOf(pos.toString()));
                    }
                }
            }
            // Runs for every result with this request code that gets past the early returns,
            // including cancelled results.
            refreshActionBarTitle();
        } else if (MyBLEChatHelper.REQUEST_CODE_SEARCH == requestCode) {
            if (resultCode == Activity.RESULT_OK) { //OK表示进行过改动操作
                int code = data.getIntExtra("RET_CODE", -1);
                if (code == MyBLEChatHelper.REQUEST_CODE_SEARCH) {
                    String[] selectionArgs = data.getStringArrayExtra("RET_DATA_ARRAY");
                    if (selectionArgs != null) {
                        // The selection arguments are joined into one CSV string and used as the
                        // query for refreshAdapter.
                        this.refreshAdapter(CsvUtil.stringArrayToCsv(selectionArgs));
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        if (itemId == R.id.action_mulitchoice || itemId == R.id.action_actionMode) {
            if (this.getActivity() instanceof AppCompatActivity) {
                // startSupportActionMode calls onCreateActionMode on this fragment before
                // returning the mode.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
        }
        return super.onOptionsItemClick(itemId);
    }

    /**
     * Requires an active action mode, since actionMode is dereferenced without a check.
     */
    protected void addOrRemove(View view, int position) {
        if (positionSet.contains(position)) {
            positionSet.remove(position);
        } else {
            positionSet.add(position);
        }
        if (positionSet.size() == 0) {
            // Finishing triggers onDestroyActionMode, which clears the set and redraws every row.
            actionMode.finish();
        } else {
            // With 3 positions selected the title becomes "3 项已选择".
            actionMode.setTitle(positionSet.size() + " 项已选择");
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_selectall:
                IViewAdapter viewAdapter = (IViewAdapter) recyclerView.getAdapter();
                // Adds every position from 0 to getItemCount() - 1, then redraws all rows so each
                // one shows as selected.
                for (int i = 0; i < viewAdapter.getItemCount(); i++) {
                    positionSet.add(i);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                actionMode.setTitle(positionSet.size() + " 项已选择");
                return true;
            case R.id.menu_deselectall:
                positionSet.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
                actionMode.setTitle(positionSet.size() + " 项已选择");
                return true;
            case R.id.menu_delete:
                Set<Map<String, String>> objectSet = new HashSet<>();
                IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                // The maps go into a HashSet, so rows with equal contents collapse into one entry
                // and the count passed on can be smaller than the number of selected positions.
                for (Integer position : positionSet) {
                    objectSet.add(adapter.getData(position));
                }
                this.doDeleteActionModel(objectSet);
                refreshActionBarTitle();
                // Finishing the mode clears positionSet through onDestroyActionMode.
                mode.finish();
                return true;
            default:
                break;
        }
        return false;
    }

    public boolean isItemSelected(int position) {
        return positionSet.contains(position);
    }

    /**
     * Calls deleteItem once per map, then reloads with an empty query so rows deleted by a
     * subclass disappear. The toast count is the number of distinct maps.
     */
    public void doDeleteActionModel(Set<Map<String, String>> selectionSet) {
        ToastUtils.show(getContext(), String.format("开始删除%s项数据...", selectionSet.size()));
        for (Map<String, String> objectMap : selectionSet) {
            deleteItem(objectMap);
            refreshActionBarTitle();
        }
        this.refreshAdapter("");
        refreshActionBarTitle();
    }

    /**
     * Subclasses override this to delete the row. The base version only refreshes the title and
     * reports success.
     */
    public boolean deleteItem(Map<String, String> item) {
        refreshActionBarTitle();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Accepts only one mode at a time; while actionMode is set, a new mode is refused by
        // returning false.
        if (actionMode == null) {
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_mulitchoice, menu);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false, meaning the menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reset so the next onCreateActionMode accepts a new mode.
        actionMode = null;
        positionSet.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public int getVertScrollPosition() {
        return vScrollPosition;
    }

    public void scrollToPosition(int position) {
        this.recyclerView.scrollToPosition(position);
    }

    @Deprecated
    public String format(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    public String mFormat(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    /**
     * Uses printf-style patterns, unlike mFormat. For example, sFormat("%d of %d", 2, 5) gives "2
     * of 5".
     */
    public String sFormat(String pattern, Object... arguments) {
        return String.format(pattern, arguments);
    }

    public String getStr(int res) {
        return getString(res);
    }

    @Override
    public int getMainResourceId() {
        // Shared with MainListFragment, so the root of this layout must stay a RecyclerView for
        // onInit's cast.
        return R.layout.fragment_funclist_list;
    }

    @Override
    public OperationResult beforeSubmit() throws Exception {
        // Returns null, meaning no result, unless a subclass overrides it.
        return null;
    }

    @Override
    public OperationResult onSubmit(OperationResult operationResult) throws Exception {
        return null;
    }

    /**
     * A hook for subclasses, called at the end of onInit after the decoration is added; empty by
     * default.
     */
    protected void registerTouchEvent(View host) {
    }

    public boolean showSeparatorLine() {
        return true;
    }
}
