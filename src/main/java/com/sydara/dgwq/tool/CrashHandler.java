/*
 * CrashHandler is a singleton uncaught-exception handler. init must be called with a Context
 * first: it sets the log folder and chains this handler in front of the previous default one. On a
 * crash it writes a text report with time, device, thread and stack trace to its own file, then
 * hands the exception to the previous handler. Later, uploadLogFile sends every saved report on a
 * background thread and deletes only those the server confirms.
 */
package com.sydara.dgwq.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.os.Build;

import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.WebServiceSystem;

/**
 * 崩溃日志：未捕获的异常写入应用目录下 crash 文件夹，再交给原来的处理器；uploadLogFile 在后台把日志发到服务器，
 * 服务器回复 "true" 后删除该文件。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * This single shared instance is created lazily under the class lock in getInstance.
	 */
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private File logDir;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public void init(Context context) {
		logDir = new File(context.getFilesDir(), "crash");
		// This guard stops a second init from recording this handler as its own predecessor, which
		// would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is saved before delegating, because the previous handler may end the process
		// and nothing after it would run.
		saveLog(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// When there is no previous handler, the exception is printed to standard error in the
			// same form as the JVM's default output.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}

	/**
	 * If init was never called, logDir is null and mkdirs throws. The catch swallows that, so the
	 * crash is passed on without a report.
	 */
	private void saveLog(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
			pw.println("thread=" + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
			logDir.mkdirs();
			// A millisecond timestamp in the name gives each crash its own file, so earlier
			// reports are not overwritten.
			FileOutputStream fos = new FileOutputStream(new File(logDir, "crash-" + System.currentTimeMillis() + ".log"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//后台上传保存的日志
	public void uploadLogFile(final int userPNo, final String deviceID) {
		// The file list is taken on the calling thread. It is null when init was not called or the
		// folder does not exist, and then nothing is started.
		final File[] files = logDir == null ? null : logDir.listFiles();
		if (files == null || files.length < 1)
			return;
		new Thread() {
			public void run() {
				WebServiceSystem man = new WebServiceSystem();
				for (File file : files) {
					try {
						ResultData rd = man.addCrashLog(userPNo, deviceID, readFile(file));
						// A file is deleted only when the call succeeded and the reply, trimmed,
						// equals "true" ignoring case. Any other reply or an exception keeps that
						// file for the next call, and the loop moves on to the rest.
						if (rd.isSucc() && rd.getData().toString().trim().equalsIgnoreCase("true"))
							file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private static String readFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// The bytes are decoded as UTF-8, the same encoding saveLog used to write them.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
