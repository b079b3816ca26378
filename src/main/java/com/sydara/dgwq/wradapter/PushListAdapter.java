/*
 * Binds PushItem messages to rows from push_item_view, showing an HTML title and summary, a
 * display time and an unread marker. Rows are recycled through a MenuHolder in the view tag.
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
import com.sydara.dgwq.util.PushItem;

import java.util.List;

public class PushListAdapter extends BaseAdapter{
	
	private List<PushItem> mData;  
    private LayoutInflater mInflater;
    
    public PushListAdapter(Context context, List<PushItem> data){  
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    }  
    
	@Override
	public int getCount() {
		return mData.size();
	}  

	@Override
	public Object getItem(int position) {   
		PushItem itemDetail;           
        // A position at or past the end yields a new empty PushItem instead of throwing; a
        // negative position still throws.
        if (position >= mData.size()) {  
        	itemDetail = new PushItem();
        	return itemDetail;
        } else {  
        	itemDetail = mData.get(position);
            return itemDetail;  
        }  
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override  
	public View getView(int position, View convertView, ViewGroup parent)
	{  // General ListView optimization code.  
		MenuHolder holder;
		if (convertView == null)
		{  
			convertView = mInflater.inflate(R.layout.push_item_view, null);  
			holder = new MenuHolder();  
			holder.tvTitle = (TextView)convertView.findViewById(R.id.title);  
			holder.tvContent = (TextView)convertView.findViewById(R.id.content);  
			holder.tvTime = (TextView)convertView.findViewById(R.id.time);  
			holder.iv_unreply = (ImageView)convertView.findViewById(R.id.iv_unreply);   
			convertView.setTag(holder);  
		}
		else
		{  
			holder = (MenuHolder)convertView.getTag();  
		}    
		PushItem item = mData.get(position);
		String strText = item.getTitle();
		holder.tvTitle.setText(Html.fromHtml(strText));
		// Each CRLF pair in the summary becomes one space before HTML parsing, so "a\r\nb" becomes
		// "a b"; a lone \n is left unchanged.
		holder.tvContent.setText(Html.fromHtml(item.getSummary().replace("\r\n", " ")));
		holder.tvTime.setText(item.getCustomCreateDate());
		// A read flag below 1 (0 or negative) shows the iv_unreply marker and 1 or more hides it;
		// both branches set it so recycled rows are reset.
		if (item.getReadFlag() < 1)
			holder.iv_unreply.setVisibility(View.VISIBLE);
		else
			holder.iv_unreply.setVisibility(View.GONE);
	    return convertView;  
	}
	
	static public class MenuHolder
	{  
		TextView tvTitle;     
		TextView tvContent;
		TextView tvTime;  
		ImageView iv_unreply; 
	} 
	/**
	 * Indexes the list directly, so an out-of-range id throws.
	 */
	public PushItem getSelectedItem(int selectedId)
	{
		return mData.get(selectedId);
	} 

}
