/*
 * Binds a list of string maps to RecyclerView rows. Each row shows the map's "msg_from_ip" as its
 * title and "msg_to_ip" as its status text. Callers can add, replace, merge into or remove entries
 * by position, or remove one by its "msg_id". Each mutation changes mValues first and then sends
 * the matching notify call inside a try, so a failing notify does not abort the list change.
 * RecyclerItemCallBack hears of adds, replacements, merges and progress changes through update,
 * and of row taps through onClick and onLongClick. Subclasses change the layout, the selection
 * test and the image binding by overriding getResourceId, isSelected and onBindImageViewHolder.
 */
package com.dalteria.myblechat.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.myblechat.IProtectedClass;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.SnackbarUtils;

import java.util.List;
import java.util.Map;

/**
 * Recycler view adapter default.
 *
 */
public class DefaultRecyclerViewAdapter extends RecyclerView.Adapter<DefaultRecyclerViewAdapter.ViewHolder>
        implements IViewAdapter, IProtectedClass {

    /**
     * Scratch holder for the theme lookup in the constructor; only its resourceId is kept, in
     * mBackground.
     */
    protected final TypedValue mTypedValue = new TypedValue();
    /**
     * Backing rows, kept by reference from the constructor argument and returned as is by
     * getDataMaps, so changes made through that list skip every notify call.
     */
    protected List<Map<String, String>> mValues;
    protected RecyclerItemCallBack clickListener;
    /**
     * Resource id of the theme's selectableItemBackground; it is set on each inflated row and
     * restored on rows that highlight finds unselected.
     */
    protected int mBackground;
    protected Context context;
    /**
     * Most recently inflated row view, overwritten by each onCreateViewHolder call; updateProgress
     * anchors its snackbar to it.
     */
    protected View mainView;
    /**
     * Row last passed to updateProgress; -1 until then, which makes highlight leave text colours
     * untouched.
     */
    private int activePosition = -1;
    private int mHighlightColor;
    /**
     * Created on the first updateProgress that finds a content view, then reused: later calls only
     * re-show it and change its text.
     */
    private Snackbar snackbar;
    public DefaultRecyclerViewAdapter(Context context, List<Map<String, String>> items, RecyclerItemCallBack clickListener) {
        // The third argument true resolves references, so resourceId holds the final drawable id
        // of the theme attribute.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        this.context = context;
        mBackground = mTypedValue.resourceId;
        mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);

        this.mValues = items;
        this.clickListener = clickListener;
    }

    @Override
    public String getValueAt(int position) {
        // Rows are identified by their "msg_id" entry; the result is null when the map has none.
        return mValues.get(position).get("msg_id");
    }

    @Override
    public boolean removeItem(String msgId) {
        if(msgId == null) return false;
        // Linear scan for the first row whose "msg_id" equals msgId; later rows with the same id
        // stay in the list.
        int position = -1;
        for(int i = 0; i < getItemCount(); i++) {
            if(msgId.equals(getValueAt(i))) {
                position = i; break;
            }
        }
        // position stays -1 when nothing matched, so the method returns false without touching the
        // list.
        if (position >= 0 && getItemCount() > position) {
            mValues.remove(position);
            try {
                notifyItemRemoved(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getData(int position) {
        return mValues.get(position);
    }

    @Override
    public void addItem(int position, Map<String, String> item) {
        // -1 means append: with 3 rows the item goes in at index 3, and the callback also receives
        // 3.
        if (position == -1) {
            position = mValues.size();
        }
        // Any other out-of-range position makes List.add throw before any notify or callback.
        mValues.add(position, item);
        try {
            notifyItemRangeInserted(position, 1);
        } catch (Exception ex) {
            //ignore
        }
        if (clickListener != null) {
            this.clickListener.update(item, position);
        }
    }

    @Override
    public void setItem(int position, Map<String, String> item) {
        // Replaces the whole map, unlike updateItem, which merges into the existing one.
        mValues.set(position, item);
        try {
            this.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clickListener != null) {
            this.clickListener.update(item, position);
        }
    }

    @Override
    public void updateItem(int position, Map<String, String> item) {
        // Positions past the end and null slots are skipped with no notify and no callback.
        if (mValues.size() > position && mValues.get(position) != null) {
            // Merge: keys present in item overwrite the old values, and keys absent from item keep
            // theirs; the callback below receives only the partial item, not the merged map.
            mValues.get(position).putAll(item);
            try {
                this.notifyItemRangeChanged(position, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (clickListener != null) {
                this.clickListener.update(item, position);
            }
        }
    }

    @Override
    public boolean hasItem(String key, String value) {
        for (int i = 0; i < mValues.size(); i++) {
            // Rows lacking the key are skipped, so a null value never counts as a match.
            if (getData(i).get(key) != null && getData(i).get(key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public View getContentView() {
        return mainView;
    }

    @Override
    public void updateProgress(int position, String message) {
        // The snackbar needs a view to anchor to, which exists only after a row has been inflated;
        // before that, only the active-row and callback steps run.
        if(getContentView() != null && getContentView().getContext() != null) {
            if(snackbar == null) {
                snackbar = SnackbarUtils.make(getContentView(), message, Snackbar.LENGTH_INDEFINITE);
            }
            // Shown only when not already visible, so repeated progress calls reuse one indefinite
            // bar.
            if(snackbar != null && !snackbar.isShown()) {
                snackbar.show();
            }
            // A null message leaves the current text in place.
            if(message != null) {
                snackbar.setText(message);
            }
        }

        // Only the new active row is re-notified; the previously active row keeps its colours
        // until it is bound again.
        this.activePosition = position;
        try {
            notifyItemChanged(position);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        if(clickListener != null) {
            // update receives null as the item for progress changes, so callbacks must accept a
            // null map.
            this.clickListener.update(null, position);
        }
    }

    @Override
    public void refreshItems() {
        try {
            // Rebinds every row, with the same exception handling as the other notify calls.
            super.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void removeItem(int position) {
        // Unlike removeItem(String), this sends no callback; an out-of-range position throws
        // before any notify.
        mValues.remove(position);
        try {
            super.notifyItemRemoved(position);
            // Rebinds the rows from position onward, which refreshes the positions captured by
            // their click listeners to the new indices.
            super.notifyItemRangeChanged(position, getItemCount());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<Map<String, String>> getDataMaps() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int resource) {
        // The view type argument is ignored, and every row uses getResourceId's layout; the
        // inflated view is also stored in mainView for updateProgress.
        mainView = LayoutInflater.from(parent.getContext()).inflate(getResourceId(), parent, false);
        mainView.setBackgroundResource(mBackground);
        return new ViewHolder(mainView);
    }

    /**
     * The background is amber for selected rows and the selectable background otherwise. Once a
     * row is active, that row's texts get mHighlightColor and other rows get their title's
     * original colour: with activePosition 2, row 2 turns H2_blue and row 3 reverts to
     * holder.color.
     */
    protected void highlight(ViewHolder holder, int position) {
        if (isSelected(position)) {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFC107"));
        } else {
            holder.itemView.setBackgroundResource(mBackground);
        }
        if (activePosition == -1) {
            return;
        }
        int color = mHighlightColor;
        // holder.color is null when the layout has no title view, and then every row's status text
        // takes mHighlightColor.
        if (activePosition != position && holder.color != null) {
            color = holder.color.getDefaultColor();
        }
        if (holder.mTitleView != null) {
            holder.mTitleView.setTextColor(color);
        }
        if (holder.mStatusBarView != null) {
            holder.mStatusBarView.setTextColor(color);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // data is the same map object held in mValues, so the listener writes below change the
        // adapter's own data.
        final Map<String, String> data = mValues.get(position);
        holder.mBoundString = data.get("msg_from_ip");
        if (holder.mTitleView != null) {
            holder.mTitleView.setText(data.get("msg_from_ip"));
        }
        highlight(holder, position);
        if (holder.mStatusBarView != null) {
            holder.mStatusBarView.setText(data.get("msg_to_ip"));
        }
        if (holder.mView != null) {
            // A new listener is attached on each bind, and it captures position as it was at bind
            // time.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Before the callback runs, the row's index is written into its own map
                        // under "#myblechat.EXTRA_POSITION" as a decimal string, for example "4".
                        data.put("#myblechat.EXTRA_POSITION", String.valueOf(position));
                        clickListener.onClick(v, data, holder, position);
                    }
                }
            });
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        data.put("#myblechat.EXTRA_POSITION", String.valueOf(position));
                        return clickListener.onLongClick(v, data, holder, position);
                    }
                    // With no callback, the long press is not consumed.
                    return false;
                }
            });
        }

        // Subclasses return true when they have bound the image themselves; otherwise a bundled
        // asset icon is loaded, with a drawable fallback if loading fails.
        if (!onBindImageViewHolder(holder, data)) {
            if (holder.mImageView != null) {
                Glide.with(holder.mImageView.getContext()).load("file:///android_asset/icons/icon_website_large.png").error(R.drawable.icon_website_large).fitCenter().into(holder.mImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public int getResourceId() {
        return R.layout.recycler_list_default;
    }

    /**
     * Default: no row is selected, so highlight never paints the amber background.
     */
    public boolean isSelected(int position) {
        return false;
    }

    public boolean onBindImageViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, Map<String, String> data) {
        return false;
    }

    /**
     * Receives list changes through update and row taps through onClick and onLongClick.
     */
    public interface RecyclerItemCallBack {
        void update(Map<String, String> item, int position);

        void onClick(View v, Map<String, String> item, ViewHolder holder, int position);

        boolean onLongClick(View view, Map<String, String> item, ViewHolder holder, int position);
    }

    /**
     * Looks up optional child views; each one is null when the layout lacks its id, and the
     * binding code checks them before use.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleView;
        public final TextView mStatusBarView;
        public String mBoundString;
        public final ColorStateList color;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.listimage);
            mTitleView = view.findViewById(R.id.txt_title);
            mStatusBarView = view.findViewById(R.id.txt_statusbar);
            // Snapshot of the title's original colours, which highlight uses to restore rows that
            // are not active.
            color = mTitleView == null ? null : mTitleView.getTextColors();
        }

        /**
         * Gives listeners the owning adapter instance through the IViewAdapter contract.
         */
        public IViewAdapter getAdapter() {
            return DefaultRecyclerViewAdapter.this;
        }
    }
}
