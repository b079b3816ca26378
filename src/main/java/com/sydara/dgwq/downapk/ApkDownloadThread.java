/*
 * Downloads a single file into directoryPath with resume support, keeping all progress in the
 * shared DownloadFileBean that callers read. downloadFile first probes the length with its own
 * connection and sizes the target file. It then requests the missing byte range and writes each
 * chunk at downloadSize. The server's answer to that Range request sets isCanStop, which decides
 * whether the next attempt resumes or restarts. run performs this on a background thread and
 * counts failures in abnormalStopTimes.
 */
package com.sydara.dgwq.downapk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 *
 * @Description:文件下载信息线程
 */
public class ApkDownloadThread extends Thread {

	private DownloadFileBean downloadFile;
	private Context context;

	private static final String TAG="DownloadFileThread";

	public ApkDownloadThread(Context context, DownloadFileBean downloadFileBean) {
		this.downloadFile = downloadFileBean;
		this.context = context;
		// The bean is marked before the thread starts, so callers see the download as busy right
		// away.
		downloadFileBean.isDownloading = true;
	}

	@Override
	public void run() {
		super.run();
		try {
			downloadFile(this.context, this.downloadFile);
		} catch (RuntimeException e) {
			e.printStackTrace();
			downloadFile.isDownloading = false;
			downloadFile.abnormalStopTimes++;
		} catch (IOException e) {
			downloadFile.isDownloading = false;
			// An IOException counts as abnormal only when the file is incomplete or its size
			// unknown, and the user did not stop it.
			if((downloadFile.fileSize<=0||downloadFile.downloadSize<downloadFile.fileSize)&&!downloadFile.isUserStop){
				downloadFile.abnormalStopTimes++;
				e.printStackTrace();
			}
		}catch (MyException e) {
			e.printStackTrace();
			downloadFile.isDownloading = false;
			downloadFile.abnormalStopTimes++;
		}
	}

	public static void downloadFile(Context context, DownloadFileBean downloadFileBean)
			throws IOException, RuntimeException, MyException {
		File dir = new File(downloadFileBean.directoryPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(downloadFileBean.directoryPath, downloadFileBean.fileName);

		// With a known size, a missing partial file restarts from 0; with an unknown size, any old
		// file is deleted.
		if (downloadFileBean.fileSize > 0) {
			if (downloadFileBean.downloadSize > 0&&!file.exists()) {
				// 已下载的文件不存在，从头下载
				downloadFileBean.downloadSize = 0;
			}
		} else {
			if (file.exists()) {
				file.delete();
			}
		}

		int contentLength = getContentLength(context, downloadFileBean.url);
		if (contentLength <= 0) {
			// A length of 0, or -1 when the server sends none, aborts here; run counts this as an
			// abnormal stop.
			throw new RuntimeException();
		}
		RandomAccessFile CacheFile = new RandomAccessFile(file, "rw");
		// A changed server length, or an earlier attempt that got a full 200 response, restarts
		// from 0 and presizes the file to the new length.
		if (contentLength != downloadFileBean.fileSize||!downloadFileBean.isCanStop) {
			downloadFileBean.downloadSize = 0;
			downloadFileBean.fileSize = contentLength;
			CacheFile.setLength(contentLength);
		}

		URL url = new URL(downloadFileBean.url);

		HttpURLConnection httpURLConnection = getHttpURLConnection(context, url);
		// Example: downloadSize 1024 and fileSize 4096 request bytes=1024-4095.
		httpURLConnection.setRequestProperty("Range", "bytes=" + downloadFileBean.downloadSize 
				+ "-" + (downloadFileBean.fileSize - 1));

		try {
			httpURLConnection.connect();
			int state = httpURLConnection.getResponseCode();
			// 200 means the range was ignored, so the next attempt must restart; 206 means later
			// attempts may resume.
			if(state == HttpURLConnection.HTTP_OK) {
				downloadFileBean.isCanStop=false;
			}else if (state == HttpURLConnection.HTTP_PARTIAL) {// 如果返回的服务器文件长度和返回状态是HTTP_PARTIAL
				downloadFileBean.isCanStop=true;
			}else{
				Log.d(TAG, "responseCode:" + state);
				throw new RuntimeException();
			}
			
			InputStream inputStream = httpURLConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int offset = 0;
			BufferedInputStream bis = new BufferedInputStream(inputStream,
					buffer.length);
			// isUserStop is checked before each read, so a stop takes effect within one 1024-byte
			// chunk.
			while (!downloadFileBean.isUserStop && (offset = bis.read(buffer)) > 0) {
				CacheFile.seek(downloadFileBean.downloadSize);
				CacheFile.write(buffer, 0, offset);
				downloadFileBean.downloadSize += offset;
			}
			if(downloadFileBean.downloadSize<downloadFileBean.fileSize){
				downloadFileBean.isComplete = false;
				if(!downloadFileBean.isUserStop){
					downloadFileBean.abnormalStopTimes++;
					Log.d(TAG, "downloadTimes" + downloadFileBean.abnormalStopTimes);
				}
			}else{
				downloadFileBean.isComplete = true;
			}
			bis.close();
			CacheFile.close();
		} finally {
			// isDownloading is cleared and the connection is closed on every exit path, including
			// the thrown response-code error.
			downloadFileBean.isDownloading = false;
			httpURLConnection.disconnect();
		}
	}


	public static HttpURLConnection getHttpURLConnection(Context context, URL url)
			throws IOException, MyException {

		HttpURLConnection con;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network is reported as MyException, which run counts as an abnormal stop.
		if(netInfo == null) {
			throw new MyException("HTTP return error");
		}

		// On mobile networks, the system's default proxy is used when both its host and port are
		// set.
		if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// 使用APN的代理设置
			final String host = Proxy.getDefaultHost();
			final int port = Proxy.getDefaultPort();
			if (host != null && port != -1) {
				InetSocketAddress addr = new InetSocketAddress(host, port);
				java.net.Proxy.Type type = java.net.Proxy.Type.HTTP;
				java.net.Proxy p = new java.net.Proxy(type, addr);
				con = (HttpURLConnection) url.openConnection(p);
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
		} else {
			con = (HttpURLConnection) url.openConnection();
		}

		return con;
	}

	public static int getContentLength(Context context, String url) throws IOException, MyException {

		URL url_ = new URL(url);

		HttpURLConnection httpURLConnection = getHttpURLConnection(context, url_);

		httpURLConnection.connect();
		// getContentLength returns -1 when the header is absent, and downloadFile rejects that
		// value.
		int length = httpURLConnection.getContentLength();
		httpURLConnection.disconnect();
		return length;
	}

}
