/*
 * Binds CaseItem objects to list rows showing a title, a summary and an optional comment count.
 * Two flags steer rendering: containHtml picks plain text or Html.fromHtml for the title and
 * summary, and showComment can hide the comment badge altogether. Both flags are read each time a
 * row is bound.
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
import com.sydara.dgwq.util.CaseItem;

import java.util.List;

public class CaseListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<CaseItem> mCase;
	/**
	 * False by default, so text is shown literally with any markup visible.
	 */
	private boolean containHtml=false;
	private boolean showComment=true;
	
	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	
	public boolean isContainHtml(){
		return this.containHtml;
	}

	public CaseListAdapter(Context c, List<CaseItem> caseitems) {
		mCase = caseitems;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mCase.size();
	}

	@Override
	public Object getItem(int position) {
		// A past-the-end position returns a blank CaseItem; getView and getSelectedItem do not
		// have this guard.
		if(position>=mCase.size()) return new CaseItem();
		else return mCase.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	 static public class MenuHolder{
	    	TextView tvTitle;
	    	TextView tvContent;
	    	TextView tvCommentCount;
	    	ImageView iv_comment;
	    	
	    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			
			holder.tvCommentCount=(TextView)convertView.findViewById(R.id.comment);
			holder.iv_comment=(ImageView)convertView.findViewById(R.id.iv_comment);
			
			// The holder cached in the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		CaseItem item= mCase.get(position);
		if(!isContainHtml()){
			holder.tvTitle.setText(item.getTitle());
			holder.tvContent.setText(item.getSummary());
		}
		else{
			holder.tvTitle.setText(Html.fromHtml(item.getTitle()));
			holder.tvContent.setText(Html.fromHtml(item.getSummary()));
		}
		
		// Both views are set in each branch because rows are recycled. For example, a count of 3
		// shows the icon and "3跟帖", while a count of 0, or showComment false, hides both.
		if(showComment && item.getCommentCount()>0 ){
			holder.iv_comment.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(item.getCommentCount()+"跟帖");
		}else{
			holder.iv_comment.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * There is no bounds check here: an index past the end of the list throws.
	 */
	public CaseItem getSelectedItem(int selectedId) {
		return mCase.get(selectedId);
	}

	public boolean isShowComment() {
		return showComment;
	}

	/**
	 * The change applies to rows bound after this call; rows already on screen keep their state
	 * until they are rebound.
	 */
	public void setShowComment(boolean showcomment) {
		this.showComment = showcomment;
	}
	
	
}
