/*
 * Bimp shrinks picked photos to an upload size and keeps a small cache of their display bitmaps,
 * ordered by most recent view and shared by every caller through static state. getBitmap reads
 * through the cache and loads misses with BitmapTool.getBitmapInWidth. clear empties the cache.
 * revitionImageSize always decodes straight from the file and never touches the cache.
 */
package com.sydara.dgwq.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 所选图片的处理：把图片缩小到上传用的大小（revitionImageSize），并为看图界面（ImageResultList）
 * 缓存所选图片的显示图（最多 MaxCacheCount 张，最久未看的先丢弃）。提交成功后 clear() 清空所选图片的缓存。
 */
public class Bimp {
	/** 上传用图片的最大边长（像素） */
	private static final int MaxImageSize = 1000;
	/** 缓存的最多张数，与一次最多可选的图片数相同 */
	private static final int MaxCacheCount = 8;

	/**
	 * Passing true as the third argument gives access order, so every get moves an entry to the
	 * end and the eldest entry is the least recently viewed. The map is not thread-safe by itself,
	 * which is why every access here is inside synchronized (bmpCache).
	 */
	private static final Map<String, Bitmap> bmpCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// This is checked after each put, so the cache never holds more than MaxCacheCount
			// bitmaps. A ninth distinct path evicts the one viewed longest ago.
			return size() > MaxCacheCount;
		}
	};

	/**
	 * 按 2 的幂缩小采样读取图片，使宽、高都不超过 MaxImageSize。文件打不开时抛出 IOException，
	 * 无法解码时返回 null。
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height and allocates no pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int i = 0;
		// Halve until both sides fit. Example: a 4000x3000 photo gives 4000 at i=0, 2000 at i=1
		// and 1000/750 at i=2, so the loop stops with sample 4 and decodes at about 1000x750. A
		// picture already within 1000 keeps i=0 and loads at full size.
		while ((options.outWidth >> i) > MaxImageSize || (options.outHeight >> i) > MaxImageSize) {
			i++;
		}
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 取所选图片的显示图（按宽度 width 读取），读过的从缓存取；读不出时返回 null，不缓存。
	 */
	public static Bitmap getBitmap(String path, int width) {
		synchronized (bmpCache) {
			Bitmap bmp = bmpCache.get(path);
			if (bmp != null)
				return bmp;
		}
		// The load runs outside the lock, so a slow decode never blocks other lookups. Two threads
		// missing on the same path may both load it, and the later put replaces the earlier
		// bitmap.
		Bitmap bmp = BitmapTool.getBitmapInWidth(path, width);
		if (bmp != null) {
			synchronized (bmpCache) {
				bmpCache.put(path, bmp);
			}
		}
		return bmp;
	}

	/**
	 * 清空所选图片的缓存（提交成功后调用）。
	 */
	public static void clear() {
		synchronized (bmpCache) {
			bmpCache.clear();
		}
	}
}
