/*
 * Exercises sign-up and sign-in against the shared server: registration with an SMS code,
 * name-and-password login, QQ and WeChat sign-in ending on BindMobile, password reset and
 * retrieval, and MyApp's token timer. QQ and WeChat take their identity from system properties,
 * which @After clears along with the static access token. register creates a user through
 * UserSystem directly and returns the encoded password. server.lastCode returns the code last sent
 * to a mobile or address so the test can type it in. Each test uses its own mobile number because
 * users persist on the server across tests, and registering a number twice would fail.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.WebServiceSystem;
import com.sydara.dgwq.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, log in (password, QQ, WeChat), bind a mobile, reset a password, and the token timer. */
public class AccountTest extends StandInTest {

	@After
	public void signOut() {
		WebServiceSystem.AccessToken = "";
		// The QQ and WeChat properties decide how the next test's sign-in buttons behave, so they
		// are cleared along with the token.
		System.clearProperty("dgwq.qq.openid");
		System.clearProperty("dgwq.qq.nickname");
		System.clearProperty("dgwq.weixin.code");
	}

	/** Registers a user (without an SMS code, which would hold the mobile's next code back a minute); the encoded password. */
	static String register(String mobile, String pwd) {
		// Uses the same encoding as the app, so the returned value can be compared with the saved
		// Login_User_Pwd.
		String encoded = PublicSystem.encodeBase64(PublicSystem.encrypt(pwd));
		assertTrue(new UserSystem().RegisterUser(mobile, encoded, "dev", 0));
		return encoded;
	}

