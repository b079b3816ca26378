/*
 * Tests of the paid services on the Ask tab, the lawyer list and profiles, applying as a lawyer,
 * and phone consultation passwords. They log in, open the screens, and check texts, points,
 * toasts, dialogs and the next started activity. Some tests create data through UserSystem and
 * then switch accounts, so the static WebServiceSystem.AccessToken is cleared after each test.
 * Downloaded and sent pictures are checked as files in the cache folder on external storage.
 * contextItem builds a MenuItem with a dynamic proxy so that a context-menu choice can be sent
 * straight to the activity.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.LawyerService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Ask tab's paid services, finding a lawyer and applying as one. */
public class LawyerTest extends StandInTest {

	@After
	public void logout() {
		// The token is static and would carry one test's login into the next. Resetting it gives
		// every test the same starting token.
		WebServiceSystem.AccessToken = "";
	}

	static void click(ListView list, int position) {
		// The lists in this class have no header, so the row position is used as the adapter
		// index, the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static File cached(String name) {
		// Pictures that screens download or save are written under this cache folder, and the
		// tests only check that the files exist.
		return new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache/" + name);
	}

	@Test
	public void paidServicesShowTheirTextsAndMyPoints() {
		MainTab main = start();
		// The login comes after the tab host is started, and the points shown later are this
		// account's points.
		login("13900130001");
		LawyerService ask = openTab(main, "tab_tag_ask", LawyerService.class);
		ListView fee = ask.findViewById(R.id.lvFee);
		// The fee list's rows 1 to 3 open the three services named in the comments. Each click's
		// start is consumed by the follow that comes after it.
		click(fee, 1);	// 出具法律文件
		WriteLawFile file = follow(ask, WriteLawFile.class);
		// Both the description and the points arrive after the screen opens, so one wait covers
		// the two.
		waitFor("the texts and points", () -> text(file, R.id.content).equals("出具法律文件：律师函、法律意见书等。")
				&& text(file, R.id.tvPoint).equals("目前积分:20"));
		assertEquals("出具法律文件说明：提交需求后，律师将与您确认内容与费用。", text(file, R.id.tvRemark));
		assertEquals("账户余额:0元", text(file, R.id.tvMoney));

		click(fee, 2);	// 调查取证
		CZQZ czqz = follow(ask, CZQZ.class);
		waitFor("the texts", () -> text(czqz, R.id.content).equals("调查取证：协助收集劳动关系、工资、工伤等证据。"));
		assertEquals("调查取证说明：律师依法调查取证，费用按案件情况协商。", text(czqz, R.id.tvRemark));

		click(fee, 3);	// 聘请律师
		HireLawyer hire = follow(ask, HireLawyer.class);
		waitFor("the texts and points", () -> text(hire, R.id.content).equals("聘请律师：代理劳动仲裁、诉讼案件。")
				&& text(hire, R.id.tvPoint).equals("目前积分:20"));
		assertEquals("聘请律师须知：请如实描述案情，律师将根据案情给出代理方案。", text(hire, R.id.tvRemark));
		hire.findViewById(R.id.btnLawyer).performClick();
		// next() consumes each start, so the points check after it sees only the second button's
		// start.
		assertEquals(LawyerList.class.getName(), next(hire));
		hire.findViewById(R.id.btn_add_point).performClick();
		assertEquals(Point.class.getName(), next(hire));
	}

