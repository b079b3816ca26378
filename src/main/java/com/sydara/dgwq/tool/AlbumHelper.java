/*
 * Reads every image in external storage through MediaStore, groups the images by folder and caches
 * the result in a process-wide singleton. init must be called with a context before any query,
 * because cr stays null until then. buildImagesBucketList first loads a map from image id to
 * thumbnail path, then walks the images newest first, skipping rows whose file is missing, and
 * fills allImages and the per-folder lists in that order. The public readers are synchronized and
 * build on first use. Each call returns a new list, so adding or removing entries does not touch
 * the cache.
 */
package com.sydara.dgwq.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.sydara.dgwq.util.ImageBucket;
import com.sydara.dgwq.util.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册助手（单例）：从系统媒体库（MediaStore）读取手机里的图片和缩略图，按文件夹（bucket）分组为
 * ImageBucket / ImageItem。文件夹 id 为 "top100" 时给出最新的 100 张图片。读取较慢，应在后台线程调用。
 */
public class AlbumHelper {
	/** 最新图片这一伪文件夹的 id */
	public static final String BucketID_Top100 = "top100";
	private static final int TopCount = 100;

	private static AlbumHelper instance;
	/**
	 * Taken from the application context, so the singleton holds no activity.
	 */
	private ContentResolver cr;
	/**
	 * Set after any build, even one that stopped early because a query threw.
	 */
	private boolean hasBuildImagesBucketList = false;
	/** 文件夹 id → 文件夹，按最新图片的先后排列 */
	private LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
	/** 全部图片，最新的在前 */
	private List<ImageItem> allImages = new ArrayList<ImageItem>();

	private AlbumHelper() {
	}

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public synchronized void init(Context context) {
		if (cr == null) {
			cr = context.getApplicationContext().getContentResolver();
		}
	}

	/**
	 * 图片 id → 缩略图路径
	 */
	private HashMap<String, String> getThumbnail() {
		HashMap<String, String> thumbnailList = new HashMap<String, String>();
		String[] projection = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cur = null;
		try {
			cur = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				int imageIdColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
				int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
				do {
					String imageId = cur.getString(imageIdColumn);
					String path = cur.getString(dataColumn);
					// Thumbnails whose file no longer exists are left out, which leaves
					// thumbnailPath null for that image.
					if (imageId != null && path != null && new File(path).exists()) {
						thumbnailList.put(imageId, path);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return thumbnailList;
	}

	/**
	 * 读取全部图片，按文件夹分组。refresh 为 false 且已读过时直接返回上次的结果。
	 */
	public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	private void buildImagesBucketList() {
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		List<ImageItem> images = new ArrayList<ImageItem>();
		HashMap<String, String> thumbnailList = getThumbnail();

		String[] columns = { Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA };
		Cursor cur = null;
		try {
			cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, null, null,
					Media.DATE_MODIFIED + " DESC");
			if (cur != null && cur.moveToFirst()) {
				int photoIDIndex = cur.getColumnIndex(Media._ID);
				int bucketIdIndex = cur.getColumnIndex(Media.BUCKET_ID);
				int bucketDisplayNameIndex = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
				int photoPathIndex = cur.getColumnIndex(Media.DATA);
				do {
					String path = cur.getString(photoPathIndex);
					if (path == null || !new File(path).exists())
						continue;
					String id = cur.getString(photoIDIndex);
					String bucketId = cur.getString(bucketIdIndex);
					String bucketName = cur.getString(bucketDisplayNameIndex);

					ImageItem imageItem = new ImageItem();
					imageItem.imageId = id;
					imageItem.imagePath = path;
					imageItem.thumbnailPath = thumbnailList.get(id);
					images.add(imageItem);

					// A null bucket id is replaced, so all such images share one group.
					if (bucketId == null)
						bucketId = "";
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketID = bucketId;
						bucket.bucketName = bucketName == null ? "" : bucketName;
						bucket.imageList = new ArrayList<ImageItem>();
						// LinkedHashMap keeps folders in the order their newest image appeared.
						buckets.put(bucketId, bucket);
					}
					bucket.imageList.add(imageItem);
					bucket.count++;
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		// Swapped in only at the end. If a query threw, whatever was read before the failure
		// becomes the result.
		bucketList = buckets;
		allImages = images;
		hasBuildImagesBucketList = true;
	}

	/**
	 * 取某个文件夹的图片；"top100" 为最新的 100 张。没有该文件夹时返回空列表。
	 */
	public synchronized List<ImageItem> getImageList(String bucketId) {
		if (!hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		List<ImageItem> list = new ArrayList<ImageItem>();
		if (BucketID_Top100.equals(bucketId)) {
			// Worked example: with 250 images the 100 newest are returned; with 40, all 40 are.
			for (int i = 0; i < allImages.size() && i < TopCount; i++) {
				list.add(allImages.get(i));
			}
		} else {
			// An unknown folder id yields the empty list.
			ImageBucket bucket = bucketList.get(bucketId);
			if (bucket != null) {
				list.addAll(bucket.imageList);
			}
		}
		return list;
	}
}
