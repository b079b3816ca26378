/*
 * Binds PointSourceItem entries to rows from point_source_item_view, showing a title, a remark, an
 * optional logo and a trailing arrow image. Rows are recycled through a MenuHolder in the view
 * tag. The logo and arrow are applied as background resources, and index counts how many times
 * getView has run.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.PointSourceItem;

import java.util.List;

public class PointSourceListAdapter extends BaseAdapter{
	
	private List<PointSourceItem> mData;  
    private LayoutInflater mInflater;  
    private Context mContext;
    private boolean containHtml = false;
    /**
     * Starts at 1, grows on every getView call and is never reset.
     */
    private int index = 1;
    
    public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	public boolean isContainHtml() {
		return containHtml;
	}
	
    public PointSourceListAdapter(Context context, List<PointSourceItem> data){  
    	mContext=context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    }  
    
	@Override
	public int getCount() {
		return mData.size();
	}  

	@Override
	public Object getItem(int position) {   
		PointSourceItem itemDetail;           
        // A position at or past the end yields a new empty PointSourceItem instead of throwing; a
        // negative position still throws.
        if (position >= mData.size()) {  
        	itemDetail = new PointSourceItem();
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
	{  
		MenuHolder holder;  
		if (convertView == null)
		{  
			convertView = mInflater.inflate(R.layout.point_source_item_view, null);  
			holder = new MenuHolder();  
			holder.llAll = (LinearLayout)convertView.findViewById(R.id.llAll);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.title);  
			holder.tvContent = (TextView)convertView.findViewById(R.id.content);  
			holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
			holder.ivNext = (ImageView)convertView.findViewById(R.id.ivNext);
			convertView.setTag(holder);
			
		}
		else
		{  
			holder = (MenuHolder)convertView.getTag();  
		}    
		PointSourceItem item = mData.get(position);
		holder.tvTitle.setText(item.getTitle());  
		holder.tvContent.setText(item.getRemark());  

		int logoID = item.getLogoResourceID();
		// A resource id of zero or below means no logo and hides the view with GONE; a positive id
		// makes it visible again on a recycled row.
		if (logoID > 0)
		{
			holder.ivImage.setBackgroundResource(item.getLogoResourceID());
			holder.ivImage.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.ivImage.setVisibility(View.GONE);
		}
		
		int nextID = item.getNextResourceID();
		// Without a positive next id the default pic_arrow is used, so every row always gets an
		// arrow background.
		if (nextID > 0)
		{
			holder.ivNext.setBackgroundResource(nextID);
		}
		else
		{
			holder.ivNext.setBackgroundResource(R.drawable.pic_arrow);
		}
		
		// Counts binds, not items: scrolling rebinds recycled rows, so after 10 rows are each
		// bound twice, index is 21.
		index++;
	    return convertView;  
	}
	
	static public class MenuHolder {  
		TextView tvTitle;     
		TextView tvContent;
		ImageView ivImage;  
		ImageView ivNext;
		LinearLayout llAll;
	} 
	/**
	 * Indexes the list directly, so an out-of-range id throws.
	 */
	public PointSourceItem getSelectedItem(int selectedId){
		return mData.get(selectedId);
	}  

}
