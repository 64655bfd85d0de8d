/*
 * Collects one or more download links typed or pasted into a single text field, one per line, and
 * hands them back to the caller. A text watcher keeps the save button enabled only while the field
 * has text and flips the paste button's label between paste and clear, and pasteButtonClick reads
 * that label to choose its action. On OK, okButtonClick splits the text into lines, accepts either
 * a plain link or a "[name==link]" entry, and startSave writes a CSV-encoded map into the
 * launching intent before finishing through MyBLEChatHelper.
 */
package com.dalteria.share.fileserver;

import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myreader.utils.PatternUtils;

import java.util.HashMap;
import java.util.Map;

public class AddUrlActivity extends AppCompatActivity {
    private Button btn_save, btn_paste;
    private MyTextInputLayout mt_url;
    private CheckBox ck_image, ck_video;

    private String origurl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.enter_url_to_download);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.activity_add_offline);

        btn_save = findViewById(R.id.unBlack_btn);
        btn_save.setEnabled(false);

        btn_paste = findViewById(R.id.addBlackUrl_btn);

        mt_url = findViewById(R.id.mti_url);

        ck_image = findViewById(R.id.ck_hosturl);
        ck_video = findViewById(R.id.ck_video);
        ck_image.setVisibility(View.GONE);
        ck_video.setVisibility(View.GONE);

        origurl = mt_url.getValue().toString().trim();

        mt_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save button follows emptiness only; the URL patterns are checked just once,
                // at creation.
                if(mt_url.getText().length()==0){
                    btn_save.setEnabled(false);
                } else{
                    btn_save.setEnabled(true);
                }

                // pasteButtonClick compares the button's text with clear_str, so this label is
                // also the mode switch between clearing and pasting.
                btn_paste.setText(getResources().getString(mt_url.getText().length() == 0? R.string.paste_str : R.string.clear_str));
            }
        });

        btn_save.setEnabled(
                PatternUtils.matchesUrl(origurl) ||
                PatternUtils.matchesBatchUrl(origurl));
    }

    public void cancelButtonClick(View view) {
        MyBLEChatHelper.cancelFinish(this, getIntent());
    }

    public void pasteButtonClick(View view) {
        if (btn_paste.getText().toString().equals(getString(R.string.clear_str))){
            mt_url.setText("");
            return;
        }

        // Clipboard text is appended only when it matches a single or batch URL pattern; anything
        // else is ignored without feedback.
        String clip = MyBLEChatHelper.getClipboardText(this);
        if (PatternUtils.matchesUrl(clip) ||
                PatternUtils.matchesBatchUrl(clip)) {
            if (mt_url.getEditText().getText().length() == 0) {
                mt_url.getEditText().append(clip);
            } else {
                // Joins with a line break so okButtonClick's split turns each paste into its own
                // entry.
                mt_url.getEditText().append(lineSeparator() + clip);
            }
        }
    }

    public void okButtonClick(View view) {
        // A -1 default means the launching intent carried no notification to dismiss.
        int id = getIntent().getIntExtra("NOTIFICATION_ID", -1);
        if (id != -1) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }

        origurl = mt_url.getValue().toString().trim();
        // Runs of CR/LF count as one break, so "a\r\n\r\nb" yields ["a", "b"]; an empty leading
        // element is skipped by the length checks below.
        String [] split = origurl.split("[\\r\\n]+");
        for (String url : split) {
            if (url.length() > 0 && url.matches("\\[.*?==.*?\\]")) {
                String[] name_url = url.replaceAll("[\\[|\\]]", "").split("==");
                if (name_url.length > 2)
                    startSave(name_url[1] + "==" + name_url[2], name_url[0], false);
                else if (name_url.length > 1) // "[T==]" names no link
                    startSave(name_url[1], name_url[0],  false);
            } else if (url.length() > 0) {
                startSave(url, "",false);
            }
        }
    }

    /**
     * Every call replaces the EXTRA_DATA extra on the same intent with a map of TYPE "fileserver"
     * and DATA set to the link, then asks MyBLEChatHelper to finish with RESULT_OK.
     */
    private void startSave(String url, String urlpath, boolean webPage){
        Map<String,String> hashmap = new HashMap<String, String>();
        hashmap.put("TYPE","fileserver");
        hashmap.put("DATA",url);
        getIntent().putExtra("EXTRA_DATA", CsvUtil.mapToCsv(hashmap));
        MyBLEChatHelper.okFinish(this, getIntent(), RESULT_OK);
    }

    public void clearButtonClick(View view) {
        mt_url.setText("");
    }

    /**
     * Uses the platform separator, "\n" on Android, which the CR/LF split in okButtonClick
     * accepts.
     */
    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }
}
