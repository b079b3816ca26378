/*
 * Binds LawItem entries to rows with a title, a summary and an optional comment count with an
 * icon. Text is shown plain or parsed as HTML depending on containHtml. The count appears only
 * when showComment is set and the count is positive. Views are cached in a MenuHolder kept as the
 * reused row's tag.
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
import com.sydara.dgwq.util.LawItem;

import java.util.List;

public class LawListAdapter extends BaseAdapter {
	private List<LawItem> mLaw;
	private LayoutInflater mInflater;
	private boolean containHtml = false;
	private boolean showComment = true;

	public LawListAdapter(Context context, List<LawItem> law) {
		mLaw = law;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}

	@Override
	public int getCount() {
		return mLaw.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives a new empty LawItem instead of throwing.
		return position < mLaw.size() ? mLaw.get(position) : new LawItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.law_item_view, null);
			holder = new MenuHolder();

			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvCommentCount = (TextView)convertView.findViewById(R.id.comment);
			holder.iv_comment = (ImageView)convertView.findViewById(R.id.iv_comment);
			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		// Every field below is reset on each call, because convertView may still hold another
		// item's content.
		LawItem item = mLaw.get(position);

		if (!isContainHtml()){
			holder.tvTitle.setText(item.getTitle());
			holder.tvContent.setText(item.getSummary());
		}else {
			holder.tvTitle.setText(Html.fromHtml(item.getTitle()));
			holder.tvContent.setText(Html.fromHtml(item.getSummary()));
		}
		
		// Both branches set the visibility of both views, so a recycled row never keeps another
		// item's count. A count of 0 hides them, and 5 shows "5" followed by the suffix. The count
		// must be non-null because intValue is called on it.
		if(showComment && item.getCommentCount().intValue()>0){
			holder.iv_comment.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(item.getCommentCount() + "跟帖");
		}else{
			holder.iv_comment.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvCommentCount;
		ImageView iv_comment;
	}

	public LawItem getSelectedItem(int selectedId) {
		// Unlike getItem, this has no range check, so a bad index throws.
		return mLaw.get(selectedId);
	}
	
	//是否显示跟帖数量，缺省为显示
	public boolean isShowComment() {
		return showComment;
	}

	/**
	 * Read during getView, so visible rows change only when they are redrawn.
	 */
	public void setShowComment(boolean showComment) {
		this.showComment = showComment;
	}
}
