/*
 * Binds RewardLawyerData entries to reward_lawyer_item_view rows showing the paid fee, the
 * question title, the lawyer's name and the payment time. Rows are recycled through a MenuHolder
 * stored in the view's tag. Every bound field is written on each call, so recycled rows never keep
 * old values.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.RewardLawyerData;

import java.util.List;

public class RewardLawyerAdapter extends BaseAdapter {
	private List<RewardLawyerData> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Defaults to true; it is only stored and returned here, and getView does not read it.
	 */
	private boolean showLostTime = true;
	private MyApp appState;

	public RewardLawyerAdapter(Context context, List<RewardLawyerData> newlist) {
		mContext = context;
		this.mData = newlist;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appState = (MyApp)mContext.getApplicationContext();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int arg0) {
		// An index past the end yields an empty RewardLawyerData.
		if (arg0 < mData.size())
			return mData.get(arg0);
		else
			return new RewardLawyerData();
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.reward_lawyer_item_view, null);			   
			// 使用静态类来降低每次的获取ListView对象得子对象消耗
			holder = new MenuHolder();

			holder.tvTotalFee = (TextView) convertView.findViewById(R.id.tvTotalFee);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);

			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvUser = (TextView) convertView.findViewById(R.id.user);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		// No bounds check, so position must be below getCount().
		RewardLawyerData currentData = mData.get(position);
		// The fee is divided by 100.0 and given the currency suffix; for example, 1250 becomes
		// "12.5" and 1200 becomes "12.0". A fee of zero or less clears the text, so a recycled row
		// never keeps an old amount.
		if (currentData.getTotalFee() > 0) {

			holder.tvTotalFee.setText(new StringBuilder(String.valueOf(currentData.getTotalFee() / 100.0))
					.append("元").toString());
		} else {
			holder.tvTotalFee.setText("");
		}

		// The question title goes into the content view, not tvTitle.
		String strText = currentData.getQuestionTitle();
		holder.tvContent.setText(strText);

		String lawyerName = currentData.getLawyerUserName();
		holder.tvUser.setText(lawyerName);

		String timeString = currentData.getPayTime();
		holder.tvTime.setText(timeString);

		return convertView;
	}

	/**
	 * No bounds check, unlike getItem.
	 */
	public RewardLawyerData getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public boolean isShowLostTime() {
		return showLostTime;
	}

	public void setShowLostTime(boolean showLostTime) {
		this.showLostTime = showLostTime;
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvTotalFee;
		TextView tvTime;
		TextView tvUser;

	}	
}