	@Test
	public void lawyerListOpensTheProfileWithItsPhoto() {
		LawyerService ask = openTab(start(), "tab_tag_ask", LawyerService.class);
		ask.findViewById(R.id.llLawyer).performClick();
		LawyerList list = follow(ask, LawyerList.class);
		ListView lawyers = list.findViewById(R.id.lvList);
		// The list may hold more than the three lawyers checked here, so the wait needs at least 3
		// rows, not exactly 3.
		waitFor("the lawyers", () -> lawyers.getAdapter() != null && lawyers.getAdapter().getCount() >= 3);
		assertEquals("王建国", row(lawyers, 0, R.id.title));	// by area: 上海, 广州, 深圳
		assertEquals("林晓红", row(lawyers, 1, R.id.title));
		assertEquals("陈志明", row(lawyers, 2, R.id.title));
		click(lawyers, 2);
		LawyerDetail detail = follow(list, LawyerDetail.class);
		waitFor("the profile", () -> text(detail, R.id.tvName).equals("陈志明"));
		assertEquals("深圳", text(detail, R.id.tvArea));
		assertEquals("男", text(detail, R.id.tvGender));
		assertEquals("执业十年，专注劳动争议、工伤赔偿案件，代理劳动仲裁和诉讼。", text(detail, R.id.tvDescription));
		// The profile photo is cached under a name that contains the licence number, the same
		// number the application test reuses to be refused.
		waitFor("the photo from the stand-in", cached("lawyer_14403201110001.jpg")::exists);
	}

