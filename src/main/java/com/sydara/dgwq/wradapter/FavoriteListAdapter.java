/*
 * Binds a list of favorite items to list rows, inflating the row layout only when no recycled view
 * is offered and caching its three text views in a holder stored as the view tag. getView fills in
 * the title, the trimmed summary and the type name, and hides the last two when they are empty.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.FavoriteItem;

import java.util.List;

/**
 * 收藏夹列表：每行显示收藏内容的标题、摘要和类别名称。
 */
public class FavoriteListAdapter extends BaseAdapter {

	private List<FavoriteItem> mData;
	private LayoutInflater mInflater;

	/**
	 * Caches the row's text views so that a recycled row skips the findViewById lookups.
	 */
	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvTypeName;
	}

	public FavoriteListAdapter(Context context, List<FavoriteItem> data) {
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		FavoriteItem o = new FavoriteItem();
		// A position at or past the end of the list returns a fresh empty item instead of
		// throwing.
		if (position >= mData.size()) {
			return o;
		}
		o = mData.get(position);
		return o;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvTypeName = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		FavoriteItem item = mData.get(position);
		holder.tvTitle.setText(item.getTitle());
		String summary = item.getSummary();
		if (summary != null && summary.trim().length() > 0) {
			holder.tvContent.setText(summary.trim());
			// Visibility is set in both branches because a recycled row may still carry the state
			// of an earlier item.
			holder.tvContent.setVisibility(View.VISIBLE);
		} else {
			holder.tvContent.setVisibility(View.GONE);
		}
		String typeName = item.getDataTypeName();
		// Unlike the summary this is not trimmed, so a name of only spaces stays visible.
		if (typeName != null && typeName.length() > 0) {
			holder.tvTypeName.setText(typeName);
			holder.tvTypeName.setVisibility(View.VISIBLE);
		} else {
			holder.tvTypeName.setVisibility(View.GONE);
		}
		return convertView;
	}
}
