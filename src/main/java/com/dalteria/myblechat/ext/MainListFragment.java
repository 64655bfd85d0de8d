/*
 * Lists registered screens as rows that open the matching Activity when tapped. Static maps,
 * filled by registerActivity and shared by every instance, hold a class and an image resource ID
 * under the same display name. When the view is created, the map keys are copied into a list for a
 * RecyclerView adapter. Each row shows the name and image, and a tap starts the registered
 * Activity with the name as an extra. onCreate may also start a clipboard service, and onResume
 * reads a one-shot "#"-separated filter passed to the constructor.
 */
package com.dalteria.myblechat.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.services.ClipBoardService;
import com.dalteria.myblechat.utils.PreferencesUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainListFragment extends Fragment {
    public final static String EXTRA_FILTER = "function_filter";
    public final static String EXTRA_ARGS = "function_args";
    public final static String EXTRA_NAME = "function_name";
    public final static String EXTRA_TAGS = "function_tags";
    public final static String EXTRA_QUERY = "function_query";
    /**
     * Shared by every instance. LinkedHashMap keeps registration order, which becomes row order;
     * registering an existing name again replaces its class but keeps its original position.
     */
    static Map<String, Class<? extends Activity>> activities = new LinkedHashMap<>();
    /**
     * Keyed by the same names as activities, so both maps must be filled together through
     * registerActivity.
     */
    static Map<String, Integer> activitieImages = new LinkedHashMap<>();

    private RecyclerView recyclerView;
    private Snackbar snackbar;
    private String filter;
    private DirectoryChooserFragment mDirDialog;
    private FileChooserFragment mFileDialog;

    public MainListFragment() {
    }

    /**
     * The filter is read and then cleared in onResume.
     */
    public MainListFragment(String filter) {
        this.filter = filter;
    }

    /**
     * Binds a list of registered names to rows; names are resolved against the static maps at bind
     * and click time, not copied into the adapter.
     */
    public static class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {
        /**
         * Only a scratch holder for the theme lookup in the constructor.
         */
        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<String> mValues;

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public final TextView mTextView;
            public String mBoundString;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mImageView = view.findViewById(R.id.avatar);
                mTextView = view.findViewById(android.R.id.text1);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mTextView.getText();
            }
        }

        public String getValueAt(int position) {
            return mValues.get(position);
        }

        public SimpleStringRecyclerViewAdapter(Context context, List<String> items) {
            // Resolves the theme's selectableItemBackground to a resource ID once;
            // onCreateViewHolder applies it to every new row so rows show touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Views are recycled, so the key and click listener are reset on every bind rather
            // than once in onCreateViewHolder.
            final String key = mValues.get(position);
            holder.mBoundString = key;
            holder.mTextView.setText(key);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, activities.get(key));
                    intent.putExtra(MainListFragment.EXTRA_NAME, holder.mBoundString);
                    // Lets startActivity work whether or not the view's context is an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // Loads the image resource ID registered under this name into the row's avatar, scaled
            // with fitCenter.
            Glide.with(holder.mImageView.getContext()).load(activitieImages.get(key)).fitCenter().into(holder.mImageView);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_funclist_list, container, false);
        // The layout root must itself be a RecyclerView, or this cast throws ClassCastException.
        this.recyclerView = (RecyclerView) view;
        this.setupRecyclerView((RecyclerView) view);
        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets a snapshot of the names registered so far; names registered later
        // appear only after the view is created again.
        recyclerView.setAdapter(new SimpleStringRecyclerViewAdapter(getActivity(), getInstalledActivities()));
    }

    /**
     * Writes both maps under one name; a second call with the same name overwrites the earlier
     * class and image.
     */
    public static void registerActivity(String name, Class activity, int imageResId) {
        activities.put(name, activity);
        activitieImages.put(name, imageResId);
    }

    private List<String> getInstalledActivities() {
        // toArray copies the keys, so the returned fixed-size list does not change when the map
        // changes later.
        return Arrays.asList(activities.keySet().toArray(new String[0]));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so the service starts on every onCreate unless the preference was
        // turned off.
        boolean notify_clipboard = PreferencesUtils.getBoolean(getContext(), "notify_clipboard", true);
        if (notify_clipboard) {
            Intent service = new Intent();
            service.setClass(getContext(), ClipBoardService.class);
            getContext().startService(service);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the part after the first "#" is examined. For example, "menu#exportfeed" splits
        // into ["menu", "exportfeed"], and the case-insensitive match uses prop[1]. A filter with
        // no "#" is left set.
        if (filter != null && filter.length() > 0) {
            String[] prop = filter.split("#");
            if (prop.length > 1) {
                if ("importoffline".equalsIgnoreCase(prop[1])
                        || "exportoffline".equalsIgnoreCase(prop[1])
                        || "importofflinetask".equalsIgnoreCase(prop[1])
                        || "exportofflinetask".equalsIgnoreCase(prop[1])
                        || "importfeed".equalsIgnoreCase(prop[1])
                        || "exportfeed".equalsIgnoreCase(prop[1])
                ) {

                } else if ("defaultmenu".equalsIgnoreCase(prop[1])) {

                }
                // Cleared so the same filter is handled at most once, not again on later resumes.
                filter = null;
            }
        }
    }

    public void onSelectDirectory(final String path) {
        if (mDirDialog != null) {
            mDirDialog.dismiss();
            // The operation type is read from the dialog after dismissing it; the background task
            // runs only for type 3.
            final int operType = mDirDialog.getOperType();
            if (operType == 3) {
                new AsyncTask<String, Integer, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String s) {
                    }
                }.execute("");
            }
        }
    }

    /**
     * Uses MessageFormat placeholders. For example, format("{0} of {1}", 2, 5) gives "2 of 5".
     */
    public String format(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    public void onSelectFiles(File[] file) {
        if (mFileDialog != null) {
            mFileDialog.dismiss();
            // Only operation type 4 starts the background task.
            final int operType = mFileDialog.getOperType();
            if (operType == 4) {
                new AsyncTask<String, Integer, String>() {

                    @Override
                    protected String doInBackground(String... strings) {
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String s) {
                    }
                }.execute("");
            }
        }
    }

    /**
     * Dismisses whichever chooser dialogs have been assigned; a null dialog is skipped.
     */
    public void onCancelChooser() {
        if (mDirDialog != null) {
            mDirDialog.dismiss();
        }
        if (mFileDialog != null) {
            mFileDialog.dismiss();
        }
    }

    public String mFormat(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    public boolean okPressed() throws Exception {
        return true;
    }

    /**
     * Returns true for the export and import menu IDs so the caller treats them as handled, and
     * false for every other ID.
     */
    public boolean onOptionsItemSelected(int itemId) {
        if (itemId == R.id.action_export
                || itemId == R.id.action_import
        ) {
            return true;
        }
        return false;
    }
}
