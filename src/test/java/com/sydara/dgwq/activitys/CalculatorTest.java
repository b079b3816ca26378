/*
 * Tests the tool screens reached from Home's more entry through the GongJu hub. Each test opens a
 * fresh path to one tool, fills its fields, presses a button and waits for the result text, toast
 * or dialog. dialogAfter() and toastAfter() pair a press with its wait. The social security tests
 * type the check code that server holds for the screen's session, read through SBCX's private
 * session id.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sydara.dgwq.GongJu;
import com.sydara.dgwq.Home;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The calculators and look-ups of the tool hub, computed by the stand-in from its data file. */
public class CalculatorTest extends StandInTest {

	/** Opens the tool screen of a GongJu tile, reached from Home's 更多. */
	static <T extends Activity> T tool(int tile, Class<T> type) {
		// Every call opens the app again from start(), so two tools in one test each get their own
		// screens.
		Home home = openTab(start(), "tab_tag_home", Home.class);
		ListView tools = home.findViewById(R.id.lvList);
		// The more entry is found by its text rather than a fixed position, then clicked with no
		// view.
		int more = shadowOf(tools).findIndexOfItemContainingText("更多");
		tools.performItemClick(null, more, more);
		GongJu hub = follow(home, GongJu.class);
		hub.findViewById(tile).performClick();
		return follow(hub, type);
	}

