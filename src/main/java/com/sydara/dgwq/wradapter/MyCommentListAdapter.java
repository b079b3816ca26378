/*
 * Binds each comment to one row showing the title of the commented item, an optional bracketed
 * type tag, a time and the comment text. Rows reuse a MenuHolder stored in the view's tag so
 * lookups happen once per inflated view.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.CommentItem;

import java.util.List;

/**
 * 我的评论列表：每行显示被评论的内容标题、类别、评论时间和评论内容。
 */
public class MyCommentListAdapter extends BaseAdapter {

	private List<CommentItem> mData;
	private LayoutInflater mInflater;

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvTypeName;
		TextView tvTime;
		TextView tvContent;
	}

	public MyCommentListAdapter(Context context, List<CommentItem> data) {
		mData = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		CommentItem o = new CommentItem();
		// An out-of-range position returns a new empty CommentItem instead of throwing.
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
			convertView = mInflater.inflate(R.layout.my_comment_item_view, null);
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvTypeName = (TextView) convertView.findViewById(R.id.tvTypeName);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		CommentItem item = mData.get(position);
		holder.tvTitle.setText(item.getDestTitle());
		String typeName = item.getDataTypeName();
		// The tag is hidden when null or empty, so the row never shows bare brackets; recycled
		// rows are reset either way.
		if (typeName != null && typeName.length() > 0) {
			holder.tvTypeName.setText("[" + typeName + "]");
			holder.tvTypeName.setVisibility(View.VISIBLE);
		} else {
			holder.tvTypeName.setVisibility(View.GONE);
		}
		// The server's relative time is preferred; the raw create date is the fallback.
		String time = item.getCustomCreateDate();
		if (time == null || time.length() < 1) {
			time = item.getCreateDate();
		}
		holder.tvTime.setText(time);
		holder.tvContent.setText(item.getContent());
		return convertView;
	}

	/**
	 * Unlike getItem, there is no bounds check here: an out-of-range id throws
	 * IndexOutOfBoundsException.
	 */
	public CommentItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}
}
