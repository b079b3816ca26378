/*
 * Holds one download's URL, target path and progress flags, shared between ApkDownloadThread,
 * which updates them, and callers reading getRate. The constructors normalize the URL and choose a
 * file name that does not clash with an existing file.
 */
package com.sydara.dgwq.downapk;

import android.util.Log;

import java.io.File;

/**
 *
 * @Description: 下载文件信息类
 */
public class DownloadFileBean extends AbsBean {
	/**
	 * 下载路径
	 */
	public String url;

	/**
	 * 保存文件路径
	 */
	public String directoryPath;
	/**
	 * 文件总长度
	 */
	public int fileSize;

	/**
	 * 下载长度
	 */
	public int downloadSize;

	/**
	 * 保存文件名
	 */
	public String fileName;
	/**
	 * 用户停止下载
	 */
	public boolean isUserStop;
	/**
	 * 是否可以未下载完成
	 */
	public boolean isCanStop;
	/**
	 * 是否下载完成
	 */
	public boolean isComplete;
	/**
	 * 异常停止下载次数
	 */
	public int abnormalStopTimes;
	/**
	 * 是否正在下载
	 */
	public boolean isDownloading;

	public DownloadFileBean() {
		Log.d("DownloadFileBean----->", "create Ok");

		this.isUserStop = false;
		this.isCanStop = true;
		this.isComplete = false;
		this.abnormalStopTimes = 0;
		this.isDownloading = false;
	}

	public DownloadFileBean(String url, String directoryPath) {
		String fileName = null;
		int startPlace = url.lastIndexOf("/");
		// The name is everything after the last '/', or the whole URL if it contains none.
		fileName = url.substring(startPlace + 1);
		this.url = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://"+url;
		this.directoryPath = directoryPath;
		this.fileName = renameFile(directoryPath, fileName, 0);
		this.fileSize = 0;
		this.isUserStop = false;
		this.isCanStop = true;
		this.isComplete = false;
		this.abnormalStopTimes = 0;
		this.isDownloading = false;

	}

	public DownloadFileBean(String url, String fileName, String directoryPath) {
		if (fileName == null || fileName.length() == 0) {
			int startPlace = url.lastIndexOf("/");
			fileName = url.substring(startPlace + 1);

		}
		this.url = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://"+url;
		this.directoryPath = directoryPath;
		this.fileName = renameFile(directoryPath, fileName, 0);
		Log.d("DownloadFileBean", "fileName" + this.fileName);
		this.fileSize = 0;
		this.isUserStop = false;
		this.isCanStop = true;
		this.isComplete = false;
		this.abnormalStopTimes = 0;
		this.isDownloading = false;

	}

	/**
	 * @param directoryPath
	 * @param fileName
	 * @param downloadTimes
	 * @describe:重命名下载文件
	 */
	public String renameFile(String directoryPath, String fileName,
			int downloadTimes) {
		String result = fileName;
		// The path is built by plain concatenation, so directoryPath must end with a separator for
		// this to check the file inside that directory.
		File file = new File(directoryPath + fileName);
		if (file.exists()) {
			// Example: if a.apk exists, the method tries a(0).apk, then a(1).apk, and each
			// recursion tries the next number. A name without a dot becomes a(0), a(1) and so on.
			int place = fileName.lastIndexOf(".");
			if (place == -1) {
				result = fileName + "(" + downloadTimes + ")";
				File nfile = new File(directoryPath + result);
				if (nfile.exists()) {
					result = renameFile(directoryPath, fileName,
							downloadTimes + 1);
				}
			} else {
				result = fileName.substring(0, place) + "(" + downloadTimes
						+ ")" + fileName.substring(place); // 构成新的文件名（xxx(x).xx）
				File nfile = new File(directoryPath + result);
				if (nfile.exists()) {
					result = renameFile(directoryPath, fileName,
							downloadTimes + 1);
				}

			}
		}
		return result;
	}

	/**
	 * 获取下载进度
	 * 
	 * @return
	 */
	public int getRate() {
		int result = 0;
		if (this.fileSize != 0) {
			// The long cast keeps downloadSize * 100 from overflowing int above about 21 MB.
			// Example: 512 of 2048 bytes gives 25. An unknown size of 0 reports 0.
			int result1 = (int) ((long) downloadSize * 100 / this.fileSize);
			result = result1;
		}
		return result;
	}
}
