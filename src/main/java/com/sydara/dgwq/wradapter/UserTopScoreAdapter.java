/*
 * Shows a score ranking of users, one row per UserItem, with rank taken from the list position.
 * getView reuses rows through a MenuHolder tag; the row whose user name equals currentUserName
 * shows the full name on a highlight colour, while every other row shows the name as returned by
 * PublicSystem.GetHideName on an empty background.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.UserItem;

import java.util.List;

public class UserTopScoreAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<UserItem> mData;	
	private int currentUserPNo = 0;
	private boolean containHtml = false;
	/**
	 * An empty name disables highlighting, since getView then takes the masked branch for every
	 * row.
	 */
	private String currentUserName = "";
	
    public UserTopScoreAdapter(Context context, List<UserItem> data) {
		mContext = context;
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

    public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}
	
	public int getCurrentUserPNo() {
		return currentUserPNo;
	}

	public void setCurrentUserPNo(int currentUserPNo) {
		this.currentUserPNo = currentUserPNo;
	}
	
	public String getCurrentUserName() {
		return currentUserName;
	}
	
	public void setCurrentUserName(String currentUserName) {
		this.currentUserName = currentUserName;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields a blank UserItem instead of throwing.
		return position >= mData.size() ? new UserItem() : mData
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.user_top_score_item_view, null);
		            holder = new MenuHolder();
		            holder.userName = (TextView) convertView.findViewById(R.id.userName);
		            holder.score = (TextView) convertView.findViewById(R.id.score);
		            holder.rank = (TextView) convertView.findViewById(R.id.rank);
		            
		            convertView.setTag(holder);
                } else {
		            holder = (MenuHolder) convertView.getTag();
                }
        
                // Indexed directly, so position must be below the list size.
                UserItem item = mData.get(position);
       
        // The length check keeps an empty current name from matching a user whose name is also
        // empty.
        if (getCurrentUserName().length() > 0 && item.getUserName().equals(getCurrentUserName())) {
        	holder.userName.setText(item.getUserName());
        	// Each branch sets its own background, so a recycled highlighted row is reset when it
        	// shows another user.
        	convertView.setBackgroundColor(Color.parseColor("#FDBE24"));
        }
        else{
        	holder.userName.setText(PublicSystem.GetHideName(item.getUserName()));
        	convertView.setBackgroundResource(R.drawable.empty);
        }
        
        // Score is shown as the number followed by a fixed unit suffix.
        holder.score.setText(String.valueOf(item.getScore()) + "分");
        
        // Rank is position plus one, shown in red inside fixed text; position 0 shows rank 1.
        holder.rank.setText(Html.fromHtml("第" + "<font color='red'>" + String.valueOf(position + 1) + "</font>"+ "名"));
        
        return convertView;
	}
	/**
	 * No bounds guard here, unlike getItem.
	 */
	public UserItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
	
	public static class MenuHolder {
		
        TextView userName;
        TextView score;
        TextView rank;
	}
		
}
