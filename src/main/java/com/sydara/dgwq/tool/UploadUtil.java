/*
 * UploadUtil is a singleton that sends one file per call as a multipart/form-data POST on a new
 * thread. It reports progress and the outcome through one shared listener and records the
 * percentage in a static map under the URL's UploadID. The listener belongs to the instance and
 * setOnUploadProcessListener replaces it, so uploads running at the same time all report to
 * whichever listener is current. The body length is worked out before connecting so the request
 * can be streamed in fixed-length mode.
 */
package com.sydara.dgwq.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sydara.dgwq.listener.UploadProcessListener;

/**
 * 图片上传：一个文件以 multipart/form-data POST 到上传地址，在自己的线程里进行并回调监听器。
 * onUploadDone(1, reply) means HTTP 200 and the reply (the server image id); 2 means the file is
 * missing, 3 a server or network error. The progress of each upload is kept under the UploadID of
 * its URL for getUploadPercent.
 */
public class UploadUtil {

	/**
	 * These result codes are passed to onUploadDone: 1 success with the server reply, 2 file not
	 * found, 3 HTTP or I/O failure.
	 */
	private static final int UPLOAD_SUCCESS_CODE = 1;
	private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	private static final int UPLOAD_SERVER_ERROR_CODE = 3;
	private static final String CRLF = "\r\n";

	private static UploadUtil uploadUtil;
	// UploadID -> 已上传百分比
	private static final Map<String, Integer> percents = new ConcurrentHashMap<String, Integer>();
	/**
	 * The field is volatile, so upload threads see a listener set on another thread. Each use
	 * copies it to a local first, so setting null between the check and the call cannot cause a
	 * NullPointerException.
	 */
	private volatile UploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null)
			uploadUtil = new UploadUtil();
		return uploadUtil;
	}

	//监听器，null 为取消监听
	public void setOnUploadProcessListener(UploadProcessListener listener) {
		this.onUploadProcessListener = listener;
	}

	//上传百分比（0-100），尚未开始上传时为 -1
	public static int getUploadPercent(String uploadID) {
		// A null or unknown id gives -1. Entries are never removed, so a finished upload keeps
		// reporting 100, and a failed one keeps its last percentage.
		Integer percent = uploadID == null ? null : percents.get(uploadID);
		return percent == null ? -1 : percent.intValue();
	}

	/**
	 * Uploads filePath as the part named fileKey, with params as plain parts, on a new thread.
	 */
	public void uploadFile(final String filePath, final String fileKey, final String requestURL,
			final Map<String, String> params) {
		new Thread() {
			public void run() {
				toUploadFile(filePath, fileKey, requestURL, params);
			}
		}.start();
	}

	private void toUploadFile(String filePath, String fileKey, String requestURL, Map<String, String> params) {
		File file = new File(filePath);
		// Anything that is not a regular file ends with code 2 before any connection is made.
		if (!file.isFile()) {
			sendResult(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		// This is null when the URL has no UploadID, and setPercent then records nothing.
		String uploadID = getUploadID(requestURL);
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// A timestamped boundary is unlikely to appear inside the file's bytes.
			String boundary = "----dgwqupload" + System.currentTimeMillis();
			StringBuilder head = new StringBuilder();
			// Each parameter becomes its own part: the boundary line, a Content-Disposition line,
			// a blank line, then the value. A null value is sent as an empty string.
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					head.append("--").append(boundary).append(CRLF)
						.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"')
						.append(CRLF).append(CRLF).append(entry.getValue() == null ? "" : entry.getValue()).append(CRLF);
				}
			}
			// The file part header ends with a blank line, and the raw file bytes follow it
			// directly.
			head.append("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
				.append(file.getName()).append('"').append(CRLF)
				.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
			byte[] headBytes = head.toString().getBytes("UTF-8");
			// The leading CRLF ends the file data, and the closing boundary carries a trailing
			// "--" to mark the end of the body.
			byte[] tailBytes = (CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8");
			long fileSize = file.length();

			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length must equal exactly the bytes written: header, file and tail.
			// Example: a 300-byte header, a 2,000,000-byte file and a 40-byte tail give 2,000,340.
			// A file whose size changes during the upload breaks this, and the resulting exception
			// ends with code 3.
			conn.setFixedLengthStreamingMode((int) (headBytes.length + fileSize + tailBytes.length));

			UploadProcessListener listener = onUploadProcessListener;
			if (listener != null)
				listener.initUpload((int) fileSize);
			setPercent(uploadID, 0);

			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			long sent = 0;
			int lastPercent = 0;
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				sent += len;
				// Math.max prevents division by zero for an empty file. Example: 8192 bytes of
				// 819200 gives 1. The listener and the map are updated only when this whole
				// percentage changes, so there are at most about 100 updates.
				int percent = (int) (sent * 100 / Math.max(1, fileSize));
				if (percent != lastPercent) {
					lastPercent = percent;
					setPercent(uploadID, percent);
					listener = onUploadProcessListener;
					if (listener != null)
						listener.onUploadProcess((int) sent);
				}
			}
			out.write(tailBytes);
			out.flush();
			out.close();
			// The stored percentage is set to 100 once the whole body has been written, before the
			// server's response is read.
			setPercent(uploadID, 100);

			// The response is read only after the body is fully written and closed.
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				// The trimmed reply body becomes the message for code 1.
				sendResult(UPLOAD_SUCCESS_CODE, readAll(conn.getInputStream()).trim());
			} else {
				sendResult(UPLOAD_SERVER_ERROR_CODE, "上传失败：HTTP " + status);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendResult(UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * When no listener is set, the result is dropped.
	 */
	private void sendResult(int responseCode, String message) {
		UploadProcessListener listener = onUploadProcessListener;
		if (listener != null)
			listener.onUploadDone(responseCode, message);
	}

	private static void setPercent(String uploadID, int percent) {
		if (uploadID != null)
			percents.put(uploadID, percent);
	}

	//上传地址中的 UploadID 参数
	private static String getUploadID(String requestURL) {
		// Example: "...?UploadID=ab12&x=1" yields "ab12". When the parameter is last, the rest of
		// the URL is taken. The first occurrence of the text is used.
		int start = requestURL.indexOf("UploadID=");
		if (start < 0)
			return null;
		start += "UploadID=".length();
		int end = requestURL.indexOf('&', start);
		return end < 0 ? requestURL.substring(start) : requestURL.substring(start, end);
	}

	private static String readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
