/*
 * Lets the user type or paste one or more links and saves each one as a share row. onCreate fills
 * the field from the launching intent. A text watcher keeps saving enabled only while the field
 * has text and switches the second button between paste and clear. okButtonClick splits the text
 * into lines and hands each non-empty line to startSave, which writes the row through
 * DataBaseProxy, shows a toast and calls MyBLEChatHelper.okFinish.
 */
package com.dalteria.myblechat.ext;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.util.Collections;

public class AddToShareActivity extends AppCompatActivity {
    private MyTextInputLayout mt_url;

    private Button btn_save;
    private Button btn_paste;

    private CheckBox ck_image;
    private CheckBox ck_video;

    /**
     * Last trimmed text of the field, taken at the end of setup and again when saving.
     */
    private String origurl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.enter_url_to_offline);
        PreferenceManager.setDefaultValues(this,R.xml.preferences, false);
        setContentView(R.layout.activity_add_share);

        btn_save = (Button)findViewById(R.id.unBlack_btn);
        btn_save.setEnabled(false);
        btn_paste = (Button)findViewById(R.id.addBlackUrl_btn);
        mt_url = (MyTextInputLayout)findViewById(R.id.mti_url);

        // The app's own "myblechat.EXTRA_TEXT" extra wins when it is non-empty. Otherwise the
        // standard Intent.EXTRA_TEXT is used, or an empty field if that is absent too.
        Object obj = getIntent().getExtras().get("myblechat.EXTRA_TEXT");
        if (obj != null && String.valueOf(obj).length() > 0) {
            mt_url.setText(String.valueOf(obj));
        } else {
            Object obj2 = getIntent().getExtras().get(Intent.EXTRA_TEXT);
            mt_url.setText(obj2 == null ? "" : String.valueOf(obj2));
        }

        ck_image = (CheckBox)findViewById(R.id.ck_hosturl);
        ck_image.setChecked(true);

        ck_video = (CheckBox)findViewById(R.id.ck_video);

        origurl = mt_url.getValue().toString().trim();

        TextWatcher urlWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mt_url.getText().length()==0) {
                    btn_save.setEnabled(false);
                }else {
                    btn_save.setEnabled(true);
                }
                btn_paste.setText(getResources().getString(mt_url.getText().length()==0?R.string.paste_str:R.string.clear_str));
            }
        };
        mt_url.addTextChangedListener(urlWatcher);
        // The link handed in is set before the watcher, so its rule is applied once here: saving
        // starts enabled, and the paste button offers clearing, when there is one.
        urlWatcher.afterTextChanged(null);
    }

    public void cancelButtonClick(View view){
        MyBLEChatHelper.cancelFinish(this, getIntent());
    }
    public void pasteButtonClick(View view){
        // The button label acts as the mode switch: the watcher shows the clear text whenever the
        // field is non-empty, so a tap then clears instead of pasting.
        if(btn_paste.getText().toString().equals(getString(R.string.clear_str))){
            mt_url.setText("");
            return ;
        }

        String mPasteStr= MyBLEChatHelper.getClipboardText(this);
        if(mt_url.getEditText().getText().length()==0) {
            mt_url.getEditText().append(mPasteStr);
        }else{
            mt_url.getEditText().append((lineSeparator()) + mPasteStr);
        }
    }
    public void okButtonClick(View view){
        // -1 means the caller passed no notification; otherwise that notification is dismissed
        // before saving.
        int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        if(-1 != notificationId){
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        origurl = mt_url.getValue().toString().trim();
        // Any run of \r and \n characters separates entries, so blank lines between links produce
        // no entries.
        String[] splits = origurl.split("[\\r\\n]+");
        for(String splitStr : splits){
            // Example: "[News==L]" matches, loses its brackets to become "News==L" and splits into
            // ["News","L"], saving link L with title News. "[T==u==v]" splits into three parts and
            // saves link "u==v" titled T. The character class also strips any '|' in the line.
            if(splitStr.length() > 0&&splitStr.matches("\\[.*?==.*?\\]")){ //[title==url]
                String[] titles = splitStr.replaceAll("[\\[|\\]]", "").split("==");
                if(titles.length > 2){
                    startSave(titles[1]+"=="+titles[2],titles[0], true); //有两个==,则拼接在一起
                }else if (titles.length > 1) { // "[T==]" names no link
                    startSave(titles[1], titles[0], true);
                }
            }else if(splitStr.length() > 0){ //直接Link
                // A line without the bracket form is saved as the link itself, with no title.
                startSave(splitStr, "", false);
            }
        }

    }

    public void clearButtonClick(View view){
        mt_url.setText("");
    }

    /**
     * * 换行符
     * * Linux: \n
     * * windows: \r\n
     * * Mac OS: \r
     */
    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * Keeps the link among the shares (table Mr_FileServer, one row a link); flag says a title came
     * with it, else the link is its own title.
     */
    private void startSave(final String origurl, final String title, final boolean flag) {
        Mr_FileServer share = new Mr_FileServer();
        share.setUrl(origurl);
        // The share lists show a row by its location and open it through its uri: both are the link.
        share.setLocation(origurl);
        share.setFileUri(Uri.parse(origurl));
        // A bracketed line with an empty title, such as "[==L]", splits into ["","L"] and also
        // falls back to the link as its title.
        share.setTitle(flag && title.length() > 0 ? title : origurl);
        // dbReplace gets the link as its Mr_FileServer.URL match value. The toast and okFinish
        // that follow run once per saved line.
        DataBaseProxy.getInstance(this).dbReplace(share, Collections.singletonMap(Mr_FileServer.URL, origurl));
        ToastUtils.show(this, "已保存:" + share.getTitle());
        MyBLEChatHelper.okFinish(this, getIntent(), RESULT_OK);
    }
}
