/*
 * Shows one ToolsItem per row, by its title only, caching the TextView in a MenuHolder stored as
 * the view's tag. Click handling and what each tool opens are left to whoever hosts the list.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.ToolsItem;

import java.util.List;

/**
 * 首页工具列表（法律、案例、个税计算……），每行一个工具名称。
 */
public class ToolsListAdapter extends BaseAdapter {
	private List<ToolsItem> mData;
	private LayoutInflater mInflater;

	static public class MenuHolder {
		TextView tvTitle;
	}

	public ToolsListAdapter(Context context, List<ToolsItem> data) {
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns a new empty ToolsItem, so callers can read getTitle
		// without a null check.
		return position < mData.size() ? mData.get(position) : new ToolsItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tools_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		// The title is read on every bind, so edits to a shared ToolsItem show after a refresh.
		holder.tvTitle.setText(mData.get(position).getTitle());
		return convertView;
	}
}