	@Test
	public void applyAsLawyerWithThreePicturesThenTheProfileIsListed() throws Exception {
		login("13900130002");
		LawyerList list = Robolectric.buildActivity(LawyerList.class).setup().get();
		list.findViewById(R.id.llJoin).performClick();
		LawyerEdit edit = follow(list, LawyerEdit.class);
		// A new account has no profile, so the editor says so in a toast instead of loading one.
		waitFor("no profile yet", () -> "还没提交律师信息，信息填写完整后按提交按钮".equals(ShadowToast.getTextOfLatestToast()));
		// The mobile field is filled from the logged-in account.
		assertEquals("13900130002", ((EditText) edit.findViewById(R.id.etMobile)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		// The photo is checked before the name, so the empty form fails on the photo first.
		assertEquals("必须上传律师照片", ShadowToast.getTextOfLatestToast());
		int[] pickers = { R.id.ivPhotoAdd, R.id.ivZyzAdd, R.id.ivZgzAdd };
		for (int i = 0; i < 3; i++) {
			edit.findViewById(pickers[i]).performClick();
			IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(SelectPicPopupWindow.class.getName(), pick.intent.getComponent().getClassName());
			// Each of the three picture slots asks the pop-up for exactly one picture.
			assertEquals(1, pick.intent.getIntExtra("MaxSelectCount", 0));
			// A single path followed by "||" is what the pop-up returns for one picture.
			shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", ImagePickersTest.picture("DCIM/Camera/lawyer" + i + ".png") + "||"));
		}
		edit.findViewById(R.id.btnSave).performClick();
		// With the three pictures set, validation moves on to the name.
		assertEquals("必须输入姓名", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.etRealName)).setText("赵律师");
		((EditText) edit.findViewById(R.id.etLicense)).setText("14403201510009");
		((EditText) edit.findViewById(R.id.etQualification)).setText("A20150009");
		((EditText) edit.findViewById(R.id.etOrg)).setText("深圳公益律师事务所");
		((EditText) edit.findViewById(R.id.etDescription)).setText("为职工提供劳动争议法律援助。");
		edit.findViewById(R.id.btnSave).performClick();
		waitFor("the application", () -> "提交成功！我们将会审核您提交的资料".equals(ShadowToast.getTextOfLatestToast()));

		// The same activity stays open after the first save and reloads the stored profile, so it
		// is checked under a second name.
		LawyerEdit again = edit;	// it reloads the stored profile and downloads its pictures
		int[] loading = { R.id.pbPhoto, R.id.pbZyz, R.id.pbZgz };
		// Three cached files with the Lawyer_ prefix, together with all three progress bars gone,
		// show that the stored pictures have finished downloading.
		waitFor("the stored pictures", () -> cached("").list((dir, name) -> name.startsWith("Lawyer_")).length == 3
				&& Arrays.stream(loading).allMatch(id -> again.findViewById(id).getVisibility() == View.GONE));
		((EditText) again.findViewById(R.id.etLicense)).setText("14403201110001");	// 陈志明's
		again.findViewById(R.id.btnSave).performClick();
		// A licence number that another profile already uses is refused.
		waitFor("the refusal", () -> "律师执业证号已经存在，不能重复提交".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) again.findViewById(R.id.etLicense)).setText("14403201510009");
		((EditText) again.findViewById(R.id.etOrg)).setText("深圳职工法律援助中心");
		again.findViewById(R.id.btnSave).performClick();
		// Saving an existing profile gives the short success toast rather than the review message
		// from the first save.
		waitFor("the update", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

		LawyerList lawyers = Robolectric.buildActivity(LawyerList.class).setup().get();
		ListView rows = lawyers.findViewById(R.id.lvList);
		// The list has three lawyers before this test adds the new one, hence at least 4 rows.
		waitFor("the list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 4);
		int at = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			at = row(rows, i, R.id.title).equals("赵律师") ? i : at;
		click(rows, at);
		LawyerDetail detail = follow(lawyers, LawyerDetail.class);
		waitFor("the profile", () -> text(detail, R.id.tvName).equals("赵律师"));
		assertEquals("为职工提供劳动争议法律援助。", text(detail, R.id.tvDescription));
		assertEquals("深圳", text(detail, R.id.tvArea));
		// Photos saved from a profile use the LawyerPhoto_ prefix, so they are counted apart from
		// the editor's Lawyer_ files.
		waitFor("the photo sent with the application", () -> cached("").list((dir, name) -> name.startsWith("LawyerPhoto_")).length == 1);
	}

	@Test
	public void lawyerEditNeedsLogin() {
		LawyerEdit edit = Robolectric.buildActivity(LawyerEdit.class).setup().get();
		assertEquals("必须登录后才能提交律师信息", ShadowToast.getTextOfLatestToast());
		// Without a login, the editor shows a toast and starts Login as soon as it is created.
		assertEquals(Login.class.getName(), next(edit));
	}

	/** The item of a list's context menu, chosen on the row at the position. */
	static MenuItem contextItem(ListView list, int itemId, int position) {
		// The handler reads the row view, position and id from this AdapterContextMenuInfo, just
		// as it would from a long press.
		ContextMenuInfo info = new AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position);
		// The proxy answers only getItemId and getMenuInfo and returns null for every other
		// method. The handler may only call those two, because a method with a primitive return
		// type would fail on that null.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, m, args) -> m.getName().equals("getItemId") ? itemId : m.getName().equals("getMenuInfo") ? info : null);
	}

	@Test
	public void phoneConsultationGetsAPasswordForPointsAndCalls() {
		login("13900130003");
		PointSpeedList hub = Robolectric.buildActivity(PointSpeedList.class, new Intent().putExtra("showBack", true)).setup().get();
		// Row 1 of the hub list is the phone consultation service.
		click(hub.findViewById(R.id.lvList), 1);	// 电话咨询
		PhoneAskFast phone = follow(hub, PhoneAskFast.class);
		waitFor("the texts and points", () -> text(phone, R.id.content).equals("20积分")
				&& text(phone, R.id.tvPoint).equals("目前积分:20"));
		assertEquals("电话咨询说明：获取咨询密码后拨打咨询热线，输入密码即可与律师通话，密码2天内有效。", text(phone, R.id.tvRemark));
		phone.findViewById(R.id.btnCall).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确认咨询？\r\n将获得咨询密码，\r\n并扣除20积分！", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The password step opens a new dialog and takes the 20 points, so the wait needs a
		// different dialog and a points line of 0.
		waitFor("the password", () -> ShadowAlertDialog.getLatestDialog() != confirm && text(phone, R.id.tvPoint).equals("目前积分:0"));
		AlertDialog call = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("呼叫确认", shadowOf(call).getTitle().toString());
		// Stripping every non-digit from the label leaves the password. The expected label and
		// dialog message are then rebuilt around it to check their format.
		String password = text(phone, R.id.tvCheckCode).replaceAll("\\D", "");
		assertEquals("按[呼叫律师],并将密码" + password + "告诉律师", text(phone, R.id.tvCheckCode));
		assertEquals("扣除20积分成功。\r\n咨询密码: " + password + ",咨询时报给律师。\r\n(密码2天内有效，咨询完后失效)",
				shadowOf(call).getMessage().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// 马上呼叫律师
		// The call is started through the main looper, so the looper must run before the next
		// started activity can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(phone).getNextStartedActivity();
		// The consultation button places the call directly with ACTION_CALL, unlike the dial
		// intent from a lawyer's plan.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());

		phone.findViewById(R.id.btnLawyer).performClick();	// not a lawyer
		MyCallLicenseList mine = follow(phone, MyCallLicenseList.class);
		assertEquals("必须是律师才能查看此功能", ShadowToast.getTextOfLatestToast());
		// For an account that is not a lawyer, MyCallLicenseList shows the toast and finishes
		// itself.
		assertTrue(mine.isFinishing());
	}

	@Test
	public void longConsultationShowsItsInformation() {
		PhoneAskLong info = Robolectric.buildActivity(PhoneAskLong.class).setup().get();
		waitFor("the texts", () -> text(info, R.id.content).equals("长时电话咨询：适合案情复杂、需要详细沟通的问题。"));
		assertEquals("长时电话咨询说明：请先预约时间，律师将按约定时间与您联系。", text(info, R.id.tvRemark));
		info.findViewById(R.id.tvLawyer).performClick();
		assertEquals(LawyerList.class.getName(), next(info));
	}

	@Test
	public void lawyerMarksACallersPasswordUsed() {
		LoginResult caller = login("13900130004");
		// insertCallLicense returns the new password as its data. This is how a caller gets one
		// without spending points in the app.
		String password = new UserSystem().insertCallLicense(caller.getPno()).getData().toString();
		login("13900130008");	// a lawyer of data.txt
		PhoneAskFast phone = Robolectric.buildActivity(PhoneAskFast.class).setup().get();
		phone.findViewById(R.id.btnLawyer).performClick();
		MyCallLicenseList mine = follow(phone, MyCallLicenseList.class);
		ListView list = mine.findViewById(R.id.lvList);
		waitFor("the passwords", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(password, row(list, 0, R.id.license));
		assertEquals("有效", row(list, 0, R.id.status));
		// Menu.FIRST is the id of the details item, so this opens the password's detail screen for
		// a result.
		mine.onContextItemSelected(contextItem(list, Menu.FIRST, 0));	// 查看详情
		IntentForResult open = shadowOf(mine).getNextStartedActivityForResult();
		CallLicenseDetail detail = Robolectric.buildActivity(CallLicenseDetail.class, open.intent).setup().get();
		waitFor("the password", () -> text(detail, R.id.tvLicense).equals(password));
		assertEquals("13900130004", text(detail, R.id.tvUserName));
		detail.findViewById(R.id.btnClose).performClick();
		waitFor("closed", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The detail reports the closing through the "closed" extra of its result.
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("closed", false));
		shadowOf(mine).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// After the result comes in, the list reloads and the same row shows the password as used.
		waitFor("the row marked used", () -> row(list, 0, R.id.status).equals("已用"));

		use(caller);	// the caller, with no valid password and too few points
		PhoneAskFast again = Robolectric.buildActivity(PhoneAskFast.class).setup().get();
		// The caller's 20 points were never spent, yet the screen shows 0, so the request below
		// fails on points.
		waitFor("the points", () -> text(again, R.id.tvPoint).equals("目前积分:0"));
		again.findViewById(R.id.btnCall).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The request is refused with a toast and no password dialog.
		waitFor("the refusal", () -> "申请密码失败，积分不够".equals(ShadowToast.getTextOfLatestToast()));
	}
}
