/*
 * Tests the points screens through Robolectric by logging in, opening the score tab and tapping
 * rows found by their text. A new user starts at 20 points; the daily sign-in adds 5 once a day
 * and sharing adds 10, as the remark texts show. Other tests check the QR code on the recommend
 * screen before and after login, the points history and ranking, and the buying and spending
 * lists. The @After method clears the static access token between tests.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.WebServiceSystem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Points tab: my points, sign-in, sharing, my QR code, the history, the ranking and buying points. */
public class PointsTest extends StandInTest {

	/**
	 * AccessToken is static, so it is reset after each test to keep a login from reaching the next
	 * one.
	 */
	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	/**
	 * Finds the first row whose views contain the text, so tests do not depend on row order. A
	 * missing row fails with the text as the message.
	 */
	private static void tap(ListView list, String text) {
		int row = shadowOf(list).findIndexOfItemContainingText(text);
		assertTrue(text, row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void pointsTabSignsInOnceADayAndSharesForPoints() {
		login("13900150001");
		Point point = openTab(start(), "tab_tag_score", Point.class);
		waitFor("my points", () -> text(point, R.id.remark).equals("已获取 20 个积分-排名"));
		ListView ways = point.findViewById(R.id.lvGetPoint);
		tap(ways, "每日签到");
		// Sign-in adds 5 points: 20 becomes 25.
		waitFor("the sign-in points", () -> text(point, R.id.remark).equals("已获取 25 个积分-排名"));
		assertEquals("送积分成功", ShadowToast.getTextOfLatestToast());
		tap(ways, "每日签到");
		assertEquals("一天只能送一次积分，明天再来吧", ShadowToast.getTextOfLatestToast());
		point.findViewById(R.id.btn_add_point).performClick();
		PointSourceList more = follow(point, PointSourceList.class);
		waitFor("its points", () -> text(more, R.id.tvPoint).equals("目前积分:25"));
		// PointSourceList refuses the sign-in too, so the once-a-day limit holds across screens
		// and not just on the tab.
		tap(more.findViewById(R.id.lvList), "每日签到");
		assertEquals("一天只能送一次积分，明天再来吧", ShadowToast.getTextOfLatestToast());

		tap(ways, "分享到社交平台");
		// Sharing adds 10 points: 25 becomes 35.
		waitFor("the share points", () -> text(point, R.id.remark).equals("已获取 35 个积分-排名"));
		// The started activity is a chooser, and the send intent with the text is inside its
		// EXTRA_INTENT.
		Intent share = shadowOf(point).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在用“职工维权”学法律、问律师，推荐你也试试：http://a.app.qq.com/o/simple.jsp?pkgname=com.sydara.dgwq",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void recommendShowsMyQRCodeAfterLogin() throws Exception {
		Point point = openTab(start(), "tab_tag_score", Point.class);
		assertEquals(View.VISIBLE, point.findViewById(R.id.llLogin).getVisibility());
		tap(point.findViewById(R.id.lvGetPoint), "每日签到");
		assertEquals("必须登录才能送积分", ShadowToast.getTextOfLatestToast());
		// Login is started for a result, so its intent is read from the for-result queue.
		assertEquals(Login.class.getName(), shadowOf(point).getNextStartedActivityForResult().intent.getComponent().getClassName());
		tap(point.findViewById(R.id.lvGetPoint), "推广软件");
		RecommendDownload recommend = follow(point, RecommendDownload.class);
		// Logged out, the QR code holds the bare download url on the test server's port.
		String url = "http://127.0.0.1:" + server.getPort() + "/download/app.apk";
		waitFor("the QR code", () -> qr(recommend).equals(url));
		waitFor("the reward", () -> text(recommend, R.id.tvRemark).contains("10"));
		recommend.findViewById(R.id.btnLogin).performClick();
		Intent login = shadowOf(recommend).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), login.getComponent().getClassName());

		LoginResult me = login("13900150002");
		// Handing RESULT_OK back for the Login intent makes the screen redraw the QR code with
		// "?cid=" and the user number added.
		shadowOf(recommend).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor("my QR code", () -> qr(recommend).equals(url + "?cid=" + me.getPno()));
	}

	/** The text of the QR code the screen shows, "" while it shows none. */
	private static String qr(Activity a) {
		// Returns "" when no bitmap is set yet. A bitmap that does not decode throws
		// AssertionError, which fails the test instead of returning "".
		ImageView view = a.findViewById(R.id.ivQR);
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return "";
		Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// getPixels fills one ARGB int per pixel, row by row, with the width as the stride. This
		// is the layout RGBLuminanceSource reads.
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(),
					bmp.getHeight(), pixels)))).getText();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void historyAndRankingFollowMyPoints() {
		LoginResult me = login("13900150003");
		Point point = openTab(start(), "tab_tag_score", Point.class);
		tap(point.findViewById(R.id.lvGetPoint), "每日签到");
		waitFor("the sign-in points", () -> text(point, R.id.remark).equals("已获取 25 个积分-排名"));

		point.findViewById(R.id.tvLog).performClick();
		PointLog log = follow(point, PointLog.class);
		ListView rows = log.findViewById(R.id.lvList);
		waitFor("the history", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// The newest entry comes first, so the sign-in is at row 0 and the registration at row 1.
		assertTrue(shadowOf(rows).findIndexOfItemContainingText("签到") == 0);
		assertTrue(shadowOf(rows).findIndexOfItemContainingText("注册") == 1);
		waitFor("my name and points", () -> text(log, R.id.remark).equals("用户:13900150003　积分:25"));

		point.findViewById(R.id.tvRank).performClick();
		UserTopScoreList top = follow(point, UserTopScoreList.class);
		ListView users = top.findViewById(R.id.lvList);
		// Any count of ranked users is accepted, as long as the title ends with it in brackets.
		waitFor("the ranking", () -> users.getAdapter() != null && text(top, R.id.main_title).matches(".*\\(前\\d+名\\)"));
		assertTrue(shadowOf(users).findIndexOfItemContainingText("25分") >= 0);
		// The percentage changes with the other users in the data, so only its form is matched.
		waitFor("my rank", () -> text(top, R.id.remark).matches("您有 25 个积分,高于 \\d+% 的人"));
	}

	@Test
	public void buyingPointsIsNotOpenAndSpendingListsTheServices() {
		Point point = openTab(start(), "tab_tag_score", Point.class);
		ListView cash = point.findViewById(R.id.lvGetPointCash);
		// The first row of the cash list leads to the payment choices.
		cash.performItemClick(cash.getAdapter().getView(0, null, cash), 0, 0);
		PointCashList pay = follow(point, PointCashList.class);
		ListView ways = pay.findViewById(R.id.lvList);
		tap(ways, "微信快捷支付");
		assertEquals("还没有开通此业务", ShadowToast.getTextOfLatestToast());

		// Built directly with showBack set.
		PointSpeedList spend = Robolectric.buildActivity(PointSpeedList.class,
				new Intent().putExtra("showBack", true)).setup().get();	// nothing starts it
		ListView services = spend.findViewById(R.id.lvList);
		waitFor("the services", () -> shadowOf(services).findIndexOfItemContainingText("律师一般在24小时内回复") >= 0);
		tap(services, "电话咨询");
		assertEquals(PhoneAskFast.class.getName(), shadowOf(spend).getNextStartedActivity().getComponent().getClassName());
	}
}
