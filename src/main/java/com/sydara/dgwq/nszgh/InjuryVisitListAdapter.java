/*
 * Fills nszgh_injuryvisit_item_view rows from a list of InjuryVisitItem shared with the caller,
 * and reuses recycled rows through a MenuHolder kept in the view tag. getCount and getView read
 * that list directly, so callers change it and then call notifyDataSetChanged to redraw.
 */
package com.sydara.dgwq.nszgh;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.InjuryVisitItem;

import java.util.List;

public class InjuryVisitListAdapter extends BaseAdapter {
	private Context mContext;

	private LayoutInflater mInflater;
	private List<InjuryVisitItem> mData;
	private boolean showLostTime = true;
	private MyApp appState;

	public InjuryVisitListAdapter(Context context, List<InjuryVisitItem> data) {
		mContext = context;
		// Keeps the caller's list, not a copy.
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appState = ((MyApp) mContext.getApplicationContext());
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Out of range positions return a new empty item instead of throwing.
		return position >= mData.size() ? (new InjuryVisitItem()) : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;
		View customView = null;

		// Child views are looked up once per inflated row; recycled rows get them back from the
		// tag.
		if (convertView == null) {
			customView = mInflater.inflate(R.layout.nszgh_injuryvisit_item_view,
					null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) customView.findViewById(R.id.title);
			holder.tvContent = (TextView) customView.findViewById(R.id.content);
			holder.tvTime = (TextView) customView.findViewById(R.id.time);
			holder.tvUser = (TextView) customView.findViewById(R.id.user);
			holder.iv_newflag = (ImageView) customView.findViewById(R.id.iv_newflag);

			customView.setTag(holder);

		} else {
			customView = convertView;
			holder = (MenuHolder) convertView.getTag();
		}
		InjuryVisitItem dItem = mData.get(position);

		   String strText = dItem.getSummary();
		   // Summary text is rendered as HTML.
		   holder.tvContent.setText(Html.fromHtml(strText));
			// Full name and mobile are joined with no separator.
			holder.tvTitle.setText(dItem.getFullName() + dItem.getMobile());

		  String strSource = dItem.getFullName() + dItem.getMobile();

		String strWho = dItem.getStatusName();
		// 状态名加括号显示
		if (strWho.length() > 0) {
			strWho = "(" + strWho + ")";
		}

		   holder.tvUser.setText(strWho);

		String strLawyerReplay = "";

		   if (strLawyerReplay.length() > 0) {
			   strLawyerReplay = "(" + strLawyerReplay + ")";
		   }
		 // Text set earlier by the fragment's RefreshTimeView.
		 holder.tvTime.setText(dItem.getCustomCreateTime());

		return customView;
	}

	/**
	 * Unlike getItem, an out of range index throws here.
	 */
	public InjuryVisitItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
	public boolean isShowLostTime() {
		return showLostTime;
	}
	public void setShowLostTime(boolean showlosttime) {
		this.showLostTime=showlosttime;
	}
	/**
	 * One holder per inflated row, stored as its tag.
	 */
	public static class MenuHolder {
		TextView tvTitle;
		TextView tvUser;
		TextView tvTime;
		TextView tvContent;
		ImageView iv_newflag;
	}
}
