/*
 * Lets the user edit the tag list of one record and save it back. The record arrives as a
 * CSV-encoded map in the "CSV_MAP" extra, and its "tags" entry fills the editable offline_tags
 * layout. Clicking a tag in the history or recommended layouts appends it to that list. Tags added
 * through the offline adapter's notifyItemAdd are also prepended to a history CSV kept in
 * preferences under "history_tags". Saving updates the database row whose "_id" matches, returns
 * the new attributes as CSV in "RET_DATA", and finishes the activity.
 */
package com.dalteria.common.widgets.flowtag;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.ext.AbstractMainActivity;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TagManageActivity extends AbstractMainActivity {
    /*离线标签，指从其它页面传递过来的标签集合*/
    private FlowTagLayout offline_tags;
    /**
     * Read-only sources: a click on either one appends the tag to offline_tags, and neither shows
     * an add button.
     */
    private FlowTagLayout history_tags;
    private FlowTagLayout recommend_tags;

    private TagAdapter<String> mOfflineTagAdapter;
    private TagAdapter<String> mHistoryTagAdapter;
    private TagAdapter<String> mRecommandTagAdapter;

    /**
     * Parsed record attributes; "tags" seeds the offline list and "_id" selects the row that
     * doSave updates, so it must be set before either is read.
     */
    private Map<String ,String> itemValueMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_manage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        itemValueMap = CsvUtil.csvToMap(getIntent().getStringExtra("CSV_MAP"));

        offline_tags = (FlowTagLayout) findViewById(R.id.offline_tags);
        history_tags = (FlowTagLayout) findViewById(R.id.history_tags);
        recommend_tags = (FlowTagLayout) findViewById(R.id.recommend_tags);

        // Editable adapter: a long press removes the tag, and adding a new tag also records it in
        // the history.
        mOfflineTagAdapter = new TagAdapter<String>(this) {

            @Override
            public void onLongClick(View convertView, int position) {
                String item = this.getItem(position);
                mOfflineTagAdapter.remove(item);
                ToastUtils.show(TagManageActivity.this,"标签删除成功："+item);
            }

            @Override
            public void notifyItemAdd(View anchor, String text) {
                super.notifyItemAdd(anchor, text);
                // Runs after the base class handles the add, so the tag is stored in history as
                // well as shown.
                addHistoryTag(text);
            }
        };
        //可添加按钮
        mOfflineTagAdapter.canAdd(true);
        offline_tags.setTagCheckedMode(1);
        offline_tags.setAdapter(mOfflineTagAdapter);


        // Clicking a history tag copies it into the offline list; the history itself does not
        // change.
        mHistoryTagAdapter = new TagAdapter<String>(this) {
            @Override
            public void onItemClick(View convertView, int position) {
                String item = this.getItem(position);
                mOfflineTagAdapter.add(item);
            }

            //自定义添加按钮的内容
            protected View buildAddBtn(){
                View v = null;
                EditText text = v.findViewById(R.id.tv_tag);
                text.setText("长按清空");
                text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PreferencesUtils.putString(TagManageActivity.this,"history_tags","");
                        initHistoryTags();
                        ToastUtils.show(getApplicationContext(),"已清除标签历史记录");
                        return true;
                    }
                });
                return null;
            }
        };
        mHistoryTagAdapter.canAdd(false);
        history_tags.setAdapter(mHistoryTagAdapter);

        mRecommandTagAdapter = new TagAdapter<String>(this) {
            @Override
            public void onItemClick(View convertView, int position) {
                String item = this.getItem(position);
                mOfflineTagAdapter.add(item);
            }
        };
        mRecommandTagAdapter.canAdd(false);
        recommend_tags.setAdapter(mRecommandTagAdapter);




        // A blank or missing "tags" value leaves the offline list empty and only refreshes it.
        String tags = itemValueMap.get("tags");
        if(StringUtils.isNoneBlank(tags) && StringUtils.isNoneBlank(tags.trim())){
            List<String> tagList = new ArrayList<>();
            tagList.addAll(Arrays.asList(Mr_FileServer.getTags(tags)));
            mOfflineTagAdapter.onlyAddAll(tagList);
        }else{
            mOfflineTagAdapter.notifyDataSetChanged();
        }

        // Called only after all three adapters exist, because both init methods fill an adapter.
        initHistoryTags();
        initRecommandTags();
    }

    /**
     * Prepends newTag to the stored history CSV. It does nothing when newTag is null or its text
     * already appears anywhere in the stored CSV string.
     */
    private void addHistoryTag(String newTag){
        String oldTagsCsv = PreferencesUtils.getString(this,"history_tags","");
        if(null != newTag && !oldTagsCsv.contains(newTag)){
            List<String> list = new ArrayList(Arrays.asList(CsvUtil.csvToStringArray(oldTagsCsv)));
            // Caps the history: a 101-entry list is cut to its first 99, and the new tag then
            // makes it 100.
            if(list.size() > 100){
                list = list.subList(0,99);
            }
            if(!list.contains(newTag)){
                list.add(0 ,newTag);
                String csv = CsvUtil.stringArrayToCsv(list.toArray(new String[0]));
                PreferencesUtils.putString(this,"history_tags",csv);
            }
        }
    }
    /**
     * Loads the stored history into the adapter, or hides the whole history section when the
     * stored value is blank.
     */
    private void initHistoryTags(){
        String historyTagsCsv = PreferencesUtils.getString(this,"history_tags");
        if(StringUtils.isNoneBlank(historyTagsCsv)){
            mHistoryTagAdapter.onlyAddAll(Arrays.asList(CsvUtil.csvToStringArray(historyTagsCsv)));
        }else{
            LinearLayout layout = findViewById(R.id.history_tags_layout);
            if(layout != null){
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the current offline tags into a new Mr_FileServer and updates the row matching "_id".
     * It puts that object's attribute map into the launching intent as CSV under "RET_DATA", then
     * hands the intent with result code 2 to okFinish.
     */
    private void doSave(){
        Mr_FileServer mr = new Mr_FileServer();
        mr.setTags(mOfflineTagAdapter.getDataList().toArray(new String[0]));

        Map<String, String> where = new HashMap<>();
        where.put("_id", itemValueMap.get("_id"));
        DataBaseProxy.getInstance(TagManageActivity.this).dbUpdate(mr,where);
        getIntent().putExtra("RET_DATA",CsvUtil.mapToCsv(mr.getAttributeMap()));
        MyBLEChatHelper.okFinish(TagManageActivity.this,getIntent(),2);
    }
    /**
     * Fixed list of 17 recommended tags.
     */
    private void initRecommandTags(){
        List<String> list = new ArrayList<>();
        list.add("读乐乐");
        list.add("独乐乐");
        list.add("星标文章");
        list.add("科技");
        list.add("教育");
        list.add("人工智能");
        list.add("区块链");
        list.add("段子");
        list.add("程序员");
        list.add("Java");
        list.add("Python");
        list.add("鸡汤");
        list.add("任务");
        list.add("漫威");
        list.add("互联网");
        list.add("安卓");
        list.add("情感");

        mRecommandTagAdapter.onlyAddAll(list);
    }

    @Override
    public int getContentView() {
        return 0;
    }

    @Override
    public void afterCreate(Bundle savedInstanceState) {

    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public Fragment getContentFragment() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_tag_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            doSave();
            return true;
        }
        // Empties only the on-screen list; nothing is written to the database until save.
        if (item.getItemId() == R.id.action_delete) {
            /**清空标签*/
            mOfflineTagAdapter.clearAndAddAll(new ArrayList<>());
            return true;
        }
        // Writes an empty history, so the reload takes the blank branch and hides the history
        // section.
        if (item.getItemId() == R.id.action_clear_history) {
            PreferencesUtils.putString(TagManageActivity.this,"history_tags","");
            initHistoryTags();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
