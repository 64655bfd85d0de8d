/*
 * Adapts a list of File objects to a list view, building each row through a FileAdapterVu view
 * holder that is created by reflection from getVuClass and kept as the row view's tag. getView
 * reuses a recycled row's holder or makes a new one, then onBindItemVu fills in icon, name, size
 * and the select-file-type setting through the shared vu field.
 */
package com.dalteria.common.widgets.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.List;

/**
 * list适配器基类
 */
public class FileAdapter extends BaseAdapter{
	protected Context context;
	protected List<File> fileList;
	private int selectFileType;
	
	public FileAdapter(Context context, List<File> fileList, int selectFileType) {
		super();
		this.context = context;
		this.fileList = fileList;
		this.selectFileType = selectFileType;
	}


	@Override
	public int getCount() {
		if(fileList!=null&&fileList.size()>0) {
			return fileList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Holds the holder of the row being built; getView assigns it just before onBindItemVu reads
	 * it, so binding must come after that assignment.
	 */
	private FileAdapterVu vu;
	protected void onBindItemVu(int position) {
		File file = fileList.get(position);
		vu.setFileIcon(file);
		vu.setFileName(file.getName());
		vu.setFileSize(file);
		vu.selectFileType(selectFileType);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView; 
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				// A class returned by getVuClass needs an accessible no-argument constructor; if
				// instantiation fails, the exception is printed, view stays null and binding is
				// skipped.
				vu = this.getVuClass().newInstance();
				vu.init(inflater, parent);
				view = vu.getView();
				view.setTag(vu);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}else{
			vu = (FileAdapterVu)view.getTag();
		}
		if(view!=null) {
			onBindItemVu(position);
		}
		return view;
	}
	protected Class<FileAdapterVu> getVuClass() {
		return FileAdapterVu.class;
	}
	

}
