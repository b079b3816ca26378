/*
 * Binds QuestionItem entries to question_item_view rows. Each row shows an HTML-rendered title,
 * the post time, an unreplied marker with a bold title, a follow-up count when it is above zero,
 * and a summary that may be preceded by a red cached notice. Rows are recycled through a
 * MenuHolder kept in the view's tag, so getView sets both states of every toggled view each time
 * it binds.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.util.QuestionItem;

import java.util.List;

public class QuestionListAdapter extends BaseAdapter {
	private List<QuestionItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;

	public QuestionListAdapter(Context context, List<QuestionItem> newlist) {
		this.mData = newlist;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int arg0) {
		// An index past the end yields an empty QuestionItem rather than an exception.
		if (arg0 < mData.size())
			return mData.get(arg0);
		else
			return new QuestionItem();
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.question_item_view, null);
			// 使用静态类来降低每次的获取ListView对象得子对象消耗
			holder = new MenuHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.iv_unreply = (ImageView) convertView.findViewById(R.id.iv_unreply);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.comment);
			holder.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);

			convertView.setTag(holder);
		} else {
			holder = (MenuHolder) convertView.getTag();
		}

		// When the position is outside the data, the row is returned unchanged and keeps whatever
		// it showed before.
		if (mData != null && position < mData.size()) {
			QuestionItem currentQuestion = mData.get(position);
			String strText = currentQuestion.getTitle();
			// Status 2 gets a tag prefixed to the title; the title then goes through
			// Html.fromHtml, so any markup in it is rendered.
			if (currentQuestion.getStatusID() == 2) {
				strText = "[未提交]" + strText;
			}
			holder.tvTitle.setText(Html.fromHtml(strText));
			holder.tvTime.setText(currentQuestion.getCustomPostTime());

			// Reply flag "0" is compared case-insensitively, and getReplyFlag must not return null
			// here.
			if (currentQuestion.getReplyFlag().equalsIgnoreCase("0")) {
				// Fake bold is set on the TextView's own paint and stays on after recycling, which
				// is why the else branch turns it off.
				holder.tvTitle.getPaint().setFakeBoldText(true); // 加粗中文字体

				holder.iv_unreply.setVisibility(View.VISIBLE);
			} else {
				TextPaint tp = holder.tvTitle.getPaint();
				tp.setFakeBoldText(false); // 加粗去除
				holder.iv_unreply.setVisibility(View.GONE);
			}

			if (currentQuestion.getCommentCount() > 0) {
				holder.iv_comment.setVisibility(View.VISIBLE);
				holder.tvCommentCount.setVisibility(View.VISIBLE);

				// A count of 3, for example, becomes "3" followed by the follow-up suffix.
				holder.tvCommentCount.setText(new StringBuilder(String.valueOf(currentQuestion.getCommentCount()))
						.append("跟帖").toString());
			} else {
				holder.iv_comment.setVisibility(View.GONE);
				holder.tvCommentCount.setVisibility(View.GONE);
			}
			String strContent = "";
			if (currentQuestion.isCacheFlag()) {

				// The cached notice is wrapped in a red font tag and prepended to the summary
				// before HTML parsing.
				strContent = "<font color='red'>" + mContext.getText(R.string.reply_question_cache_title) + "</font>";
			}

			// CRLF pairs in the summary become spaces, so it reads as one line.
			holder.tvContent.setText(Html.fromHtml(strContent
					+ currentQuestion.getSummary().replace("\r\n", " ")));
		}
		return convertView;
	}

	/**
	 * No bounds check, unlike getItem.
	 */
	public QuestionItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		ImageView iv_unreply;
		TextView tvTime;
		TextView tvCommentCount;
		ImageView iv_comment;
	}	
}
