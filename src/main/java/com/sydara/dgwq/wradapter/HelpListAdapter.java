/*
 * Binds help items to rows showing a question and its answer as plain text, reusing inflated rows
 * through a MenuHolder kept as the view tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.HelpItem;

import java.util.List;

public class HelpListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<HelpItem> mData;
	private boolean containHtml=false;
	
	// 构造
	public HelpListAdapter(Context context, List<HelpItem> list) {
		mData = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}

	// 多少项
	@Override
	public int getCount() {
		return mData.size();
	}

	// 获取某一项
	@Override
	public Object getItem(int position) {
		// Positions at or past the end give a new empty HelpItem instead of throwing.
		if(position>=mData.size())
		{
			return new HelpItem();
		}
		return mData.get(position);
	}

	// 获取某一项id
	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	// 返回每一项的显示View
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;

		// Child views are looked up once per inflated row and reused for every later bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.help_item_view, null);

			holder = new MenuHolder();

			holder.txQ = (TextView) convertView.findViewById(R.id.txQ);
			holder.txA = (TextView) convertView.findViewById(R.id.txA);
			convertView.setTag(holder);

		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		
		// Each bind overwrites both texts, so a recycled row never keeps an earlier question or
		// answer.
		holder.txQ.setText(mData.get(position).getQuestion());
		holder.txA.setText(mData.get(position).getAnswer());

		return convertView;

	}

	/**
	 * Unlike getItem, an index outside the list throws.
	 */
	public HelpItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public static class MenuHolder {
		TextView txQ,txA;
	}

}
