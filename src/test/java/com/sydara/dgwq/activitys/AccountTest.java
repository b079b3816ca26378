package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.Set;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.PublicSystem;
import com.sydara.dgwq.util.UserSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, log in (password, QQ, WeChat), bind a mobile, reset a password, and the token timer. */
public class AccountTest extends StandInTest {

	@After
	public void signOut() {
		WebServiceSystem.AccessToken = "";
		System.clearProperty("dgwq.qq.openid");
		System.clearProperty("dgwq.weixin.code");
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void toast(String text) {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Registers a user with the SMS code, as Register does, and returns the encoded password. */
	static String register(String mobile, String pwd) {
		UserSystem users = new UserSystem();
		assertTrue(users.getRegCheckCode(mobile).isSucc());
		String encoded = PublicSystem.encodeBase64(PublicSystem.encrypt(pwd));
		assertTrue(users.RegisterUser(mobile, encoded, "dev", 0, server.lastCode(mobile)).isSucc());
		return encoded;
	}

	@Test
	public void registerWithTheSmsCodeThenSetLogsTheNewUserIn() {
		Set set = openTab(start(), "tab_tag_setting", Set.class);
		set.findViewById(R.id.btnReg).performClick();
		Intent asked = shadowOf(set).peekNextStartedActivity();
		Register reg = follow(set, Register.class);
		reg.findViewById(R.id.btnLogin).performClick();
		assertEquals("必须输入登录名", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.etLoginName, "13900090001");
		reg.findViewById(R.id.btnGetCheckCode).performClick();
		toast("验证码已经用短信发给您了，请查收");
		type(reg, R.id.etPassword, "abc123");
		type(reg, R.id.etCheckCode, "1");
		reg.findViewById(R.id.btnLogin).performClick();
		toast("验证码错误，请重新输入，或再次获取验证码");
		type(reg, R.id.etCheckCode, server.lastCode("13900090001"));
		reg.findViewById(R.id.btnLogin).performClick();
		toast("注册成功");
		assertTrue(reg.isFinishing());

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
		assertEquals(app.getPNo(), pre.getInt("Login_User_PNo", 0));
		assertEquals("13900090002", pre.getString("Login_User_Name", ""));
		assertEquals(pwd, pre.getString("Login_User_Pwd", ""));
		assertEquals(app.getRefreshToken(), pre.getString("Login_RefreshToken", ""));
		assertTrue(pre.getString("Login_GUID", "").length() > 0);
		assertTrue(new UserSystem().getUserBaseInfo().isSucc());	// the access token is the user's
	}
}