	@Test
	public void registerWithTheSmsCodeThenSetLogsTheNewUserIn() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnReg).performClick();
		// The intent is peeked, not taken, because it is needed later to route Register's result
		// back to Set.
		Intent asked = shadowOf(set).peekNextStartedActivity();
		Register reg = follow(set, Register.class);
		reg.findViewById(R.id.btnLogin).performClick();
		// A missing login name is rejected at once, without a server call.
		assertEquals("必须输入登录名", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.etLoginName, "13900090001");
		reg.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		type(reg, R.id.etPassword, "abc123");
		type(reg, R.id.etCheckCode, "1");
		reg.findViewById(R.id.btnLogin).performClick();
		// The code 1 is wrong, so the server refuses it. The real code is then read from the
		// server.
		toast("验证码错误，请重新输入，或再次获取验证码");
		type(reg, R.id.etCheckCode, server.lastCode("13900090001"));
		reg.findViewById(R.id.btnLogin).performClick();
		toast("注册成功");
		assertTrue(reg.isFinishing());

		// Once Register's result is routed to Set, Set opens Login, which logs the new user in
		// without any typing.
		shadowOf(set).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		Login login = follow(set, Login.class);
		toast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals("13900090001", ((MyApp) set.getApplication()).getLoginName());
		assertFalse(new UserSystem().getRegCheckCode("13900090001").isSucc());	// the name is taken now
	}

	@Test
	public void logInWithNameAndPasswordOrSeeWhyNot() {
		String pwd = register("13900090002", "abc123");
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnLogin).performClick();
		Login login = follow(set, Login.class);
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("必须输入登录名", ShadowToast.getTextOfLatestToast());
		// The name 13900090099 is never registered. Both empty-field checks answer at once; the
		// unknown name and the wrong password come back from the server and are waited for.
		type(login, R.id.etLoginName, "13900090099");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("必须输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etPassword, "abc123");
		login.findViewById(R.id.btnLogin).performClick();
		toast("登录失败，登录名不存在。如未注册过，请先注册");
		type(login, R.id.etLoginName, "13900090002");
		type(login, R.id.etPassword, "abc124");
		login.findViewById(R.id.btnLogin).performClick();
		toast("登录失败，密码错误");

		type(login, R.id.etPassword, "abc123");
		login.findViewById(R.id.btnLogin).performClick();
		toast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SharedPreferences pre = login.getSharedPreferences("WorkerRight", 0);
		MyApp app = (MyApp) login.getApplication();
		// A successful login saves the PNo, name, encoded password, refresh token and a GUID in
		// WorkerRight. The PNo and refresh token match MyApp's copies.
		assertEquals(app.getPNo(), pre.getInt("Login_User_PNo", 0));
		assertEquals("13900090002", pre.getString("Login_User_Name", ""));
		assertEquals(pwd, pre.getString("Login_User_Pwd", ""));
		assertEquals(app.getRefreshToken(), pre.getString("Login_RefreshToken", ""));
		assertTrue(pre.getString("Login_GUID", "").length() > 0);
		assertTrue(new UserSystem().getUserBaseInfo().isSucc());	// the access token is the user's
	}

	/** Opens Login from the Settings tab, as a logged-out user does. */
	static Login openLogin() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnLogin).performClick();
		return follow(set, Login.class);
	}

	@Test
	public void qqSignInMustBindAMobileWhichBecomesTheLoginName() {
		// With these properties set, the QQ button signs in as this openid and nickname.
		System.setProperty("dgwq.qq.openid", "13900090003-qq");
		System.setProperty("dgwq.qq.nickname", "老王");
		Login login = openLogin();
		login.findViewById(R.id.btnQQ).performClick();
		BindMobile bind = follow(login, BindMobile.class);
		assertEquals("绑定手机完成注册，以获得更好的服务", ShadowToast.getTextOfLatestToast());
		MyApp app = (MyApp) login.getApplication();
		// Until a mobile is bound, the login name starts with qq and MyApp flags that a bind is
		// required.
		assertTrue(app.getLoginName().startsWith("qq"));
		assertTrue(app.isMustBindMobile());

		bind.findViewById(R.id.btnGetCheckCode).performClick();
		// Asking for a code without a mobile is rejected at once.
		assertEquals("必须输入手机号码", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.etLoginName, "13900090003");
		bind.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		type(bind, R.id.etCheckCode, "1");
		bind.findViewById(R.id.btnBind).performClick();
		toast("验证码错误，请重新输入，或再次获取验证码");
		type(bind, R.id.etCheckCode, server.lastCode("13900090003"));
		bind.findViewById(R.id.btnBind).performClick();
		toast("绑定成功");
		assertTrue(bind.isFinishing());
		assertEquals("13900090003", app.getLoginName());
		assertFalse(app.isMustBindMobile());
		SharedPreferences pre = bind.getSharedPreferences("WorkerRight", 0);
		assertEquals("13900090003", pre.getString("Login_User_Name", ""));
		// Binding saves the mobile as the login name along with the current refresh token.
		assertEquals(app.getRefreshToken(), pre.getString("Login_RefreshToken", "-"));
		// Signing in again with the same openid now returns the bound mobile as the user name.
		assertEquals("13900090003", new UserSystem().QQLogin("13900090003-qq", "老王", 0, "dev").getUserName());
	}

	@Test
	public void aQqUserWhoLeftTheBindBindsLaterFromMyAccount() {
		System.setProperty("dgwq.qq.openid", "13900090005-qq");
		System.setProperty("dgwq.qq.nickname", "老李");
		Login login = openLogin();
		login.findViewById(R.id.btnQQ).performClick();
		follow(login, BindMobile.class);	// left unbound
		MyApp app = (MyApp) login.getApplication();
		// UpdateUserInfo's bind row starts BindMobile with the logged-in user's PNo.
		UpdateUserInfo details = Robolectric.buildActivity(UpdateUserInfo.class).setup().get();
		details.findViewById(R.id.llBindMobile).performClick();
		assertEquals(app.getPNo(), shadowOf(details).getNextStartedActivity().getIntExtra("userPNo", 0));

		// LoginInfo's account load is waited out before the click, since its reply sets the login
		// again.
		LoginInfo info = Robolectric.buildActivity(LoginInfo.class).setup().get();
		AccountInfoTest.accountLoaded();
		info.findViewById(R.id.btnBindMobile).performClick();
		BindMobile bind = follow(info, BindMobile.class);
		type(bind, R.id.etLoginName, "13900090005");
		bind.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		type(bind, R.id.etCheckCode, server.lastCode("13900090005"));
		bind.findViewById(R.id.btnBind).performClick();
		toast("绑定成功");
		assertEquals("13900090005", app.getLoginName());
	}

	@Test
	public void weixinSignInCompletesInWXEntryActivity() {
		Login login = openLogin();
		login.findViewById(R.id.btnWX).performClick();
		// Without the weixin code property, the WeChat button reports that WeChat isn't installed.
		assertEquals("没有安装微信，请安装后再登录", ShadowToast.getTextOfLatestToast());
		System.setProperty("dgwq.weixin.code", "13900090004-wx");
		login.findViewById(R.id.btnWX).performClick();
		WXEntryActivity wx = follow(login, WXEntryActivity.class);
		// WXEntryActivity starts BindMobile with the user's PNo and loginType 2, finishes, and
		// saves the wx login name.
		BindMobile bind = follow(wx, BindMobile.class);
		assertEquals("绑定手机完成注册，以获得更好的服务", ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());
		MyApp app = (MyApp) wx.getApplication();
		assertTrue(app.getLoginName().startsWith("wx"));
		assertEquals(app.getPNo(), bind.getIntent().getIntExtra("userPNo", 0));
		assertEquals(2, bind.getIntent().getIntExtra("loginType", 0));
		assertEquals(app.getLoginName(), wx.getSharedPreferences("WorkerRight", 0).getString("Login_User_Name", ""));
	}

	@Test
	public void resetAForgottenPasswordWithTheSmsCode() {
		register("13900090006", "abc123");
		Login login = openLogin();
		login.findViewById(R.id.tvForget).performClick();
		ChangePasswordByReset reset = follow(login, ChangePasswordByReset.class);
		// 13900090096 was never registered, so no code is sent.
		type(reset, R.id.etLoginName, "13900090096");
		reset.findViewById(R.id.btnGetCheckCode).performClick();
		toast("此用户不存在，请确实此用户已经注册过");
		type(reset, R.id.etLoginName, "13900090006");
		reset.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		type(reset, R.id.etCheckCode, "abc");
		reset.findViewById(R.id.btnSave).performClick();
		// A non-numeric code is rejected at once; a wrong numeric one is then refused by the
		// server.
		assertEquals("验证码必须是数字", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.etCheckCode, "1");
		type(reset, R.id.etPassword, "new456");
		reset.findViewById(R.id.btnSave).performClick();
		toast("验证码错误或已过期");
		type(reset, R.id.etCheckCode, server.lastCode("13900090006"));
		reset.findViewById(R.id.btnSave).performClick();
		toast("密码更改成功");
		assertTrue(reset.isFinishing());
		assertTrue(new UserSystem().CheckLogin("13900090006", PublicSystem.encodeBase64(PublicSystem.encrypt("new456")), false, "dev")
				.isSucc());
	}

	@Test
	public void retrieveAPasswordByPhoneOrEmail() {
		register("13900090007", "abc123");
		GetPassword get = Robolectric.buildActivity(GetPassword.class,
				new Intent(RuntimeEnvironment.getApplication(), GetPassword.class).putExtras(new Bundle())).setup().get();
		type(get, R.id.etLoginName, "13900090097");
		get.findViewById(R.id.btnLogin).performClick();
		// An unknown user gets an alert titled 用户不存在 rather than a toast.
		waitFor("the no-such-user box", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "用户不存在".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		type(get, R.id.etLoginName, "13900090007");
		get.findViewById(R.id.btnLogin).performClick();
		// For a known mobile a code is sent and ChangePasswordByReset is started asynchronously
		// with the user's PNo, hence the wait.
		waitFor("the reset screen", () -> shadowOf(get).peekNextStartedActivity() != null);
		Intent asked = shadowOf(get).peekNextStartedActivity();
		ChangePasswordByReset reset = follow(get, ChangePasswordByReset.class);
		assertEquals("验证码已通过短信发到您的手机", ShadowToast.getTextOfLatestToast());
		assertTrue(asked.getIntExtra("PNo", 0) > 0);
		type(reset, R.id.etLoginName, "13900090007");
		type(reset, R.id.etCheckCode, server.lastCode("13900090007"));
		type(reset, R.id.etPassword, "new789");
		reset.findViewById(R.id.btnSave).performClick();
		toast("密码更改成功");
		// When Reset's result is routed back, GetPassword finishes and returns the user name in
		// its result.
		shadowOf(get).receiveResult(asked, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		assertTrue(get.isFinishing());
		assertEquals("13900090007", shadowOf(get).getResultIntent().getStringExtra("userName"));

		UserSystem users = new UserSystem();	// a user whose contact details give an e-mail address
		int pno = users.CheckLogin("13900090007", PublicSystem.encodeBase64(PublicSystem.encrypt("new789")), false, "dev").getPno();
		// With an e-mail in the contact details, GetPassword accepts the address in place of a
		// mobile.
		assertTrue(users.updateUserContact(pno, "张三", "", "13900090007@mail.example", "", "", "").isSucc());
		GetPassword byMail = Robolectric.buildActivity(GetPassword.class,
				new Intent(RuntimeEnvironment.getApplication(), GetPassword.class).putExtras(new Bundle())).setup().get();
		type(byMail, R.id.etLoginName, "13900090007@mail.example");
		byMail.findViewById(R.id.btnLogin).performClick();
		toast("重置密码的邮件已发送，请查收邮箱");
		assertTrue(byMail.isFinishing());
		// The server recorded a code for the address, which shows the reset mail was sent.
		assertTrue(server.lastCode("13900090007@mail.example") != null);
	}

	@Test
	public void theTimerRefreshesTheTokenOrMakesOneFromTheSavedLoginAndWipesItWhenRefused() {
		String pwd = register("13900090008", "abc123");
		Login login = openLogin();
		type(login, R.id.etLoginName, "13900090008");
		type(login, R.id.etPassword, "abc123");
		login.findViewById(R.id.btnLogin).performClick();
		toast("登录成功");
		MyApp app = (MyApp) login.getApplication();
		// Two hours back counts as expired in these tests, so the timer's next tick gets a new
		// token.
		long expired = System.currentTimeMillis() - 7200 * 1000L;
		String first = app.getAccessToken();
		app.setLastGetTokenTime(expired);
		// The timer stores the time of each new token, so a later value marks that the refresh
		// happened.
		waitFor("a refreshed token", () -> app.getLastGetTokenTime() > expired);
		assertFalse(app.getAccessToken().equals(first));
		assertTrue(new UserSystem().getUserBaseInfo().isSucc());

		int pno = app.getPNo();
		app.setRefreshToken("no-such-token");		// refused (3): a new token from the saved name and password
		app.setLastGetTokenTime(expired);
		waitFor("a new token", () -> app.getLastGetTokenTime() > expired);
		assertFalse(app.getRefreshToken().equals("no-such-token"));
		// The fallback login keeps the same user, so the PNo is unchanged.
		assertEquals(pno, app.getPNo());

		// Changing the password on the server leaves the saved encoded password out of date.
		assertTrue(new UserSystem().changeUserPassword("13900090008", pwd, PublicSystem.encodeBase64(PublicSystem.encrypt("xyz789"))));
		app.setRefreshToken("");			// the saved password is refused now (1): the saved login is wiped
		app.setLastGetTokenTime(expired);
		SharedPreferences pre = login.getSharedPreferences("WorkerRight", 0);
		// When the saved login is refused, the PNo goes back to 0 and both the saved password and
		// the refresh token are removed.
		waitFor("the wiped login", () -> app.getPNo() == 0 && !pre.contains("Login_User_Pwd") && !pre.contains("Login_RefreshToken"));
		assertEquals("", app.getAccessToken());
	}
}
