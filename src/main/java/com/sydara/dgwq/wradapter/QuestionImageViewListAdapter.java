/*
 * Supplies a list or grid with one image cell per QuestionImageItem. For each item it builds a
 * signed download URL and hands it to BitmapManager, which loads a bitmap into the cell's
 * ImageView at 200 by 200. The signature comes from ToolSystem.GetSN over the item's pno, its
 * question pno and a timestamp captured once when the adapter is built, so every URL from one
 * adapter carries the same ran value. The access token is read from the application object on each
 * bind. Cells are recycled through a ViewHolder kept in the view's tag.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.QuestionImageItem;
import com.sydara.dgwq.util.ToolSystem;

import java.util.List;

public class QuestionImageViewListAdapter extends BaseAdapter {
	private List<QuestionImageItem> mData;
	private Context mContext;
	private LayoutInflater inflater; // 视图容器

	/**
	 * Starts at -1, meaning no selection; it is only stored and returned here, and getView does
	 * not read it.
	 */
	private int selectedPosition = -1;// 选中的位置

	private ToolSystem tool = new ToolSystem();
	private long t = System.currentTimeMillis();
	private MyApp appState;
	private final int ImageWidth = 200;
	private final int ImageHeight = 200;
	private boolean shape;

	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	public QuestionImageViewListAdapter(Context context, List<QuestionImageItem> data) {
		this.mData = data;
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		appState = (MyApp)context.getApplicationContext();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int arg0) {
		// An index past the end returns a fresh empty item instead of throwing; a negative index
		// still reaches List.get.
		if (arg0 < mData.size())
			return mData.get(arg0);
		else
			return new QuestionImageItem();
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * 设置选中的position
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * 取得选中的position
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView为null的时候初始化convertView。
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_image_view, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			holder.tvImageTop = (TextView) convertView.findViewById(R.id.tvImageTop);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads mData with no bounds check, so position must be below getCount().
		QuestionImageItem currentItem = (QuestionImageItem) mData.get(position);

		String[] strValue = { String.valueOf(currentItem.getPno()), String.valueOf(currentItem.getQuestionPNo()),
				String.valueOf(t) };
		// The three signed values are the same ones placed in the URL as ran, pno and questionpno,
		// in that order.
		String sign = tool.GetSN(strValue);

		String strUrl = "https://api.legalqa.example/V1/Download/QuestionImage.ashx?ran="
				+ t
				+ "&pno="
				+ currentItem.getPno()
				+ "&questionpno="
				+ currentItem.getQuestionPNo()
				+ "&access_token="
				+ appState.getAccessToken() + 
				"&sign=" + sign;
		// The URL is set as the ImageView's tag before loading starts, so a recycled view's tag
		// always names the item bound to it last.
		holder.image.setTag(strUrl);
		String ext = currentItem.getExtension();
		// Builds two cache file names from the attachment id and extension; for example, id 7 with
		// ".jpg" gives "QuestionImage_7_zoom.jpg" and "QuestionImage_7.jpg".
		String strFileName = "QuestionImage_" + currentItem.getAttachmentID() + "_zoom" + ext;
		String strFileName2 = "QuestionImage_" + currentItem.getAttachmentID() + ext;
		
		BitmapManager.INSTANCE.loadBitmap(strUrl, strFileName, strFileName2, holder.image, ImageWidth, ImageHeight);

		return convertView;
	}

	/**
	 * Holds the child views found at inflation, so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		public ImageView image;
		public TextView tvImageTop;
	}

}
