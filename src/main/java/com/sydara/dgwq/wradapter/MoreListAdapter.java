/*
 * Binds a list of MoreItem entries to rows inflated from moreitemview for an AdapterView. getView
 * reuses recycled rows through a MenuHolder stored in the row's tag, then fills an HTML title, an
 * optional logo and remark logo, a new-item flag and an optional HTML remark. Every view in the
 * holder is set on each bind, so values from a recycled row never carry over to the next item.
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
import com.sydara.dgwq.util.MoreItem;

import java.util.List;

public class MoreListAdapter extends BaseAdapter{
	
	/**
	 * Held by reference, not copied, so changes the caller makes to this list appear once the
	 * adapter redraws.
	 */
	private List<MoreItem> mData;  
    private LayoutInflater mInflater;  
    
    public MoreListAdapter(Context context, List<MoreItem> data){  
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    }  
    
	@Override
	public int getCount() {
		return mData.size();
	}  

	@Override
	public Object getItem(int position) {   
		MoreItem itemDetail;           
        // A position at or past the end yields a new empty MoreItem instead of throwing; a
        // negative position still reaches mData.get and throws.
        if (position >= mData.size()) {  
        	itemDetail = new MoreItem();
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
	public View getView(int position, View convertView, ViewGroup parent) {  
		// General ListView optimization code.  
		MenuHolder holder;  
		// A null convertView means a fresh row is inflated and its holder attached; otherwise the
		// holder is taken back from the recycled row's tag.
		if (convertView == null) {  
			convertView = mInflater.inflate(R.layout.moreitemview, null);  
			holder = new MenuHolder();  
			holder.tv = (TextView)convertView.findViewById(R.id.list_item_text);  
			holder.tvRemrak = (TextView)convertView.findViewById(R.id.remark);  
			holder.imageView = (ImageView)convertView.findViewById(R.id.itemlogo);  
			holder.ivNewFlag = (ImageView)convertView.findViewById(R.id.ivNewFlag);  
			holder.remarklogo = (ImageView)convertView.findViewById(R.id.remarklogo);    
			convertView.setTag(holder);  
		} else {  
			holder = (MenuHolder)convertView.getTag();  
		}    
		MoreItem item = mData.get(position);  
		holder.tv.setText(Html.fromHtml(item.getTitle()));
		
		// -1 marks no logo; the drawable is cleared so a recycled row does not keep the previous
		// item's icon.
		int nRID = item.getLogoResourceID();  
		if (nRID != -1)
			holder.imageView.setImageResource(nRID);
		else
			holder.imageView.setImageDrawable(null);
		nRID = item.getRemarkLogoResourceID();
		if (nRID != -1)
		{
			holder.remarklogo.setImageResource(nRID);
			holder.remarklogo.setVisibility(View.VISIBLE);
		}
		else
			holder.remarklogo.setVisibility(View.GONE);
		
		holder.ivNewFlag.setVisibility(item.isNewFlag() ? View.VISIBLE : View.GONE); 
		// The remark is trimmed first, so a remark of only spaces counts as empty and hides the
		// text view; a null remark would throw here.
		String strRemark = item.getRemark().trim();
	    if (strRemark.length() > 0)
	    {
	    	holder.tvRemrak.setVisibility(View.VISIBLE);
	    	holder.tvRemrak.setText(Html.fromHtml(strRemark));
	    }
	    else
	    {
	    	holder.tvRemrak.setVisibility(View.GONE);
	    	holder.tvRemrak.setText("");
	    }
	    return convertView;  
	}  
	
	static public class MenuHolder {  
		public ImageView imageView;   
		TextView tv;   
		TextView tvRemrak;   
		ImageView ivNewFlag;
		ImageView remarklogo;
	} 
	/**
	 * Unlike getItem, this indexes the list directly and throws for an out-of-range id.
	 */
	public MoreItem getSelectedItem(int selectedId){
		return mData.get(selectedId);
	}  
}
