/*
 * Binds CallLicenseItem records to rows from call_license_item_view, showing a question time, a
 * reply time, the license text, a masked responder name and a colored status. Rows are recycled
 * through a MenuHolder kept in the view tag. The Context passed to the constructor is kept so each
 * bind can resolve color resources.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.CallLicenseItem;
import com.sydara.dgwq.util.PublicSystem;

import java.util.List;

public class MyCallLicenseListAdapter extends BaseAdapter{  
	
	private List<CallLicenseItem> mData;  
    private LayoutInflater mInflater;  
    /**
     * Used in getView to resolve the status and license colors.
     */
    private Context context;
    private boolean containHtml = false;
    
    public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	public boolean isContainHtml() {
		return containHtml;
	}
    public MyCallLicenseListAdapter(Context context, List<CallLicenseItem> data){  
    	this.context = context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    }  
    
	@Override
	public int getCount() {
		return mData.size();
	}  

	@Override
	public Object getItem(int position) {   
		CallLicenseItem itemDetail;           
        // A position at or past the end yields a new empty CallLicenseItem instead of throwing; a
        // negative position still throws.
        if (position >= mData.size()) {  
        	itemDetail = new CallLicenseItem();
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
		if (convertView == null) {  
			convertView = mInflater.inflate(R.layout.call_license_item_view, null);  
			holder = new MenuHolder();  
			holder.time = (TextView)convertView.findViewById(R.id.time);  
			holder.license = (TextView)convertView.findViewById(R.id.license);        
			holder.user = (TextView)convertView.findViewById(R.id.user);
			holder.status = (TextView)convertView.findViewById(R.id.status);
			holder.closetime = (TextView)convertView.findViewById(R.id.closetime);
			convertView.setTag(holder);  
		} else {  
			holder = (MenuHolder)convertView.getTag();  
		}    
		CallLicenseItem item = mData.get(position);  
		holder.time.setText("提问:" + item.getCustomCreateDate());  
		// The reply time gets its prefix only when present, so an unanswered item shows a blank
		// closetime rather than a bare label; a null date would throw.
		String strClose = item.getCustomCloseDate();
		if (strClose.length() > 0)
			strClose = "答复:" + strClose;
		holder.closetime.setText(strClose);
		holder.license.setText(item.getLicense());  
		
		// strClose is reused for the responder name, which goes through PublicSystem.GetHideName
		// only when non-empty; an empty name is shown as is.
		strClose = item.getCloseUserName();
		if (strClose.length() > 0)
			strClose = PublicSystem.GetHideName(strClose);
		holder.user.setText(strClose);
		
		holder.status.setText(item.getStatusName());
		// Status 1 gives a green status and a red license; any other id grays both. Both branches
		// set both colors, since a recycled row would otherwise keep the last item's colors.
		if (item.getStatusID() == 1)
		{
			holder.status.setTextColor(context.getResources().getColor(R.color.deep_green));
			holder.license.setTextColor(context.getResources().getColor(R.color.red));
		}
		else
		{
			holder.status.setTextColor(context.getResources().getColor(R.color.gray));
			holder.license.setTextColor(context.getResources().getColor(R.color.gray));
		}
		return convertView;  
	}  
	
	static public class MenuHolder {  
		TextView time;   
		TextView license;     
		TextView user;   
		TextView status;
		TextView closetime;
	} 
	/**
	 * Indexes the list directly, so an out-of-range id throws instead of returning an empty item.
	 */
	public CallLicenseItem getSelectedItem(int selectedId){
		return mData.get(selectedId);
	}  
}
