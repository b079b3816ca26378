/*
 * Binds job entries to two-line rows, with the job name and company name as the title and the
 * summary as the content. A flag chooses between plain text and text parsed as HTML. Views are
 * cached in a MenuHolder kept as the reused row's tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.JobItem;

import java.util.List;

public class JobListAdapter extends BaseAdapter {
	private List<JobItem> mJob;
	private LayoutInflater mInflater;
	private boolean containHtml = false;
	
	public JobListAdapter(Context context, List<JobItem> job) {
		mJob = job;

		mInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Takes effect on the next getView call; rows already on screen keep their text until they are
	 * redrawn.
	 */
	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}
	
	public boolean isContainHtml() {
		return containHtml;
	}	
	
	@Override
	public int getCount() {
		return mJob.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives a new empty JobItem instead of an exception.
		return position < mJob.size() ? mJob.get(position) : new JobItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_item_view, null);
			holder = new MenuHolder();

			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);

			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		if (!this.isContainHtml()) {
			holder.tvTitle.setText(mJob.get(position).getJobName() + " "
					+ mJob.get(position).getCompanyName());
			holder.tvContent.setText(mJob.get(position).getSummary());
		} 
		else {
			// The joined string, such as a job name, a space and a company name, is parsed as one
			// HTML fragment, so markup left open in the job name carries into the company name.
			holder.tvTitle.setText(Html.fromHtml(mJob.get(position).getJobName()
					+ " " + mJob.get(position).getCompanyName()));
			holder.tvContent.setText(
					Html.fromHtml(mJob.get(position).getSummary()));
		}
		
		return convertView;
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
	}

	public JobItem getSelectedItem(int selectedId) {
		// Unlike getItem, this has no range check, so a bad index throws.
		return mJob.get(selectedId);
	}
}
