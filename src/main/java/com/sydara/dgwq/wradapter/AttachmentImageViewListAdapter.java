/*
 * Shows attachment images in an adapter view. For each item it builds a signed download URL and
 * hands it to BitmapManager with two cache file names and a 200x200 target size. The signature
 * comes from ToolSystem.GetSN over the item's ids plus a timestamp, and the URL also carries the
 * access token held by MyApp.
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
import com.sydara.dgwq.util.AttachmentImageItem;
import com.sydara.dgwq.util.ToolSystem;

import java.util.List;

public class AttachmentImageViewListAdapter extends BaseAdapter {
	/**
	 * Only stored and returned by its accessors; getView does not read it.
	 */
	private int selectedPosition = -1;

	private List<AttachmentImageItem> mData;
	private LayoutInflater inflater;
	private Context mContext;
	private boolean shape;
	private ToolSystem tool = new ToolSystem();
	/**
	 * Captured once at construction, so every URL this adapter builds shares the same ran value
	 * and signature timestamp until a new adapter is created.
	 */
	private long t = System.currentTimeMillis();
	private final int ImageWidth=200;
	private final int ImageHeight=200;
	
	public boolean isShape() {
		return shape;
	}

	public void setShape(boolean shape) {
		this.shape = shape;
	}

	private MyApp appState;

	public AttachmentImageViewListAdapter(Context context, List<AttachmentImageItem> data) {
		mData = data;
		mContext = context;
		inflater = LayoutInflater.from(context);
		// The application context must be a MyApp; any other type makes this cast throw.
		appState = (MyApp) context.getApplicationContext();
	}

	public class ViewHolder {
		public ImageView image;
		public TextView tvImageTop;
	}

	public int getCount() {

		return mData.size();

	}

	public Object getItem(int position) {

		if (position >= mData.size())
			return new AttachmentImageItem();
		else
			return mData.get(position);

	}

	public long getItemId(int position) {

		return 0;

	}

	public void setSelectedPosition(int position) {

		selectedPosition = position;

	}

	public int getSelectedPosition() {

		return selectedPosition;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_image_view, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);

			holder.tvImageTop = (TextView) convertView.findViewById(R.id.tvImageTop);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AttachmentImageItem item = mData.get(position);

		// The sign inputs are in a fixed order: pno, DataPNo, DataTypeID, timestamp. The same four
		// values are also sent in the query string.
		String[] aryNeedSign = { String.valueOf(item.getPno()), String.valueOf(item.getDataPNo()),
				String.valueOf(item.getDataTypeID()), String.valueOf(t) };
		
		String sign = tool.GetSN(aryNeedSign);
		
		String url = "https://api.service.example/V1/Download/AttachmentImage.ashx?ran=" + t + "&pno=" + item.getPno() + "&DataPNo="
				+ item.getDataPNo() + "&DataTypeID=" + item.getDataTypeID() + "&access_token=" + appState.getAccessToken() + "&sign="
				+ sign;

		holder.image.setTag(url);
		String ext=item.getExtension();
		// For example, attachment id 12 with extension ".jpg" gives AttachmentImage_12_zoom.jpg
		// and AttachmentImage_12.jpg. The extension is appended as returned, so it must include
		// its dot to get that result.
		String imageFile="AttachmentImage_"+item.getAttachmentID()+"_zoom"+ext;
		String imageInitFile="AttachmentImage_"+item.getAttachmentID()+ext;
		BitmapManager.INSTANCE.loadBitmap(url, imageFile,imageInitFile,holder.image, ImageWidth,ImageHeight);

		return convertView;

	}

}
