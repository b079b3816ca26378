/*
 * Lists the device's image albums in a grid. A worker thread asks AlbumHelper for the buckets and
 * puts a synthetic "recent" bucket in front of them. It posts the list to mHandler, which replaces
 * dataList and installs a new adapter. Tapping a cell writes that bucket's id and name onto the
 * launching intent and finishes with RESULT_OK. Only the handler writes dataList, on the main
 * thread, and the adapter reads it directly.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.AlbumHelper;
import com.sydara.dgwq.tool.LocalBitmapManager;
import com.sydara.dgwq.util.ImageBucket;
import com.sydara.dgwq.util.ImageItem;
import com.sydara.dgwq.util.TraceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择相册（图片文件夹）：网格显示手机里的相册（封面、名称、张数），第一格为“最近照片”（最新的 100 张）。
 * 点一个相册后以 RESULT_OK 返回 bucketID 和 bucketName。
 */
public class ImageBucketSelect extends Activity {
	GridView gridView;
	BucketAdapter adapter;
	AlbumHelper helper;
	/**
	 * Empty until the load message arrives. It is then replaced as a whole, never appended to.
	 */
	List<ImageBucket> dataList = new ArrayList<ImageBucket>();
	private final int Msg_LoadOK = 1;
	private Intent intent;
	private Button back;
	private ProgressDialog processDialog;

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg_LoadOK:
				// The runnable always sends a List<ImageBucket>, so this unchecked cast holds.
				dataList = (List<ImageBucket>) msg.obj;
				adapter = new BucketAdapter();
				gridView.setAdapter(adapter);
				processDialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.image_bucket_select);

		TraceSystem.addTrace(this, "");

		intent = getIntent();

		back = (Button) this.findViewById(R.id.back);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		gridView = (GridView) findViewById(R.id.gridview);
		// The transparent selector removes the default highlight drawn behind a pressed cell.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageBucket bucket = dataList.get(position);
				// The launching intent is reused to carry the result back.
				intent.putExtra("bucketID", bucket.bucketID);
				intent.putExtra("bucketName", bucket.bucketName);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(0, R.anim.left2right);
			}

		});

		processDialog = new ProgressDialog(this);
		processDialog.setMessage("正在处理中...");

		// Initialised with the application context, which outlives this activity.
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// Dismissed only in the Msg_LoadOK case, which run_LoadBucket always sends, even after an
		// exception.
		processDialog.show();
		Thread t = new Thread(run_LoadBucket);
		t.start();
	}

	Runnable run_LoadBucket = new Runnable() {

		@Override
		public void run() {
			List<ImageBucket> list = new ArrayList<ImageBucket>();
			try {
				List<ImageBucket> buckets = helper.getImagesBucketList(false);
				List<ImageItem> top = helper.getImageList(AlbumHelper.BucketID_Top100);
				// The recent bucket is added only when there are recent images. When it is added
				// it takes position 0, and every real album moves down one.
				if (top.size() > 0) {
					// 最近照片
					ImageBucket recent = new ImageBucket();
					recent.bucketID = AlbumHelper.BucketID_Top100;
					recent.bucketName = "最近照片";
					recent.imageList = top;
					recent.count = top.size();
					list.add(recent);
				}
				list.addAll(buckets);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = Msg_LoadOK;
			msg.obj = list;
			mHandler.sendMessage(msg);
		}

	};

	/**
	 * 相册网格：封面、名称和张数
	 */
	class BucketAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(ImageBucketSelect.this);
		/**
		 * Target size passed to LocalBitmapManager for decoding each cover.
		 */
		private final int ImageWidth = 200;
		private final int ImageHeight = 200;

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position returns a blank bucket instead of throwing. getView below
			// indexes dataList directly.
			if (position >= dataList.size())
				return new ImageBucket();
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class Holder {
			private ImageView iv;
			private TextView name;
			private TextView count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A recycled cell reuses its Holder from the tag instead of calling findViewById
			// again.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_image_bucket, parent, false);
				holder.iv = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ImageBucket bucket = dataList.get(position);
			holder.name.setText(bucket.bucketName);
			holder.count.setText(String.valueOf(bucket.count));

			// The cover is the bucket's first image: its thumbnail path, or the full image path
			// when the thumbnail is null or empty. An empty bucket leaves the path as "".
			String file = "";
			if (bucket.imageList != null && bucket.imageList.size() > 0) {
				ImageItem cover = bucket.imageList.get(0);
				file = cover.thumbnailPath;
				if (file == null || file.length() < 1)
					file = cover.imagePath;
			}
			LocalBitmapManager.INSTANCE.loadBitmap(file, holder.iv, ImageWidth, ImageHeight);
			return convertView;
		}
	}
}
