/*
 * Feeds a list view with advice entries, one row per AdviceItem. The summary and reply are
 * rendered as HTML and the post time as plain text. Rows are inflated once and then reused through
 * a MenuHolder kept in the view's tag.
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
import com.sydara.dgwq.util.AdviceItem;

import java.util.List;

public class AdviceListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<AdviceItem> mData;
	
	public AdviceListAdapter(Context c, List<AdviceItem> data) {
		mData = data;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// A past-the-end position yields a blank AdviceItem instead of throwing. getView and
		// getSelectedItem index the list directly and do not do this.
		if(position>=mData.size()) return new AdviceItem();
		else return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	 static public class MenuHolder{
	    	TextView tvTitle;
	    	TextView tvReply;
	    	TextView tvTime;
	    	ImageView iv_unreply;
	    	
	    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.advice_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvReply = (TextView) convertView.findViewById(R.id.reply);
			
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.iv_unreply=(ImageView)convertView.findViewById(R.id.iv_unreply);
			
			// The holder cached in the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		AdviceItem item = mData.get(position);
		String strText=item.getSummary();
		holder.tvTitle.setText(Html.fromHtml(strText));
		String replySummary=item.getReplySummary();
		holder.tvReply.setText(Html.fromHtml(replySummary));
		
		holder.tvTime.setText(item.getCustomPostTime());
		
		// Visibility is set in both branches because a recycled row keeps whatever state its
		// previous item left.
		if(!item.getReplyFlag().equalsIgnoreCase("1")){
			holder.tvReply.setVisibility(View.GONE);
		}
		else{
			holder.tvReply.setVisibility(View.VISIBLE);
		}
		
		// The unread marker shows only for a replied item that has not been read. ReplyFlag "1"
		// with ReplyReadFlag "0" shows it; ReplyFlag "0" hides it whatever the read flag says.
		if(item.getReplyFlag().equalsIgnoreCase("1") && !item.getReplyReadFlag().equalsIgnoreCase("1")){
			holder.iv_unreply.setVisibility(View.VISIBLE);
		}
		else{
			holder.iv_unreply.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}

	public AdviceItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
	
	
}
