/*
 * Binds entrust items to rows showing the type, an HTML summary, the poster's name with a status
 * label, a lawyer reply count, the post time, a new marker and a remaining-time bar. Each inflated
 * row caches its views in a MenuHolder tag, and every visibility is set in both branches so
 * recycled rows are fully reset. The remaining-time bar and text appear only for open items,
 * status 1, while showLostTime is true.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.EntrustItem;

import java.util.List;

public class EntrustListAdapter extends BaseAdapter {
	private MyApp appState; 
	private LayoutInflater mInflater;
	private List<EntrustItem> mData;
	private Context mContext;
	/**
	 * Read on each getView, so a change through setShowLostTime only shows on rows bound after it.
	 */
	private boolean showLostTime=true;

	// 构造
	public EntrustListAdapter(Context context, List<EntrustItem> list) {
		mContext=context;
		mData = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Its getPNo is compared with each item's user number to decide whether the new marker may
		// show.
		appState=(MyApp)this.mContext.getApplicationContext();
	}

	// 多少项
	@Override
	public int getCount() {
		return mData.size();
	}

	// 获取某一项
	@Override
	public Object getItem(int position) {
		// Past the end this returns a new empty EntrustItem; with 5 items, position 5 gives an
		// empty item rather than an exception.
		if(position>=mData.size())
		{
			return new EntrustItem();
		}
		return mData.get(position);
	}

	// 获取某一项id
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 返回每一项的显示View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.entrust_item_view, null);

			holder = new MenuHolder();

			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvUser = (TextView) convertView.findViewById(R.id.user);
			holder.iv_newflag = (ImageView)convertView.findViewById(R.id.iv_newflag);
			holder.pbTime=(ProgressBar) convertView.findViewById(R.id.pbTime);
			holder.tvLostTime=(TextView) convertView.findViewById(R.id.tvLostTime);
			holder.tvAcceptCount=(TextView) convertView.findViewById(R.id.tvAcceptCount);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		EntrustItem item = mData.get(position);

		String strText = item.getSummary();
		
		// The summary is parsed as HTML, so its tags become styling rather than visible text.
		holder.tvContent.setText(Html.fromHtml(strText));
		holder.tvTitle.setText(item.getTypeName());
		String strUserName=item.getRealName();
		// A real name that is blank after trimming falls back to the user name; a real name of "
		// " shows the user name instead.
		if(strUserName!=null)
			if(strUserName.trim().length()<1)
			{
				strUserName=item.getUserName();
			}
		// Status IDs 1, 2 and 3 pick their label from string resources; any other ID leaves the
		// label empty after the two spaces.
		String strStatusName="";
		int statusID=item.getEntrustStatusID();
		if(statusID==1)
		{
			strStatusName=mContext.getText(R.string.entrust_status_open).toString();
		}
		else if(statusID==2)
		{
			strStatusName=mContext.getText(R.string.entrust_status_close).toString();
		}
		else if(statusID==3)
		{
			strStatusName=mContext.getText(R.string.entrust_status_complete).toString();
		}
		
        String strUsername=strUserName+"  "+strStatusName;
		holder.tvUser.setText(strUsername);
		
		String strAcceptLawyerCount="";
		// A count of 2 shows "(2位律师已回复)"; a count of 0 shows "(等待律师回复)" except for status 2, where
		// the text is empty and no parentheses are added.
		if(item.getAcceptLawyerCount()>0)
		{
			strAcceptLawyerCount+=item.getAcceptLawyerCount()+"位律师已回复";
		}
		else
		{
			if(statusID!=2)
				strAcceptLawyerCount+="等待律师回复";
		}
		if(strAcceptLawyerCount.length()>0)
		{
			strAcceptLawyerCount="("+strAcceptLawyerCount+")";
		}
		holder.tvAcceptCount.setText(strAcceptLawyerCount);
		
		holder.tvTime.setText(item.getCustomPostTime());
		// The marker shows only on the current user's own items whose new flag is 1; all other
		// rows hide it.
		if(item.getUserPNo()==appState.getPNo())
		{
			if(item.getNewFlag()==1)
			{
				holder.iv_newflag.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.iv_newflag.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.iv_newflag.setVisibility(View.GONE);
		}
		
		// Progress and text are set even when hidden, so the bar already holds the right value if
		// a later bind shows it.
		holder.pbTime.setProgress(item.getLostTime());
		holder.tvLostTime.setText(item.getRemainTimeText());
		if(showLostTime&&statusID==1)
		{
			holder.pbTime.setVisibility(View.VISIBLE);
			holder.tvLostTime.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.pbTime.setVisibility(View.GONE);
			holder.tvLostTime.setVisibility(View.GONE);
		}
		return convertView;

	}

	/**
	 * Unlike getItem, an index outside the list throws.
	 */
	public EntrustItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
	
	public boolean isShowLostTime() {
		return showLostTime;
	}

	public void setShowLostTime(boolean showLostTime) {
		this.showLostTime = showLostTime;
	}

	public static class MenuHolder {
		TextView tvTitle, tvTime;
		TextView tvContent;
		TextView tvUser,tvAcceptCount;
		ImageView iv_newflag;
		ProgressBar pbTime;
		TextView tvLostTime;
	}

}
