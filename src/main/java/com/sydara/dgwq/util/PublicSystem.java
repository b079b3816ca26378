/*
 * Gathers static helpers that check mobile numbers, email addresses and 18-digit ID numbers,
 * encrypt and hash text, and reshape text for display or sending. Each instance method makes a new
 * WebServiceSystem, calls one service and turns its raw string reply into a ResultData, through
 * flagResult for replies that must read "true" or areaResult for "ID||Title" replies. The fields
 * are fixed constants, so calls share no state. getAreaIDByIP alone runs its call on a separate
 * thread with a time limit.
 */
package com.sydara.dgwq.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 常用系统：手机号、邮箱、身份证号等校验，密码加密，文字处理，以及设备安装、运行日志、位置和地区等 Web 服务调用。
 * The constructor does nothing, so screens may create an instance they never use.
 */
public class PublicSystem {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	// 密码加密的应用密钥（AES-128），服务器保存加密并 Base64 编码后的结果
	private static final byte[] APP_KEY = "sydara.dgwq.2015".getBytes(UTF8);
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * The lookarounds stop a match inside a longer digit run: "tel13812345678." matches, but
	 * "213812345678" has no eleven digits standing free.
	 */
	private static final Pattern MOBILE_IN_TEXT = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Multiplied by the first 17 digits, position by position, in IsCardNo; CARD_CHECK is then
	 * indexed by the sum modulo 11.
	 */
	private static final int[] CARD_WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final char[] CARD_CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
	// 获取地区编号时最多等待的毫秒数（在界面线程调用）
	private static final long AREA_WAIT = 3000;

