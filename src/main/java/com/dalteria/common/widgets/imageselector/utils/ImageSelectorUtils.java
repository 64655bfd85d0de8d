/*
 * Opens a picker screen that lists the device's .jpg, .jpeg, .png and .gif files, lets the user
 * tick them, and returns the ticked paths to the caller through onActivityResult. openPhoto passes
 * the mode and the limit as intent extras. The nested activity reads them back, builds its list,
 * and sets the result when OK is pressed.
 */
package com.dalteria.common.widgets.imageselector.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalteria.common.selector.FileInfo;
import com.dalteria.myblechat.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures on the device; the caller gets their paths under "select_result".
 */
public class ImageSelectorUtils {
    public static final String SELECT_RESULT = "select_result";

    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        // The keys "single" and "max" must match the ones onCreate reads; the result comes back
        // under requestCode, with the paths stored under SELECT_RESULT.
        intent.putExtra("single", isSingle);
        intent.putExtra("max", maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The list of pictures, ticked one by one up to the most asked for. */
    public static class ImageSelectorActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When an extra is absent, the screen uses multiple choice and a limit of 9 pictures.
            final boolean single = getIntent().getBooleanExtra("single", false);
            final int max = getIntent().getIntExtra("max", 9);
            final List<String> paths = new ArrayList<>();
            for (FileInfo info : FileUtils.getSpecificTypeFiles(this, new String[]{".jpg", ".jpeg", ".png", ".gif"})) {
                paths.add(info.getFilePath());
            }
            final ListView list = new ListView(this);
            // Single mode lets the list hold only one checked row at a time.
            list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
            Button ok = new Button(this);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(v -> {
                ArrayList<String> result = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                // Positions are walked in list order and the loop stops once max paths are taken,
                // so ticks past the limit are dropped. With max 2 and rows 1, 4 and 6 ticked, the
                // result holds rows 1 and 4.
                for (int i = 0; i < paths.size() && result.size() < max; i++) {
                    if (checked.get(i)) result.add(paths.get(i));
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECT_RESULT, result));
                finish();
            });
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(ok);
            // A height of 0 with weight 1 lets the list fill the space below the button.
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
        }
    }
}
