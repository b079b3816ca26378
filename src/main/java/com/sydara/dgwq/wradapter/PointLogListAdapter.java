/*
 * Binds score log entries to rows showing the source name, a time and the signed score change,
 * colored by sign. Each inflated row keeps its MenuHolder in the view's tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.ScoreLogItem;

import java.util.List;

/**
 * 积分记录列表：每行显示积分来源、时间和增减的积分（增加为红色"+n"，扣除为绿色"-n"）。
 */
public class PointLogListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ScoreLogItem> mData;

	public PointLogListAdapter(Context context, List<ScoreLogItem> data) {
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
		// An out-of-range position yields a new empty ScoreLogItem instead of an exception.
		return position >= mData.size() ? new ScoreLogItem() : mData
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
			convertView = mInflater.inflate(R.layout.point_log_item_view, null);
			holder = new MenuHolder();
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		ScoreLogItem item = mData.get(position);
		holder.source.setText(item.getSourceName());
		// The server's relative time (CustomTime) is shown when given, otherwise the plain time.
		String time = item.getCustomTime();
		if (time == null || time.length() < 1) {
			time = item.getTime();
		}
		holder.time.setText(time);
		int score = item.getScore();
		// Zero counts as a gain and shows "+0" in the gain color; a negative score already carries
		// its minus sign from String.valueOf, so -5 shows as "-5".
		if (score >= 0) {
			holder.score.setText("+" + score);
			holder.score.setTextColor(Color.parseColor("#E02020"));
		} else {
			holder.score.setText(String.valueOf(score));
			holder.score.setTextColor(Color.parseColor("#0A7A2F"));
		}
		return convertView;
	}

	/**
	 * Caches the three TextViews of one row; it is set once per inflated view and read back
	 * through getTag.
	 */
	public static class MenuHolder {
		TextView source;
		TextView time;
		TextView score;
	}
}
