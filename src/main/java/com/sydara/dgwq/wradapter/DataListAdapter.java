/*
 * Binds DataItem entries to list rows that show a title, a summary, a creation time and a reply
 * count. Titles and summaries go through Html.fromHtml only when containHtml is set. The count
 * text and its icon appear only for a positive comment count. The time view's visibility is
 * decided when a row is first inflated, so setShowTime must be called before rows are created.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.DataItem;

import java.util.List;

public class DataListAdapter extends BaseAdapter {
 
	private List<DataItem> mData;
	private LayoutInflater mInflater;
	private boolean containHtml = false;
	private boolean showTime = false;
	
	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
		TextView tvCommentCount;
		ImageView iv_comment;
	}

	public DataListAdapter(Context context, List<DataItem> data) {
		mData = data;
		mInflater = (LayoutInflater) context
				 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * getView reads this on every bind, so a change reaches only rows bound afterwards.
	 */
	public void setContainHtml(boolean containHtml){
		this.containHtml = containHtml;
	}
	
	public boolean isContainHtml(){
		return this.containHtml;
	}

	public int getCount() {
		return mData.size();
	}

	/**
	 * A position at or past the end gives a fresh empty DataItem instead of an index exception.
	 */
	public Object getItem(int position) {
		DataItem o = new DataItem();
		if (position >= mData.size()) {
			return o;
		}
		 o = mData.get(position);
		return o;
		 
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		 
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.comment);
			holder.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);
			
			// This runs only when a row is inflated. Recycled rows keep the visibility they were
			// created with, so a later setShowTime reaches new rows only.
			holder.tvTime.setVisibility(showTime?View.VISIBLE:View.GONE);
			
			convertView.setTag(holder);
		}else{
			holder = (MenuHolder)convertView.getTag();
		}
		
		DataItem item = mData.get(position);
		if (!isContainHtml()){
			holder.tvTitle.setText(item.getTitle());
			holder.tvContent.setText(item.getSummary());
		}else{
			holder.tvTitle.setText(Html.fromHtml(item.getTitle()));
			holder.tvContent.setText(Html.fromHtml(item.getSummary()));
		}
		// For example, a count of 3 shows the icon and "3" followed by the fixed suffix; a count
		// of zero or less hides both.
		if (item.getCommentCount()>0){
			holder.iv_comment.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(item.getCommentCount()+"跟帖");
		}else{
			holder.iv_comment.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}
		// The time text is filled in even when the view is hidden.
		holder.tvTime.setText(item.getCreateDate());
		return convertView;
	}
	
	public DataItem getSelectedItem(int selectedId){
		return mData.get(selectedId); 
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
}
