/*
 * Binds title and date pairs to two-line rows, caching the two TextViews per inflated view in a
 * MenuHolder tag. The list reference is kept, not copied, so the caller's later edits show on the
 * next bind.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.TitleDateItem;

import java.util.List;

/**
 * 标题加日期的列表行（如来电凭证详情中提问人的问题列表）。
 */
public class TitleDateListAdapter extends BaseAdapter {

	private List<TitleDateItem> mData;
	private LayoutInflater mInflater;

	public TitleDateListAdapter(Context context, List<TitleDateItem> data) {
		mData = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		TitleDateItem itemDetail;
		// An out-of-range position returns a new empty TitleDateItem, so callers never get null or
		// an exception from getItem.
		if (position >= mData.size()) {
			itemDetail = new TitleDateItem();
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
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.title_date_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvDate = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}
		// getView itself indexes without a check and relies on the list view asking only for
		// positions below getCount.
		TitleDateItem item = mData.get(position);
		holder.tvTitle.setText(item.getTitle());
		holder.tvDate.setText(item.getDate());
		return convertView;
	}

	static public class MenuHolder {
		TextView tvTitle;
		TextView tvDate;
	}
}