	/** Presses the button and returns the message of the result dialog it leads to. */
	static String dialogAfter(Activity a, int button) {
		// Keeps the dialog shown before the press so the wait ends only on a new one.
		// ProgressDialog is a subclass of AlertDialog, so a loading dialog is also passed over.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(button).performClick();
		waitFor("the result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void toastAfter(Activity a, int button, String toast) {
		a.findViewById(button).performClick();
		waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void incomeTaxIsTaxedByTheBracketsFromTheThreshold() {
		IncomeTax tax = tool(R.id.llGsjs, IncomeTax.class);
		// The 5000 threshold comes from the server; computing before it arrives is not tested.
		waitFor("the threshold", () -> text(tax, R.id.starttax_in).equals("5000"));
		tax.findViewById(R.id.incometax_compute).performClick();
		assertEquals("请输入金额", text(tax, R.id.tax_compute_result));
		// A wage of 0, with 1000 in tax_in, gives the wrong-amount message rather than a result.
		type(tax, R.id.payrolls_in, "0");
		type(tax, R.id.tax_in, "1000");
		tax.findViewById(R.id.incometax_compute).performClick();
		assertEquals("请输入正确金额", text(tax, R.id.tax_compute_result));
		// With the 1000 in tax_in and the 5000 threshold taken off, 10000 leaves 4000 taxable.
		type(tax, R.id.payrolls_in, "10000");
		tax.findViewById(R.id.incometax_compute).performClick();
		waitFor("the tax", () -> text(tax, R.id.tax_compute_result).equals("190.00元"));	// 4000 at 10% - 210
		assertEquals(View.VISIBLE, tax.findViewById(R.id.result_title).getVisibility());
	}

	@Test
	public void yearEndBonusTaxIsComputedByTheServer() {
		NZJGS bonus = tool(R.id.llNzjgs, NZJGS.class);
		bonus.findViewById(R.id.incometax_compute).performClick();
		// A missing total is caught first, and a total of 0 next.
		assertEquals("必须输入年终奖总额。", ShadowToast.getTextOfLatestToast());
		type(bonus, R.id.total, "0");
		type(bonus, R.id.salary, "4000");
		bonus.findViewById(R.id.incometax_compute).performClick();
		assertEquals("年终奖总额必须大于0。", ShadowToast.getTextOfLatestToast());
		type(bonus, R.id.total, "36000");
		// At 3%, 35000 × 0.03 gives the 1050.00 shown.
		bonus.findViewById(R.id.incometax_compute).performClick();
		// 36000 less the 1000 the wage lacks of 5000; 35000 / 12 falls in the 3% bracket
		waitFor("the bonus tax", () -> text(bonus, R.id.tax_compute_result).equals("1050.00元"));
	}

	@Test
	public void annualLeaveAndProbationAreLookedUpInTheServersTables() {
		NXJSJ leave = tool(R.id.llNxjsj, NXJSJ.class);
		Spinner cases = leave.findViewById(R.id.spQA);
		// The spinners fill from the server's tables, so the test waits for all four entries
		// before selecting one.
		waitFor("the leave cases", () -> cases.getCount() == 4);
		cases.setSelection(1);
		leave.findViewById(R.id.query).performClick();
		assertEquals("10天", text(leave, R.id.tv_result));

		SYQSJ probation = tool(R.id.llSyqsj, SYQSJ.class);
		Spinner terms = probation.findViewById(R.id.spQA);
		waitFor("the contract terms", () -> terms.getCount() == 4);
		terms.setSelection(1);
		probation.findViewById(R.id.query).performClick();
		assertEquals("试用期不得超过二个月", text(probation, R.id.tv_result));
	}

	@Test
	public void minimumWageOfAProvince() {
		ZDGZCX wage = tool(R.id.llZdgz, ZDGZCX.class);
		Spinner provinces = wage.findViewById(R.id.province);
		waitFor("the provinces", () -> provinces.getCount() == 5);
		provinces.setSelection(2);
		String shown = dialogAfter(wage, R.id.query);
		// The dialog text starts with the province name and its first area's wage.
		assertTrue(shown, shown.startsWith("广东:\n一类地区（广州）：2300元/月\n"));
		provinces.setSelection(3);	// 江苏: no record
		toastAfter(wage, R.id.query, "没有查询到此地区的最低工资");
	}

	@Test
	public void housingFundAccountOfTheArea() {
		ZFGJJ fund = tool(R.id.llZfgjj, ZFGJJ.class);
		Spinner cities = fund.findViewById(R.id.city);
		// The city list opens on the caller's province and selects 深圳 once loaded.
		waitFor("the cities of the caller's province", () -> "深圳".equals(cities.getSelectedItem()));
		fund.findViewById(R.id.incometax_compute).performClick();
		assertEquals("必须输入社保号。", ShadowToast.getTextOfLatestToast());
		type(fund, R.id.num, "602345678");
		type(fund, R.id.cardno, "440306198808152246");
		String shown = dialogAfter(fund, R.id.incometax_compute);
		assertTrue(shown, shown.startsWith("姓名：李明\n社保号：602345678\n账户余额：23456.80元\n"));
		type(fund, R.id.num, "602345679");
		// An unknown number gives an empty reply, shown as a toast rather than a dialog.
		toastAfter(fund, R.id.incometax_compute, "查询返回空结果，请重试");
	}

	/** Waits for the area's form and the check-code picture, then fills in the account. */
	static SBCX socialSecurityForm() {
		SBCX sb = tool(R.id.llSbcx, SBCX.class);
		ImageView picture = sb.findViewById(R.id.imgCheckCode);
		// The picture must load before the form is used, because the code belongs to the screen's
		// session.
		waitFor("the check code", () -> picture.getDrawable() != null);
		assertEquals("社保电脑号：", text(sb, R.id.tvSBNum1));
		type(sb, R.id.cardno, "440305199003071236");
		type(sb, R.id.num, "601234567");
		type(sb, R.id.etPwd, "135790");
		return sb;
	}

	static String checkCode(SBCX sb) {
		// Reads SBCX's private long mSessionUID by reflection and passes it as a decimal string to
		// server.lastCode. The tests type the returned text as the right check code.
		return server.lastCode(String.valueOf((long) ReflectionHelpers.getField(sb, "mSessionUID")));
	}

	@Test
	public void socialSecurityRecordsOfTheAccount() {
		SBCX sb = socialSecurityForm();
		type(sb, R.id.etCheckCode, checkCode(sb));
		String shown = dialogAfter(sb, R.id.incometax_compute);
		// The dialog lists the owner, the employer, then one line per month from first to last.
		assertTrue(shown, shown.startsWith("姓名：王芳\n参保单位：深圳市南山电子有限公司\n2024-01：缴费基数6000元"));
		assertTrue(shown, shown.endsWith("2024-03：缴费基数6500元，养老520.00元，医疗130.00元，失业19.50元"));
	}

	@Test
	public void socialSecurityChecksTheFormTheCheckCodeThePasswordAndTheArea() {
		SBCX sb = socialSecurityForm();
		// Changing the last digit makes the card number fail its format check before the check
		// code is looked at.
		type(sb, R.id.cardno, "440305199003071237");
		sb.findViewById(R.id.incometax_compute).performClick();
		assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());
		type(sb, R.id.cardno, "440305199003071236");
		sb.findViewById(R.id.incometax_compute).performClick();
		assertEquals("必须输入验证码", ShadowToast.getTextOfLatestToast());
		// A wrong code is answered with a dialog, not a toast.
		type(sb, R.id.etCheckCode, "0");
		assertEquals("验证码错误，请刷新验证码后重新输入。", dialogAfter(sb, R.id.incometax_compute));
		type(sb, R.id.etCheckCode, checkCode(sb));
		type(sb, R.id.etPwd, "135791");
		// The right code with a wrong password gives an empty result.
		toastAfter(sb, R.id.incometax_compute, "查询返回空结果，请确认输入信息无误。");
		((Spinner) sb.findViewById(R.id.city)).setSelection(2);	// 东莞: no query form
		// Choosing the third city hides the form, and pressing compute then gives the
		// not-supported toast.
		waitFor("the form to close", () -> sb.findViewById(R.id.llcardno).getVisibility() == View.GONE);
		sb.findViewById(R.id.incometax_compute).performClick();
		assertEquals("很抱歉，目前还不能查询此地区的社保。", ShadowToast.getTextOfLatestToast());
	}
}
