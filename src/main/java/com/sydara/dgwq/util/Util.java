/*
 * Gathers stateless static helpers that screens call directly: keyboard hiding, screen metrics,
 * relative time labels, file and bitmap I/O, network checks, package info, parsing the server's
 * parameter reply into the shared MyApp state, sharing through the system chooser, and
 * speech-recognition setup and result parsing. The time helpers all go through format, daysBetween
 * and sameYear, which use the device's default time zone, and the file helpers share close to
 * release streams quietly. Only SaveParameter writes shared state, and it writes only through the
 * MyApp object it is given.
 */
package com.sydara.dgwq.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.sharesdk.framework.PlatformActionListener;

import com.iflytek.cloud.ui.RecognizerDialog;
import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;

/**
 * 通用工具：输入法、屏幕、时间文字、文件与图片、网络、参数保存、分享、语音识别参数等静态方法。
 */
public class Util {

	//网络类型：无网络、移动网络、WIFI
	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_MOBILE = 1;
	/**
	 * WiFi is 4, not 2; getNetworkType returns these constants as they are, so callers comparing
	 * its result must use 4 for WiFi.
	 */
	private static final int NETWORK_WIFI = 4;

	//隐藏输入法（当前焦点或窗口）
	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		// A window with no focused view still has a decor view, whose window token lets the
		// keyboard be dismissed anyway.
		if (view == null)
			view = activity.getWindow().getDecorView();
		hideSoftInput(view);
	}

	//隐藏输入法（指定控件所在窗口）
	public static void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null; in that case nothing happens, instead of a
		// NullPointerException.
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//屏幕方向：1 为竖屏，2 为横屏
	public static int ScreenOrient(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}

	/**
	 * 列表时间：刚刚、n分钟前、n小时前（当天）、昨天 HH:mm、MM-dd HH:mm（当年）、yyyy-MM-dd。
	 */
	public static String getTimeText(long time, long now) {
		long diff = now - time;
		// A time in the future gives a negative diff, so it also reads as 刚刚.
		if (diff < 60 * 1000L)
			return "刚刚";
		// Minutes are truncated: a diff of 119 seconds shows 1分钟前.
		if (diff < 60 * 60 * 1000L)
			return (diff / (60 * 1000L)) + "分钟前";
		int days = daysBetween(time, now);
		// Reached only for diffs of an hour or more on the same calendar day; 09:00 to 11:30 is
		// 150 minutes, and 150 / 60 truncates to 2小时前.
		if (days == 0)
			return (diff / (60 * 60 * 1000L)) + "小时前";
		// Days are calendar days, not 24-hour spans: 23:50 yesterday to 00:20 today is only 30
		// minutes and was already caught above, while 08:00 yesterday to 10:00 today lands here.
		if (days == 1)
			return "昨天 " + format("HH:mm", time);
		if (sameYear(time, now))
			return format("MM-dd HH:mm", time);
		return format("yyyy-MM-dd", time);
	}

	/**
	 * 聊天时间：HH:mm（当天）、昨天 HH:mm、MM-dd HH:mm（当年）、yyyy-MM-dd HH:mm。
	 */
	public static String getTimeText2(long time, long now) {
		int days = daysBetween(time, now);
		// A negative day count, for a time on a later day than now, also shows as a plain time
		// rather than a date.
		if (days <= 0)
			return format("HH:mm", time);
		if (days == 1)
			return "昨天 " + format("HH:mm", time);
		if (sameYear(time, now))
			return format("MM-dd HH:mm", time);
		return format("yyyy-MM-dd HH:mm", time);
	}

	//耗时文字，如 “2天3小时5分钟”，不足一分钟为 “n秒”
	public static String getTimeSpan(long start, long end) {
		// Milliseconds are truncated to whole seconds, and a negative span is clamped so it reads
		// 0秒.
		long seconds = (end - start) / 1000;
		if (seconds < 0)
			seconds = 0;
		if (seconds < 60)
			return seconds + "秒";
		// Worked example: 183900 seconds gives 2 days, 183900 % 86400 / 3600 = 3 hours and 183900
		// % 3600 / 60 = 5 minutes; leftover seconds are dropped, so 3661 reads 1小时1分钟.
		long days = seconds / 86400;
		long hours = seconds % 86400 / 3600;
		long minutes = seconds % 3600 / 60;
		StringBuilder sb = new StringBuilder();
		// Zero parts are skipped, so 86400 seconds reads 1天 with no 0小时 in it.
		if (days > 0)
			sb.append(days).append("天");
		if (hours > 0)
			sb.append(hours).append("小时");
		if (minutes > 0)
			sb.append(minutes).append("分钟");
		return sb.toString();
	}

	/**
	 * Each call makes a new SimpleDateFormat with the default locale and time zone, so no
	 * formatter state is shared between calls.
	 */
	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	//两个时间相差的自然日数
	private static int daysBetween(long time, long now) {
		// Counts calendar-date changes and ignores the time of day: c1 walks forward one year at a
		// time, adding the days left in each year, and then the day-of-year difference inside the
		// final year is added.
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(now);
		int days = 0;
		// Example: Dec 31 of a 365-day year to Jan 1 adds 365 - 365 + 1 = 1 and moves c1 to Jan 1
		// of the next year; the final step then adds 1 - 1 = 0, giving 1.
		while (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
			// getActualMaximum gives 366 in a leap year, so leap days are counted.
			days += c1.getActualMaximum(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR) + 1;
			// Resetting to Jan 1 before adding a year makes the next pass count that whole year,
			// and the final subtraction measure from Jan 1.
			c1.set(Calendar.DAY_OF_YEAR, 1);
			c1.add(Calendar.YEAR, 1);
		}
		// When time lies in a later year than now, the loop never runs; this line, and a later
		// time within the same year, then give a negative count.
		return days + c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Compares calendar years in the default time zone, so Dec 31 and the following Jan 1 differ
	 * even when they are minutes apart.
	 */
	private static boolean sameYear(long time, long now) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(now);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to nearest for non-negative input: 10 dp at
		// density 1.5 is 15.0 + 0.5, giving 15, and 3 dp is 4.5 + 0.5, giving 5.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	//大屏（短边不少于720像素）
	public static boolean isBigScreen(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Using the shorter side gives the same answer in portrait and landscape; 720x1280
		// qualifies and 540x960 does not.
		return Math.min(dm.widthPixels, dm.heightPixels) >= 720;
	}

	//资源图片转为 Bitmap
	public static Bitmap getResIcon(Resources res, int resId) {
		Drawable drawable = res.getDrawable(resId);
		// A BitmapDrawable already holds a bitmap, which is returned directly instead of being
		// redrawn.
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a natural size,
		// and createBitmap rejects sizes below 1, so both are raised to at least 1 pixel.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// setBounds must come before draw, or the drawable paints into its previous bounds, which
		// may be empty.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	//扩展名（不含“.”），没有时为 ""
	public static String getExtensionName(String fileName) {
		if (fileName == null)
			return "";
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a directory, so "dir.v2/readme" gives "";
		// "photo.JPG" gives "JPG" with its case kept, and "name." gives "".
		if (dot < 0 || dot < fileName.lastIndexOf('/'))
			return "";
		return fileName.substring(dot + 1);
	}

	public static boolean existSDCard() {
		// True only for the mounted state; read-only media counts as absent.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	//复制文件，失败时返回 false
	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			// The target is created or truncated, and a failure partway through leaves a partial
			// copy behind.
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of stream; until then the loop copies in 8 KB chunks.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			// Returning inside try still runs finally, so both streams are closed on every path,
			// input first and then output.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	//保存图片：.png 存为 PNG，其他存为 JPEG
	public static void saveImage(String path, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// The suffix test is case-insensitive, so a.PNG is saved as PNG; any other name,
			// including .webp, becomes JPEG.
			Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			// Quality 100 is the JPEG maximum; PNG ignores the value.
			bitmap.compress(format, 100, out);
			out.flush();
		} finally {
			// Closing in finally releases the file even when compress or flush throws, and the
			// exception still reaches the caller.
			out.close();
		}
	}

	//读取本地图片，失败时返回 null
	public static Bitmap getLoacalBitmap(String path) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			// decodeStream also returns null when the file exists but is not a decodable image; a
			// missing file throws FileNotFoundException, an IOException, and lands in the catch.
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(fis);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// A failing close is ignored, so cleanup never replaces the result the caller has
				// already chosen.
				c.close();
			} catch (IOException e) {
			}
		}
	}

	//URL 编码，null 为 ""
	public static String encode(String str, String charset) {
		if (str == null)
			return "";
		try {
			// Form encoding turns spaces into +; an unknown charset name yields "" instead of
			// throwing.
			return URLEncoder.encode(str, charset);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	//去掉 HTML 标签（<br> 换成换行）
	public static String removeHTML(String str) {
		if (str == null)
			return "";
		// <br>, <br/> and <br /> in any letter case become newlines first, because the general tag
		// strip that follows would otherwise delete them; entities such as &amp; are left
		// untouched.
		return str.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
	}

	public static boolean checkNetworkActive(Context context) {
		// A connected mobile or WiFi network counts as active; a network that exists but is not
		// connected does not.
		return getNetworkType(context) != NETWORK_NONE;
	}

	//网络类型：0 无网络，1 移动网络，4 WIFI
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NETWORK_NONE;
		// Any connected type other than WiFi, such as Ethernet, is reported as mobile (1).
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A package with no versionName gives "", the same as a failed lookup.
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	//当前进程名，找不到时为 ""
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				// Processes are matched by pid; a null process list from the manager gives "".
				if (info.pid == pid)
					return info.processName;
			}
		}
		return "";
	}

	//地区名中的城市部分，如 “广东省东莞市” 为 “东莞市”
	public static String getCityName(String areaName) {
		// 自治区 is tried before 省, and the first mark that has text after it wins.
		String[] marks = { "自治区", "省" };
		for (String mark : marks) {
			int index = areaName.indexOf(mark);
			// A mark at the very end, as in "广东省", leaves no city part, so the loop moves on and
			// the whole name comes back trimmed; a null name throws NullPointerException.
			if (index >= 0 && index + mark.length() < areaName.length())
				return areaName.substring(index + mark.length()).trim();
		}
		return areaName.trim();
	}

	/**
	 * Stores the parameter reply (version||apkUrl||imageUrl||recommendDownloadUrl||shareUrl||about||
	 * msgReceiveNum||openArea||lawSearchResultUrl||showAd||askCount, optionally followed by
	 * ||&lt;Remark&gt;...&lt;/Remark&gt;) into appState and returns {parameter part, remark XML}. The remark
	 * is "" when there is none. A field of "-" means none and is stored as "".
	 */
	public static String[] SaveParameter(MyApp appState, String content) {
		// Limit 12 keeps everything after the eleventh separator, any further || included, in
		// fields[11], and it also keeps trailing empty fields.
		String[] fields = content.split("\\|\\|", 12);
		String remarkXml = "";
		String parameters = content;
		if (fields.length == 12) {
			remarkXml = fields[11];
			// Cuts off the remark and the two-character || before it; for "a||...||k||" the remark
			// is "" and only the trailing || is removed.
			parameters = content.substring(0, content.length() - remarkXml.length() - 2);
		}
		// With fewer than 11 fields only those present are stored, and the rest of appState keeps
		// its old values.
		for (int i = 0; i < fields.length && i < 11; i++) {
			// Only an exact "-" maps to ""; " - " with spaces is kept as it is.
			String value = fields[i].equals("-") ? "" : fields[i];
			switch (i) {
			case 0:
				appState.setNewVersion(value);
				break;
			case 1:
				appState.setApkUrl(value);
				break;
			case 2:
				appState.setImageUrl(value);
				break;
			case 3:
				appState.setRecommendDownloadUrl(value);
				break;
			case 4:
				appState.setShareUrl(value);
				break;
			case 5:
				appState.setAbout(value);
				break;
			case 6:
				appState.setMsgReceiveNum(value);
				break;
			case 7:
				// The flag is true only for "1" after trimming; anything else, "" included, gives
				// false.
				appState.setOpenArea(value.trim().equals("1"));
				break;
			case 8:
				appState.setLawSearchResultUrl(value);
				break;
			case 9:
				appState.setShowAd(value.trim().equals("1"));
				break;
			case 10:
				try {
					// A non-numeric count is logged and leaves the previous ask count unchanged.
					appState.setAskCount(Integer.parseInt(value.trim()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return new String[] { parameters, remarkXml };
	}

	//显示查询结果
	public static void ShowResult(Activity activity, String result) {
		// A null listener on the positive button just dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_result).setMessage(result)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Hands the text (and the link when the text lacks it) to the system share sheet. The listener
	 * hears onComplete once the chooser was started, onError if starting it failed.
	 */
	public static void showShare(boolean silent, String platform, String title, String text, String url,
			Context context, PlatformActionListener listener) {
		try {
			String content = text == null ? "" : text;
			// The link is appended once, after a space, and only when the text does not already
			// contain it.
			if (url != null && url.length() > 0 && content.indexOf(url) < 0)
				content = content + " " + url;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			Intent chooser = Intent.createChooser(intent, "分享到");
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
			// startActivity throws.
			if (!(context instanceof Activity))
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		} catch (Exception e) {
			// The callbacks get a null platform and action 0, so listeners cannot rely on either.
			listener.onError(null, 0, e);
			return;
		}
		// This call sits outside the try, so an exception thrown by the listener itself is not
		// turned into onError.
		listener.onComplete(null, 0, new HashMap<String, Object>());
	}

	//打开应用详情设置（授予录音权限）
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI picks which app's details screen opens.
		intent.setData(Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}

	//语音听写参数：普通话，返回 JSON
	public static void SetSpeechParameter(RecognizerDialog dialog) {
		dialog.setParameter("language", "zh_cn");
		dialog.setParameter("accent", "mandarin");
		dialog.setParameter("result_type", "json");
	}

	//解析听写结果 {"ws":[{"cw":[{"w":"..."}]}]} 为文字
	public static String parseGrammarResult(String json) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Each ws entry may list several candidate words; only the first is kept, and an
				// empty cw array adds nothing.
				if (items.length() > 0)
					sb.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			// A malformed reply keeps the words gathered before the failure, so partial text can
			// come back.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
