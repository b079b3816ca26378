/*
 * BitmapTool holds stateless static helpers for bitmaps: it reads local files, optionally
 * downsampling and scaling them to a target width, and writes bitmaps back as PNG or JPEG. It also
 * renders a Drawable into a Bitmap and streams an HTTP resource byte for byte into a folder under
 * external storage. Every method reports failure through null or false instead of throwing,
 * printing the stack trace where an exception is caught.
 */
package com.sydara.dgwq.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：读本地图片、按宽度缩小读取、保存图片、Drawable 转 Bitmap，以及把网络图片下载到缓存目录
 * （/sydara/dgwq/cache/）。
 */
public class BitmapTool {

	/**
	 * 读取本地图片，文件不存在或无法解码时返回 null。
	 */
	public static Bitmap getLoacalBitmap(String path) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			// A missing file throws and is caught, and undecodable data makes decodeStream return
			// null, so both cases leave bitmap as null.
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * 把图片保存到文件：扩展名为 png 的存成 PNG，其余存成 JPEG。保存成功返回 true。
	 */
	public static boolean saveBitmap(Bitmap bmp, String path) {
		if (bmp == null || path == null || path.length() < 1)
			return false;
		// The default is JPEG at quality 90. Only a path ending in .png, matched
		// case-insensitively, switches to PNG at 100.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 90;
		if (path.toLowerCase().endsWith(".png")) {
			format = Bitmap.CompressFormat.PNG;
			quality = 100;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			File dir = file.getParentFile();
			// Missing parent folders are created first. The result of mkdirs is not checked, so if
			// it fails, FileOutputStream throws and the method returns false.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fos = new FileOutputStream(file);
			// compress reports whether encoding succeeded. That value is returned after the flush,
			// and finally still closes the stream.
			boolean succ = bmp.compress(format, quality, fos);
			fos.flush();
			return succ;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 把 Drawable 画成一张同样大小的 Bitmap（用作列表中的占位图）。
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size report zero or a negative number, and createBitmap
		// rejects non-positive sizes, so both sides are clamped to at least 1 pixel.
		if (w <= 0)
			w = 1;
		if (h <= 0)
			h = 1;
		// Opaque drawables need no alpha, so they use RGB_565 at 2 bytes per pixel. Anything with
		// transparency keeps ARGB_8888 at 4 bytes per pixel.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bitmap);
		// Without bounds the drawable would draw into an empty rectangle. Setting them to the
		// bitmap size makes it fill the whole canvas.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 下载网络图片，原样存到缓存目录 /sydara/dgwq/cache/ 下，文件名为 fileName。成功返回 true。
	 */
	public static boolean downloadBitmap(String url, String fileName) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sydara/dgwq/cache/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(path + fileName);
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		boolean succ = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 skips the body: no file is opened and succ stays false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				int total = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
				}
				// A body of zero bytes counts as failure even though the file has already been
				// created.
				succ = total > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		return succ;
	}

	/**
	 * 按给定宽度读取本地图片：先按 2 的幂缩小采样，再等比缩放到该宽度（比它窄的图不放大）。
	 * 读不出时返回 null。
	 */
	public static Bitmap getBitmapInWidth(String path, int width) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight. Zero or
			// negative values mean the file could not be read as an image, so null is returned
			// before any pixels are loaded.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			int sample = 1;
			if (width > 0) {
				// The sample is doubled only while the decoded width would still be at least the
				// target. Example: outWidth 3000 and width 400 give 1500 ≥ 400 (sample 2), then
				// 750 ≥ 400 (sample 4), then 375 < 400, so the loop stops. The decode is about 750
				// wide, never narrower than the target.
				while (options.outWidth / (sample * 2) >= width) {
					sample *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeFile(path, options);
			// A non-positive width means no target, so the sampled decode is returned as is. An
			// image already no wider than the target is also returned unscaled and never enlarged.
			if (bmp == null || width <= 0 || bmp.getWidth() <= width)
				return bmp;
			// The height is scaled to keep the aspect ratio, using integer division that
			// truncates. Example: 750x563 to width 400 gives 563*400/750 = 300. It is clamped to
			// at least 1 for very wide strips.
			int height = bmp.getHeight() * width / bmp.getWidth();
			if (height < 1)
				height = 1;
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
			// createScaledBitmap can hand back the source itself when no scaling is needed. The
			// source is recycled only when a new bitmap was made, so the returned one is never
			// recycled.
			if (scaled != bmp)
				bmp.recycle();
			return scaled;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
