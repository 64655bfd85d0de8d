/*
 * Shows a list of string maps as timeline rows in a RecyclerView, reading the keys title, url,
 * foldersize, updatetime and file_location. Every mutator edits mValues first and then notifies
 * the RecyclerView, catching exceptions from the notify call; most of them also pass the change to
 * clickListener.update. Row taps and long presses go through clickListener. With the provider
 * constructor, a tap toggles selection while the provider has an action mode; otherwise it goes to
 * provider.onClick and falls back to opening the url in a browser. Row colors come from two
 * sources: selection comes from the provider's position set, and the active row is set by
 * updateProgress.
 */
package com.dalteria.myblechat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.flowtag.FlowTagLayout;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TimelineRecyclerViewAdapter extends RecyclerView.Adapter<TimelineRecyclerViewAdapter.TimelineViewHolder> implements IViewAdapter,
IProtectedClass{
	/**
	 * Filled by the constructors when they resolve selectableItemBackground; its resourceId is
	 * copied into mBackground.
	 */
	protected final TypedValue mTypedValue = new TypedValue();
	/**
	 * Drawable resource that highlight restores on rows that are not selected.
	 */
	protected int mBackground;
	private int mHighlightColor;
    /**
     * Holds the caller's list itself, so changes made here and by the caller are seen by both;
     * getDataMaps hands out the same reference.
     */
    protected List<Map<String,String>> mValues;
    protected TimelineRecyclerItemCallBack clickListener;
    /**
     * Overwritten on every onCreateViewHolder, so it is the most recently inflated row and null
     * before the first one; updateProgress anchors its snackbar here.
     */
    protected View mainView;
    protected Context context;
    /**
     * -1 means no active row; updateProgress sets it and highlight reads it.
     */
    private int activePosition = -1;
    /**
     * Created on the first updateProgress that has an anchor view and reused after that.
     */
    private Snackbar snackbar;
    /**
     * Stays null under the second constructor, so isSelected then always returns false.
     */
    private ITimelineProvider provider;

    public TimelineRecyclerViewAdapter(Context context, ITimelineProvider provider, List<Map<String,String>> items){
    	context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
    	this.context = context;
    	this.provider = provider;
        mBackground = mTypedValue.resourceId;
        mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);
        mValues = items;
        
        this.clickListener = new TimelineRecyclerItemCallBack(){
        	@Override
        	public void onClick(final View view, final Map<String,String> item,final TimelineViewHolder holder,final int position) {
        		// A non-null action mode means multi-select, so a tap toggles this position
        		// instead of opening anything.
        		if(provider.getActionMode() != null){
        			provider.addOrRemove(view, position);
            	} else {
	        		// A false return means the provider did not handle the tap, so the row's url
	        		// and title open in the browser.
	        		if(!provider.onClick(view, item, holder, position)){
		        		String tDefaultUrl = item.get("url");
		        		String tDefaultTitle = item.get("title");
		        		MyBLEChatHelper.openBrowserActivity(context, tDefaultUrl, tDefaultTitle);
	        		}
            	}
        	}
        	
        	@Override
        	public boolean onLongClick(final View view,final Map<String,String> item,final TimelineViewHolder holder,final int position) {
        		// The return value tells the view whether the long press was consumed, which is
        		// true only when a dialog was shown.
        		ActionSheetDialog dlg = defaultActionSheetDialog(item, position);
        		if(dlg != null)
        			dlg.show();
        		return dlg != null;
        	}
        	
			@Override
			public void update(Map<String,String> item, int position) {
			}
        };
    }
    
    /**
     * The caller supplies the callback here, and no provider is set, so selection highlighting
     * stays off.
     */
    public TimelineRecyclerViewAdapter(Context context, List<Map<String,String>> items, TimelineRecyclerItemCallBack clickListener){
    	context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
    	this.context = context;
        mBackground = mTypedValue.resourceId;
        mHighlightColor = ContextCompat.getColor(context, R.color.H2_blue);
        mValues = items;
        this.clickListener = clickListener;
    }
    
	@Override
	public String getValueAt(int position) {
		// A row's url acts as its identity; removeItem(String) matches against it.
		return mValues.get(position).get("url");
	}
	
	@Override
	public boolean removeItem(String tag) {
		if(tag == null)
			return false;
		int index = -1;
		for(int i=0;i<getItemCount();i++){
			if(tag.equals(getValueAt(i))){
				index = i;
				break;
			}
		}
		if(index < 0 || getItemCount() <= index)
			return false;
		mValues.remove(index);
		try {
			super.notifyItemRemoved(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public Map<String,String> getData(int position) {
		return mValues.get(position);
	}
	
	@Override
	public void addItem(int position,Map<String,String> data) {
		// -1 appends: with 3 items the position becomes 3. Any other position outside 0..size
		// makes List.add throw before any notify happens.
		if(position == -1)
			position = mValues.size();
		mValues.add(position, data);
		try {
			// By this point the list has already changed, so a failed notify only leaves the view
			// out of step until the next refresh.
			super.notifyItemInserted(position);
		} catch (Exception e) {
		}
		if(clickListener != null)
			clickListener.update(data, position);
	}

	@Override
	public void setItem(int position, Map<String,String> item) {
		mValues.set(position, item);
		try {
			super.notifyItemChanged(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(clickListener != null)
			clickListener.update(item, position);
	}
	
	@Override
	public void updateItem(int position,Map<String,String> item) {
		// Merges keys into the existing map with putAll, overwriting equal keys. A position past
		// the end, or a null entry, is silently ignored. The callback receives only the partial
		// map that was passed in, not the merged one.
		if(mValues.size() > position && mValues.get(position) != null){
			mValues.get(position).putAll(item);
			try {
				super.notifyItemChanged(position);
			}catch (Exception e){
				e.printStackTrace();
			}
			if(clickListener != null)
				clickListener.update(item, position);
		}
	}

	@Override
	public boolean hasItem(String key, String tag) {
		// Linear scan; rows without the key never match, so a null tag always returns false.
		for(int i=0;i<mValues.size();i++){
			if(getData(i).get(key) != null && getData(i).get(key).equals(tag))
				return true;
		}
		return false;
	}
	
	 public View getContentView(){
	  	return this.mainView;
	  }
	

	/**
	 * Shows or retexts an indefinite snackbar whose action dismisses it, then marks position as
	 * active and rebinds it so highlight recolors it. The callback receives a null item.
	 */
	@Override
	public void updateProgress(int position,String text) {
		if(getContentView() != null && getContentView().getContext() != null){
			if(snackbar == null){
				snackbar = Snackbar.make(getContentView(), text, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction("隐藏", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(snackbar != null)
							snackbar.dismiss();
					}
				});
			}
			if(snackbar != null && !snackbar.isShown())
				snackbar.show();
			// A null text keeps whatever text the snackbar already shows.
			if(text != null)
				snackbar.setText(text);
		}
		// Set even when there is no anchor view yet, so highlighting still follows progress.
		this.activePosition = position;
		try {
			super.notifyItemChanged(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(clickListener != null)
			clickListener.update(null, position);
	}
	
	@Override
	public void refreshItems() {
		try {
			super.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void removeItem(int position) {
		mValues.remove(position);
		try {
			super.notifyItemRemoved(position);
			super.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<Map<String,String>> getDataMaps() {
		return this.mValues;
	}
	
	@Override
	public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	    mainView = inflater.inflate(getResourceId(), parent, false);
	    // Rows start on a white background; highlight then replaces it on every bind.
	    mainView.setBackgroundResource(R.color.white);
	    return new TimelineViewHolder(mainView);
  }
	
	/**
	 * The single sheet item has an empty handler; subclasses can override this to supply real
	 * actions.
	 */
	protected ActionSheetDialog defaultActionSheetDialog(final Map<String,String> item,final int position){
		return new ActionSheetDialog(context).builder()
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
            .addSheetItem("属性", ActionSheetDialog.SheetItemColor.Green,new ActionSheetDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                }
            });
	}
  
  /**
   * The background follows selection and the text colors follow the active row. For example, with
   * activePosition 2, row 2 gets mHighlightColor and row 5 gets its own original content color.
   * While activePosition is -1 the text colors are left as they are.
   */
  protected void highlight(TimelineViewHolder theHolder,int position) {
      if (isSelected(position)) {//是否被选中
    	  theHolder.itemView.setBackgroundColor(Color.parseColor("#FFC107"));
      } else {
    	  theHolder.itemView.setBackgroundResource(mBackground);
      }
      if(activePosition == -1)//没有活动项则退出
    	  return;
      //活动项高亮显示内容，其余恢复默认颜色
      int color = mHighlightColor;
      if(activePosition != position){
    	  if(theHolder.color != null)
    		  color = theHolder.color.getDefaultColor();
      }
      if(theHolder.mContentView != null)
      	theHolder.mContentView.setTextColor(color);
      if(theHolder.mTimeSource != null)
      	theHolder.mTimeSource.setTextColor(color);
      if(theHolder.mUserNameView != null)
      	theHolder.mUserNameView.setTextColor(color);
  }
  
  public boolean isSelected(int position){
	  if(provider == null)
		  return false;
	  return provider.getPositionSet().contains(position);
  }
  
  /**
   * Returns defValue for null, non-numeric or out-of-range text, since Long.parseLong throws on
   * all three.
   */
  protected long parseLong(String text,long defValue){
	  try {
		  return Long.parseLong(text);
	  } catch (Exception e){
	  }
      return defValue;
  }
  
  @Override
  public void onBindViewHolder(final TimelineViewHolder holder, final int position) {
  	// The listeners below capture this map and write the current position into it on each tap.
  	final Map<String,String> item = mValues.get(position);
      holder.mBoundString = item.get("title");
      
      if(holder.mUserNameView != null){
	      String str = item.get("title");
	      // A blank or whitespace-only title leaves the view's earlier text in place.
	      if(StringUtils.isNoneBlank(str != null ? str.trim() : str)){
	    	  holder.mUserNameView.setText(str);
	      }
      }
      if(holder.mContentView != null){
      	holder.mContentView.setText(item.get("title"));
      }
      highlight(holder,position);
      
      if(holder.mTimeSource != null){
    	  StringBuffer sb = new StringBuffer();
    	  // Numbers rows from getItemOffset()+1; with offset 0, position 4 shows "[5] ". Next
    	  // comes the folder size and a comma, but only for a digits-only foldersize other than
    	  // "0", so "-1" and "1.5" are skipped. Then come the fuzzy update time and the short url.
    	  sb.append("[").append(getItemOffset()+position+1).append("] ");
    	  if(item.get("foldersize") != null){
	    	  String size = item.get("foldersize");
	    	  if(!"0".equals(size) && StringUtils.isNumeric(size)){
	    		  sb.append(FileUtils.getFileSize(Long.parseLong(size)));
	    		  sb.append(", ");
	    	  }
    	  }
    	  sb.append(DateUtils.getFuzzy2(item.get("updatetime"))).append(", ")
    	  	.append(MyBLEChatHelper.getShortUrl(item.get("url")));
    	  holder.mTimeSource.setText(sb.toString());
      }
      
      if(holder.mMoreBtn != null){
      	holder.mMoreBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(clickListener != null){
						// Stores the current position in the item under a shared key before the
						// callback runs, so readers of the map can see it.
						item.put("#myblechat.EXTRA_POSITION", String.valueOf(holder.getAdapterPosition()));
			      	clickListener.onLongClick(v, item, holder, holder.getAdapterPosition());
					}
				}
          });
      }
      // This local shadows the field, so the field has to be reached through the outer instance.
      // The listeners read the row's position when tapped, since rows above may have come or gone.
      View.OnClickListener clickListener = new View.OnClickListener(){
      	@Override
          public void onClick(View v) {
          	if(TimelineRecyclerViewAdapter.this.clickListener != null){
          		item.put("#myblechat.EXTRA_POSITION", String.valueOf(holder.getAdapterPosition()));
          		TimelineRecyclerViewAdapter.this.clickListener.onClick(v, item, holder, holder.getAdapterPosition()); 
          	}
          }
      };
      
      View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
          	if(TimelineRecyclerViewAdapter.this.clickListener != null){
          		item.put("#myblechat.EXTRA_POSITION", String.valueOf(holder.getAdapterPosition()));
          		return TimelineRecyclerViewAdapter.this.clickListener.onLongClick(v, item, holder, holder.getAdapterPosition()); 
          	}
          	return false;
          }
      };
      if(holder.itemView != null){
      	holder.itemView.setOnClickListener(clickListener);
      	holder.itemView.setOnLongClickListener(longClickListener);
      }
      // The favicon loader gets the first try. The fallback loads the asset icon only when url is
      // blank; otherwise builder stays null and no load is started.
      if(!onBindImageViewHolder(holder, item)){
	      if(holder.mAvatarView != null){
	    	  RequestBuilder<Drawable> builder = null;
	    	  if(!StringUtils.isNotBlank(item.get("url"))){
	    		  builder = Glide.with(holder.mAvatarView.getContext()).load("file:///android_asset/icons/icon_website_large.png");
	    	  }
	    	  if(builder != null){
	    		  builder.error(R.drawable.icon_website_large)
	    		  	.fitCenter()
	    		  	.into(holder.mAvatarView);
	    	  }
	      }
      }
  }
  
  /**
   * Looks for a non-empty favicon.ico in the folder of file_location and loads it, using
   * IconProvicer's resource as the error image. Returns true only when the load was started, and
   * it needs mAvatarView to exist.
   */
  public boolean onBindImageViewHolder(final TimelineViewHolder holder, final Map<String,String> item){
	  String file = item.get("file_location");
	  if(file != null && file.length() > 0){
		  Integer defaultIcon = IconProvicer.getIconResource("http://www.dulele.com/myreader");
		  final File icon = new File(new File(file).getParentFile(), "favicon.ico");
		  if(icon.exists() && icon.length() > 0){
			  Glide.with(holder.mAvatarView.getContext()).load(icon)
			  .error(defaultIcon.intValue())
			  .fitCenter()
	    	  .into(holder.mAvatarView);
	    	  return true;
		  }
	  }
	  return false;
  }
  
  
  @Override
  public int getItemCount() {
      return mValues.size();
  }
  
  /**
   * Added to each displayed row number; 0 here, so numbering starts at [1].
   */
  public int getItemOffset(){
  	return 0;
  }
  
  /**
   * Any layout returned here must contain tv_content, because the holder reads its text colors.
   */
  public int getResourceId(){
  	return R.layout.recycler_list_timeline;
  }

  /**
   * Looks up the child views once per row. Any of them is null when the layout lacks that id,
   * except tv_content, which the constructor dereferences.
   */
  public class TimelineViewHolder extends RecyclerView.ViewHolder {
      public final View mView;
      public final ImageView mAvatarView;
      public final TextView mUserNameView;
      public final TextView mTimeSource;
      public final ImageButton mMoreBtn;
      public final TextView mContentView;
      public final FlowTagLayout mFlowTags;
      public final ProgressBar mProgressBar;
      public String mBoundString;
      /**
       * The content view's original text colors, captured before any highlighting, so highlight
       * can restore rows that are not active.
       */
      public final ColorStateList color;
      
      public TimelineViewHolder(View view) {
          super(view);
          mView = view;
          mAvatarView = (ImageView) view.findViewById(R.id.iv_avatar);
          mUserNameView = (TextView) view.findViewById(R.id.tv_username);
          mTimeSource = (TextView) view.findViewById(R.id.tv_time_source);
          mMoreBtn = (ImageButton) view.findViewById(R.id.btn_more);
          mContentView = (TextView) view.findViewById(R.id.tv_content);
          mProgressBar = (ProgressBar) view.findViewById(R.id.tv_progress); 
          mFlowTags = (FlowTagLayout) view.findViewById(R.id.recycler_tags);
          color = mContentView.getTextColors();
      }
      
      public IViewAdapter getAdapter(){
		  return TimelineRecyclerViewAdapter.this;
	  }
  }
  
  /**
   * onLongClick's result is what the row's long-click listener and the more button report back.
   */
  public static interface TimelineRecyclerItemCallBack{
	  void onClick(View view,final Map<String,String> item,final TimelineViewHolder holder,final int position);
	  boolean onLongClick(View view,final Map<String,String> item,final TimelineViewHolder holder,final int position);
	  void update(final Map<String,String> item,final int position);
  }
  
}
