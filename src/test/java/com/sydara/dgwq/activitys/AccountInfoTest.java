/*
 * Covers LoginInfo, the account screen Set opens when logged in, and the screens it leads to:
 * ChangePassword, ChangeLoginName and UpdateUserInfo. openLoginInfo registers the user through
 * UserSystem directly, logs in through the UI, hands Login's result back to Set by hand, then
 * opens LoginInfo. It waits until LoginInfo's GetUserInfoThread has ended, because that thread's
 * reply sets the login again and could undo a later logout or rename. Each test uses its own
 * mobile number, since registrations persist on the shared server. @After empties the static
 * access token so the next test starts logged out.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My account (Settings → 登录 when logged in): see it and log out, change password or login name, edit contact details. */
public class AccountInfoTest extends StandInTest {

	@After
	public void signOut() {
		// AccessToken is static and outlives the test. Emptying it keeps a later test from calling
		// the server as this user.
		WebServiceSystem.AccessToken = "";
	}

	/** Registers the mobile (password abc123), logs in on the Settings tab's Login, and opens LoginInfo from its 登录 row. */
	static LoginInfo openLoginInfo(String mobile) {
		AccountTest.register(mobile, "abc123");
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnLogin).performClick();
		// peek leaves the intent queued, so follow can still consume it. The peeked intent is what
		// routes Login's result back to Set.
		Intent asked = shadowOf(set).peekNextStartedActivity();
		Login login = follow(set, Login.class);
		type(login, R.id.etLoginName, mobile);
		type(login, R.id.etPassword, "abc123");
		login.findViewById(R.id.btnLogin).performClick();
		toast("登录成功");
		// Robolectric doesn't pass results between activities by itself, so Login's result is
		// delivered to Set here. After that, Set's personal list shows the logged-in row that is
		// clicked next.
		shadowOf(set).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ListView personal = set.findViewById(R.id.lvPersonal);
		int row = shadowOf(personal).findIndexOfItemContainingText(mobile + " 已登录");
		personal.performItemClick(null, row, row);
		LoginInfo info = follow(set, LoginInfo.class);
		waitFor("the account", () -> text(info, R.id.tvLoginName).equals("登录名：" + mobile));
		accountLoaded();
		return info;
	}

	/** Waits for LoginInfo's account load, whose reply sets the login again. */
	static void accountLoaded() {
		// The check looks at the simple class name of every live thread. It passes once no
		// GetUserInfoThread is running, including when none was ever started.
		waitFor("the account's load", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("GetUserInfoThread")));
	}

	static String encoded(String pwd) {
		// Uses the same encoding the app stores and sends, so UserSystem calls can be made with a
		// plain password.
		return PublicSystem.encodeBase64(PublicSystem.encrypt(pwd));
	}

	@Test
	public void myAccountShowsTheLoginAndLogsOut() {
		// MyApp's token timer, if its tick fell during the login, would log in again after the logout
		((MyApp) org.robolectric.RuntimeEnvironment.getApplication()).setLastGetTokenTime(System.currentTimeMillis());
		LoginInfo info = openLoginInfo("13900090010");
		// The login time is shown once the account is loaded.
		assertTrue(text(info, R.id.tvLoginTime).startsWith("登录时间：20"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.tvChangeUserName).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.llBindMobile).getVisibility());
		info.findViewById(R.id.btnLogout).performClick();
		toast("成功退出登录");
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		SharedPreferences pre = info.getSharedPreferences("WorkerRight", 0);
		// After logout the PNo is 0 and the GUID is empty, but the login name stays saved.
		assertEquals(0, pre.getInt("Login_User_PNo", -1));
		assertEquals("", pre.getString("Login_GUID", "-"));
		assertEquals("13900090010", pre.getString("Login_User_Name", ""));
		assertEquals(0, ((MyApp) info.getApplication()).getPNo());

		LoginInfo again = Robolectric.buildActivity(LoginInfo.class).setup().get();	// logged out: Login instead
		// With nobody logged in, LoginInfo starts Login and finishes itself.
		assertEquals(Login.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void changePasswordAfterTheServerChecksTheOldOne() {
		LoginInfo info = openLoginInfo("13900090011");
		info.findViewById(R.id.tvChangePwd).performClick();
		ChangePassword change = follow(info, ChangePassword.class);
		assertEquals("13900090011", text(change, R.id.etLoginName));
		// The wrong old password is paired with a five-character new one. The length rule fails at
		// once, before anything is sent, which is why assertEquals is used here and not a wait.
		type(change, R.id.etOldPassword, "abc124");
		type(change, R.id.etPassword, "12345");
		change.findViewById(R.id.btnSave).performClick();
		assertEquals("新密码必须是6-20个英文字母或数字", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etPassword, "new456");
		change.findViewById(R.id.btnSave).performClick();
		// With a valid new password, the server now rejects the wrong old one.
		toast("旧密码或用户名错误，请确定无误后才能改密码");
		type(change, R.id.etOldPassword, "abc123");
		change.findViewById(R.id.btnSave).performClick();
		toast("密码更改成功");
		assertTrue(change.isFinishing());
		// The server accepts the new password, so the change really reached it.
		assertTrue(new UserSystem().CheckLogin("13900090011", encoded("new456"), false, "dev").isSucc());
	}

	@Test
	public void changeTheLoginNameToANewMobile() {
		// A second user already owns 13900090013, so renaming to it is refused when the code is
		// requested.
		AccountTest.register("13900090013", "abc123");
		LoginInfo info = openLoginInfo("13900090012");
		info.findViewById(R.id.tvChangeUserName).performClick();
		ChangeLoginName change = follow(info, ChangeLoginName.class);
		assertEquals("13900090012", text(change, R.id.etLoginName));
		type(change, R.id.etNewLoginName, "13900090013");
		change.findViewById(R.id.btnGetCheckCode).performClick();
		toast("该用户名已经存在");
		type(change, R.id.etNewLoginName, "13900090012");
		type(change, R.id.etPassword, "abc123");
		type(change, R.id.etCheckCode, "1");
		change.findViewById(R.id.btnSave).performClick();
		// A new name equal to the old one is refused at once, whatever code is typed.
		assertEquals("新登录名必须与旧登录名不同", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etNewLoginName, "13900090014");
		change.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		change.findViewById(R.id.btnSave).performClick();
		// The check code 1 typed earlier is wrong, so the server refuses the rename.
		toast("用户名更改失败，请重试");
		type(change, R.id.etCheckCode, server.lastCode("13900090014"));
		change.findViewById(R.id.btnSave).performClick();
		toast("用户名更改成功");
		assertTrue(change.isFinishing());
		SharedPreferences pre = change.getSharedPreferences("WorkerRight", 0);
		assertEquals("13900090014", pre.getString("Login_User_Name", ""));
		assertEquals("13900090014", ((MyApp) change.getApplication()).getLoginName());
		// The GUID saved before the rename must still be accepted under the new name, so the
		// remembered login survives the change.
		assertTrue(new UserSystem().checkRememberUserLogin("13900090014", pre.getString("Login_GUID", "")).isSucc());
		assertTrue(new UserSystem().CheckLogin("13900090014", encoded("abc123"), false, "dev").isSucc());
	}

	@Test
	public void editMyContactDetails() {
		LoginInfo info = openLoginInfo("13900090015");
		info.findViewById(R.id.tvUpdateUserInfo).performClick();
		Intent asked = shadowOf(info).peekNextStartedActivity();
		UpdateUserInfo edit = follow(info, UpdateUserInfo.class);
		// llAll stays hidden until the stored details have arrived.
		waitFor("the stored details", () -> edit.findViewById(R.id.llAll).getVisibility() == View.VISIBLE);
		assertEquals("13900090015", text(edit, R.id.etLoginName));
		edit.findViewById(R.id.btnSave).performClick();
		// An empty name, a malformed mobile and a malformed e-mail are each rejected at once, in
		// that order, before any save is sent.
		assertEquals("必须输入姓名", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etRealName, "张三");
		type(edit, R.id.etMobile, "1234");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("手机号码不合法，请重新输入", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etMobile, "13900090016");
		type(edit, R.id.etEmail, "zhang");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("邮箱地址不合法，请重新输入", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.etEmail, "zhang@mail.example");
		type(edit, R.id.etAddress, "深圳市宝安区");
		edit.findViewById(R.id.btnSave).performClick();
		toast("用户信息更改成功");
		// Passing UpdateUserInfo's result back is what makes LoginInfo show the real name in
		// brackets.
		shadowOf(info).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("登录名：13900090015 (张三)", text(info, R.id.tvLoginName));

		// A fresh screen loads the details again, showing they were stored and not just left in
		// the fields.
		UpdateUserInfo again = Robolectric.buildActivity(UpdateUserInfo.class).setup().get();
		waitFor("the stored details", () -> again.findViewById(R.id.llAll).getVisibility() == View.VISIBLE);
		assertEquals("13900090016", text(again, R.id.etMobile));
		assertEquals("zhang@mail.example", text(again, R.id.etEmail));
		assertEquals("深圳市宝安区", text(again, R.id.etAddress));
	}
}
