/*
 * Binds lawyer entries to rows with a name, a summary, optional level text and a photo. Photos go
 * through BitmapManager, keyed by a download URL built from the entry's license and paired with
 * the entry's photo file name. The constructor registers a loading placeholder, and an entry with
 * no photo file name first gets a fallback bitmap cached under that URL. A Handler, a download
 * thread and an ImageInfo record together fetch an image into private storage and apply it to a
 * view only if that view is still mapped to the image's URL.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.tool.NetworkTool;
import com.sydara.dgwq.util.LawyerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LawyerListAdapter extends BaseAdapter {
	/**
	 * Built in the constructor without a Looper argument, so its messages are handled on the
	 * thread that created the adapter.
	 */
	Handler handler;
	private List<LawyerItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean containHtml = false;
	private boolean showTime = false;
	/**
	 * Values of Message.what posted by the download thread; the handler acts only on the success
	 * code.
	 */
	private final int MSG_ImageDownloadSucc = 8;
	private final int MSG_ImageDownloadFail = 9;
	/**
	 * Target size in pixels passed to BitmapManager.loadBitmap for each photo.
	 */
	private final int ImageWidth = 150;
	private final int ImageHeight = 200;

	/**
	 * Fallback bitmap for entries without a photo file name, built on first need and reused for
	 * every such row.
	 */
	private Bitmap bmpEmpty;

	/**
	 * Maps each ImageView to the URL it should show. Weak keys let an entry drop once its view is
	 * no longer referenced elsewhere, and the synchronized wrapper guards access from several
	 * threads.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public LawyerListAdapter(Context context, List<LawyerItem> data) {
		mContext = context;
		mData = data;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// 设定位图加载默认图像
		Drawable draw = mContext.getResources()
				.getDrawable(R.drawable.pic_loading);
		// Set on the shared BitmapManager.INSTANCE each time an adapter is constructed.
		Bitmap bmpLoading = drawableToBitmap(draw);
		BitmapManager.INSTANCE.setPlaceholder(bmpLoading);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ImageInfo imageInfo;
				switch (msg.what) {
				case MSG_ImageDownloadSucc:
					imageInfo = (ImageInfo) msg.obj;
					String tag = imageViews.get(imageInfo.image);

					// Applies the file only if the view is still mapped to this message's URL; a
					// view reused for another row maps to a different URL and is left alone. The
					// file must also exist at getFilePath() plus the file name.
					if (tag != null && tag.equals(imageInfo.getUrl())) {
						String file = getFilePath() + imageInfo.getFileName();
						File f = new File(file);
						if (f.exists()) {
							// The holder comes from the row view's tag, as set in getView.
							MenuHolder holder = (MenuHolder) imageInfo
									.getView().getTag();
							ImageView iv = holder.ivImage;

							if (iv != null) {
								Bitmap bitmap = getLoacalBitmap(file);
								iv.setImageBitmap(bitmap);
							}
						}
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public void setContainHtml(boolean containHtml) {
		this.containHtml = containHtml;
	}

	public boolean isContainHtml() {
		return containHtml;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position < mData.size() ? mData.get(position)
				: new LawyerItem();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lawyer_item_view, null);
			holder = new MenuHolder();

			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.content);
			holder.tvLevel = (TextView) convertView.findViewById(R.id.level);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			// showTime is read only when a row is first inflated, so it has to be set before the
			// list builds its rows; recycled rows keep the visibility they had.
			holder.tvLevel.setVisibility(showTime ? View.VISIBLE : View.GONE);

			convertView.setTag(holder);
		} else
			holder = (MenuHolder) convertView.getTag();

		LawyerItem item = mData.get(position);

		if (!isContainHtml()) {
			holder.tvTitle.setText(item.getName());
			holder.tvContent.setText(item.getSummary());
		} else {
			holder.tvTitle.setText(Html.fromHtml(item.getName()));
			holder.tvContent.setText(Html.fromHtml(item.getSummary()));
		}

		// The license number forms both the cache key and the download address for this row's
		// photo.
		String url = "http://lawyer-api.example/V1/download/LawyerImage.aspx?License="
				+ item.getLicense();
		
		String strFileName = item.getPhotoFileName();
		
		// An empty file name selects the fallback image; a null name would throw here.
		if(strFileName.length()<1){
			if(bmpEmpty== null){
				Drawable draw = mContext.getResources()
						.getDrawable(R.drawable.lawyer_none);
				bmpEmpty = drawableToBitmap(draw);
			}
			// Cached under the same URL that is passed to loadBitmap just below.
			BitmapManager.INSTANCE.addImageCache(url, bmpEmpty);
		}
		
		// Tagging the view with the URL on every bind keeps a recycled view's tag matched to its
		// current row.
		holder.ivImage.setTag(url);
		BitmapManager.INSTANCE.loadBitmap(url,strFileName, null, holder.ivImage, ImageWidth, ImageHeight);

		return convertView;
	}

	public LawyerItem getSelectedItem(int selectedId) {
		return mData.get(selectedId);
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public static class MenuHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvLevel;
		ImageView ivImage;
	}

	private String getFilePath() {
		// The handler joins this prefix with the file name that the download thread wrote through
		// openFileOutput.
		return "/data/data/" + mContext.getPackageName() + "/files/";
	}

	// 读取本地文件，生成 bitmap 对象
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null when the file is missing or its contents do not decode as an image.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			// 把流转化为Bitmap图片
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Downloads url into a private file named by the ImageInfo, then posts either the success code
	 * with that ImageInfo or the failure code to handler. The connection is closed in the finally
	 * block in every case.
	 */
	private class DownloadImage extends Thread {
		private String url;
		private String file;
		private ImageInfo imageInfo;

		public DownloadImage(String url, ImageInfo imageInfo) {
			file = imageInfo.getFileName();
			this.url = url;
			this.imageInfo = imageInfo;
		}

		@Override
		public void run() {
			HttpURLConnection httpConn = null;

			try {
				httpConn = NetworkTool.openUrl(url);
				int respondCode = NetworkTool.connect(httpConn);
				int dataLength = NetworkTool.getDataLength(httpConn);

				// Only a 200 response writes the file; any other code posts the failure message.
				if (respondCode == 200) {
					FileOutputStream fos = null;
					try {
						// MODE_PRIVATE replaces any earlier file with the same name.
						fos = mContext.openFileOutput(file,
								Context.MODE_PRIVATE);
					} catch (FileNotFoundException e) {
						Log.v("down_Exception", "00");
						e.printStackTrace();
					}
					boolean downloadResult = NetworkTool.download2File(
							httpConn, fos, dataLength);
					if (downloadResult) {
						Message msg = new Message();
						msg.what = MSG_ImageDownloadSucc;
						msg.obj = imageInfo;
						handler.sendMessage(msg);
					} else
						handler.sendEmptyMessage(MSG_ImageDownloadFail);
				} else
					handler.sendEmptyMessage(MSG_ImageDownloadFail);
			} catch (Exception eee) {
				eee.getMessage();
			} finally {
				NetworkTool.disconnect(httpConn);
			}
		}
	}

	/**
	 * Carries what the handler needs: the image view to check against imageViews, the row view
	 * holding the MenuHolder, the URL and the file name. The URL defaults to an empty string.
	 */
	private class ImageInfo {
		private String fileName;
		private ImageView image;
		private View view;
		private String url = "";

		public ImageView getImage() {
			return image;
		}

		public void setImage(ImageView image) {
			this.image = image;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	// drawable 转换成 bitmap
	Bitmap drawableToBitmap(Drawable drawable) {
		// 取 drawable 的长宽
		int width = drawable.getIntrinsicWidth();
		// The size comes from the intrinsic dimensions, which must be positive or createBitmap
		// throws. Opaque drawables use RGB_565 and others use ARGB_8888 to keep transparency, so a
		// 64x64 drawable with alpha gives a 64x64 ARGB_8888 bitmap.
		int height = drawable.getIntrinsicHeight();
		// 创建对应 bitmap
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != android.graphics.PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);

		// 建立对应 bitmap 的画布
		Canvas canvas = new Canvas(bitmap);
		// Without bounds covering the whole bitmap, draw would paint into whatever bounds the
		// drawable last had.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas); // 把 drawable 内容画到画布中
		return bitmap;
	}
}
