/*
 * NetworkTool splits a download into steps the caller runs in order: openUrl sets the timeouts,
 * connect returns the status, getDataLength gives the expected size, download2File copies the body
 * into a stream it then closes, and disconnect releases the connection. The singleton instance
 * separately remembers the folder of the last full image address, so later bare file names can be
 * completed against it.
 */
package com.sydara.dgwq.tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络下载工具：打开连接、取得返回码与长度、下载到文件、断开连接；以及更新图片地址。
 */
public class NetworkTool {

	/**
	 * This is the only instance. It is created lazily in instance() under the class lock, and
	 * imgBaseUrl is shared through it.
	 */
	private static NetworkTool instance = null;
	// 最近一次完整图片地址所在的目录，只有文件名时据此补全
	private String imgBaseUrl = "";

	private NetworkTool() {
	}

	public static synchronized NetworkTool instance() {
		if (instance == null)
			instance = new NetworkTool();
		return instance;
	}

	/**
	 * A full http(s) address is returned as given and remembered as the image folder; a bare file
	 * name is resolved against the last folder seen.
	 */
	public String getUpdateImgUrl(String filePath) {
		if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
			imgBaseUrl = filePath.substring(0, filePath.lastIndexOf('/') + 1);
			return filePath;
		}
		return imgBaseUrl + filePath;
	}

	public static HttpURLConnection openUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The connect timeout is 10 seconds and the read timeout is 30 seconds, both given in
		// milliseconds.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		return conn;
	}

	//连接并返回 HTTP 返回码
	public static int connect(HttpURLConnection conn) throws IOException {
		conn.connect();
		return conn.getResponseCode();
	}

	//服务器上的数据长度，未知时为 -1
	public static int getDataLength(HttpURLConnection conn) {
		return conn.getContentLength();
	}

	/**
	 * Copies the body into fos and closes it. False when fos is null, on an I/O error, or when a
	 * known length was not fully received.
	 */
	public static boolean download2File(HttpURLConnection conn, FileOutputStream fos, int length) {
		if (fos == null)
			return false;
		InputStream in = null;
		try {
			in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int total = 0;
			int len;
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				total += len;
			}
			// An unknown length (-1) accepts any total, including zero bytes. Example: a known
			// length of 5000 with 4800 bytes received returns false.
			return length < 0 || total == length;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				// The output stream belongs to this method once it is passed in, and it is always
				// closed here, on success and on failure alike.
				fos.close();
			} catch (IOException e) {
			}
		}
	}

	public static void disconnect(HttpURLConnection conn) {
		if (conn != null)
			conn.disconnect();
	}
}