	//手机号码（11位，1开头，第二位3-9）
	public static boolean IsMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	//邮箱地址
	public static boolean IsEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	/**
	 * 18 位居民身份证号：前 17 位为数字，出生日期有效，末位校验码（0-9 或 X）正确。
	 */
	public static boolean IsCardNo(String str) {
		if (str == null || !str.matches("^\\d{17}[\\dXx]$"))
			return false;
		// Characters 10 to 13 hold the month and day; they are only range-checked, so day 31
		// passes for every month and the year is not checked.
		int month = Integer.parseInt(str.substring(10, 12));
		int day = Integer.parseInt(str.substring(12, 14));
		if (month < 1 || month > 12 || day < 1 || day > 31)
			return false;
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (str.charAt(i) - '0') * CARD_WEIGHT[i];
		}
		// Example: a weighted sum of 222 gives 222 % 11 = 2, and CARD_CHECK[2] is 'X', so the last
		// character must be X or x.
		return Character.toUpperCase(str.charAt(17)) == CARD_CHECK[sum % 11];
	}

	/**
	 * AES/ECB/PKCS5Padding of the UTF-8 text with the fixed app key. The same text always gives
	 * the same bytes, so the server can compare the stored form. Always wrapped by encodeBase64.
	 */
	public static byte[] encrypt(String str) {
		try {
			// A null str throws NullPointerException at getBytes, and checked crypto errors come
			// back as an unchecked IllegalStateException.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"));
			return cipher.doFinal(str.getBytes(UTF8));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	//Base64 编码（不换行）
	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	//MD5（32位小写十六进制）
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	//提交前转换 HTML 特殊字符
	public static String ConvertHtmlChar(String str) {
		if (str == null)
			return "";
		// The & is replaced first; doing it later would turn the &lt; just produced for "<" into
		// &amp;lt;.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * 隐藏部分用户名：8 位及以上保留前 3 位和后 4 位（如 138****5678），较短的保留首字，其余用 * 代替。
	 */
	public static String GetHideName(String name) {
		if (name == null || name.length() < 2)
			return name == null ? "" : name;
		// Example: "abcdefgh" (8 chars) gives "abc****efgh", so 7 of 8 characters stay visible and
		// the result is longer than the input.
		if (name.length() >= 8)
			return name.substring(0, 3) + "****" + name.substring(name.length() - 4);
		StringBuilder sb = new StringBuilder(name.substring(0, 1));
		for (int i = 1; i < name.length(); i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	//截取标题，超出部分用“...”代替
	public static String GetSubstringTitle(String str, int length) {
		if (str == null)
			return "";
		// length counts UTF-16 chars and "..." is added beyond it, so the result can be length + 3
		// long; a negative length makes substring throw.
		if (str.length() <= length)
			return str;
		return str.substring(0, length) + "...";
	}

	//文中的手机号码加上链接，链接地址为号码本身
	public static String addMobileTag(String str) {
		if (str == null)
			return "";
		Matcher m = MOBILE_IN_TEXT.matcher(str);
		return m.replaceAll("<a href='$0'>$0</a>");
	}

	//Web服务：记录安装
	public ResultData addDeviceSetup(String deviceID, int appID) {
		WebServiceSystem man = new WebServiceSystem();
		return flagResult(man.addDeviceSetup(deviceID, appID));
	}

	/**
	 * Succeeds only when the service answers "true", so MainTab keeps retrying until the log is
	 * stored.
	 */
	public ResultData addRunLog(String deviceID, String deviceVer, String appVer, int userPNo, String packageName) {
		WebServiceSystem man = new WebServiceSystem();
		return flagResult(man.addRunLog(deviceID, deviceVer, appVer, userPNo, packageName));
	}

	//Web服务：上传设备位置
	public ResultData addDeviceLocation(String deviceID, int userPNo, double latitude, double longitude, double radius,
			String address, String province, String city, String district) {
		WebServiceSystem man = new WebServiceSystem();
		return flagResult(man.addDeviceLocation(deviceID, userPNo, latitude, longitude, radius, address, province,
				city, district));
	}

	/**
	 * The reply is "ID||Title"; the data is an AreaData whose id is 0 when the area is unknown.
	 */
	public ResultData getAreaIDAndNameByLocation(String address) {
		WebServiceSystem man = new WebServiceSystem();
		return areaResult(man.getAreaIDAndNameByLocation(address));
	}

	//Web服务：根据IP获取地区（回复同上）
	public ResultData getAreaIDAndNameByIP() {
		WebServiceSystem man = new WebServiceSystem();
		return areaResult(man.getAreaIDAndNameByIP());
	}

	/**
	 * Called on the UI thread (BindArea), so the lookup runs on its own thread and is awaited for
	 * at most AREA_WAIT ms. Returns 0 when the area is unknown, the call failed or took too long.
	 */
	public int getAreaIDByIP() {
		final int[] areaID = {0};
		Thread t = new Thread() {
			public void run() {
				ResultData rd = getAreaIDAndNameByIP();
				if (rd.isSucc())
					areaID[0] = ((AreaData) rd.getData()).getId();
			}
		};
		t.start();
		try {
			// Waits at most AREA_WAIT ms; if the thread ends sooner, join also makes its write to
			// areaID visible here.
			t.join(AREA_WAIT);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// If the lookup is still running it keeps going, but its late result is ignored and 0 is
		// returned.
		return t.isAlive() ? 0 : areaID[0];
	}

	//Web服务：是否显示广告
	public boolean checkADShow(int appID) {
		WebServiceSystem man = new WebServiceSystem();
		return flagResult(man.checkADShow(appID)).isSucc();
	}

	//回复为 "true" 时成功
	private ResultData flagResult(ResultData data) {
		if (!data.isSucc())
			return new ResultData(false, false, data.getExceptionMessage(), data.getErrorCode());
		String strResult = data.getData().toString();
		// Trimmed and case-insensitive, so " TRUE\n" counts as success.
		boolean succ = strResult.trim().equalsIgnoreCase("true");
		// On failure the raw reply becomes the message and the code is -1; the raw reply is passed
		// as the last argument either way.
		return new ResultData(succ, succ, succ ? "" : strResult, succ ? 0 : -1, strResult);
	}

	//解析 "ID||Title"
	private ResultData areaResult(ResultData data) {
		// The area starts with id 0 and an empty title, so every result, failed or not, carries an
		// AreaData.
		AreaData area = new AreaData();
		area.setId(0);
		area.setTitle("");
		if (!data.isSucc())
			return new ResultData(false, area, data.getExceptionMessage(), data.getErrorCode());
		String strResult = data.getData().toString();
		// The "||" is escaped because | alone means alternation in a regex; "12||Title" splits
		// into "12" and "Title".
		String[] parts = strResult.split("\\|\\|");
		try {
			// A reply without "||" still counts as success, leaving id 0 and the title empty.
			if (parts.length >= 2) {
				area.setId(Integer.parseInt(parts[0].trim()));
				area.setTitle(parts[1]);
			}
		} catch (NumberFormatException e) {
			// A non-numeric id makes the result fail with code -1 and the raw reply as its
			// message.
			return new ResultData(false, area, strResult, -1, strResult);
		}
		return new ResultData(true, area, "", 0, strResult);
	}
}
