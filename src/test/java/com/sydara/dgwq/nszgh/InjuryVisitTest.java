/*
 * Drives the work-injury screens from GSTS. It covers a guidance row opening its text in
 * DataContent, and the visit form in InjuryVisitMain with its hospital picker, photo and field
 * checks. It also covers the user's own applications on the form's second page and the follow-up
 * thread on InjuryVisitDetail. Applications are made either through the form or straight through
 * ZGHSystem by applied. Every test logs in a mobile of its own, so each user's list holds only
 * what that test made.
 */
package com.sydara.dgwq.nszgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.activitys.ImagePickersTest;
import com.sydara.dgwq.activitys.Login;
import com.sydara.dgwq.activitys.SelectPicPopupWindow;
import com.sydara.dgwq.util.InjuryVisitData;
import com.sydara.dgwq.util.InjuryVisitItem;
import com.sydara.dgwq.util.WebServiceSystem;
import com.sydara.dgwq.util.ZGHSystem;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The work-injury module (GSTS, which nothing in the app starts): guidance texts, visit applications and their follow-ups. */
public class InjuryVisitTest extends StandInTest {

	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
		// The follow-up test sets this property to supply the spoken words, so it is cleared with
		// the token.
		System.clearProperty("iflytek.speech");
	}

	/** The rows of a list, without the pull-to-refresh header of CustomListView. */
	private static ListAdapter rows(ListView list) {
		// Unwrapping means position 0 is the first application rather than the header; a list with
		// no adapter yet gives null.
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String rowText(ListView list, int position, int id) {
		// A fresh row view from the unwrapped adapter, so position 0 is the first data row.
		return ((TextView) rows(list).getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** GSTS's "探视申请" row, as a user opens it. */
	private static InjuryVisitMain openVisits() {
		GSTS gsts = Robolectric.buildActivity(GSTS.class).setup().get();
		gsts.findViewById(R.id.llTsxq).performClick();
		InjuryVisitMain visits = follow(gsts, InjuryVisitMain.class);
		// Waits until the form's unit field can be found before the form is used.
		waitFor("the application form", () -> visits.findViewById(R.id.etDw) != null);
		return visits;
	}

	/** Fills in every field of the form but the hospital, which comes from the picker. */
	private static void fillIn(InjuryVisitMain v) {
		type(v, R.id.etDw, "宏达电子厂");
		type(v, R.id.etName, "李明");
		((RadioButton) v.findViewById(R.id.rbMale)).setChecked(true);
		type(v, R.id.etSj, "13900160010");
		type(v, R.id.etNl, "35");
		type(v, R.id.etZyrq, "2024-03-05");
		type(v, R.id.etKs, "骨科");
		type(v, R.id.etCw, "12床");
		type(v, R.id.content, "右手在冲压机上压伤。");
	}

	/** The logged-in user's application, with one photo, as the form posts it; its PNo. */
	private static int applied(String mobile) throws Exception {
		ZGHSystem visits = new ZGHSystem();
		// Posts the same fields the form sends, with one picture in the camera folder named after
		// the mobile.
		assertTrue(visits.addInjuryVisit("宏达电子厂", "2024-03-05", "王芳", 2, 28, mobile, "市人民医院", "8床", "左脚被叉车轧伤。", "外科",
				new String[] { ImagePickersTest.picture("DCIM/Camera/IMG_" + mobile + ".png") }).isSucc());
		// Each test's user has made only this application, so it is the first entry of their list.
		return ((List<InjuryVisitItem>) visits.getInjuryVisitListByUserPNo().getData()).get(0).getPno();
	}

	private static InjuryVisitDetail detail(int pno) {
		Bundle b = new Bundle();	// as InjuryVisitList.ViewInjuryVisit
		b.putInt("pno", pno);
		InjuryVisitDetail d = Robolectric.buildActivity(InjuryVisitDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), InjuryVisitDetail.class).putExtras(b)).setup().get();
		waitFor("the application", () -> d.findViewById(R.id.llAllContent).getVisibility() == View.VISIBLE);
		return d;
	}

	@Test
	public void guidanceRowsOpenTheirTextsFromTheServer() {
		GSTS gsts = Robolectric.buildActivity(GSTS.class).setup().get();
		gsts.findViewById(R.id.llGsrdzy).performClick();
		GSRD gsrd = follow(gsts, GSRD.class);
		ListView list = gsrd.findViewById(R.id.lvList);
		assertEquals("流程", rowText(list, 1, R.id.title));
		// Position 1 is the guidance row whose title was checked just above.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		DataContent page = follow(gsrd, DataContent.class);
		waitFor("the text", () -> text(page, R.id.path).equals("工伤认定流程"));
		assertEquals("用人单位在事故伤害发生之日起30日内向社会保险行政部门提出工伤认定申请。\n社会保险行政部门受理后60日内作出工伤认定决定。",
				text(page, R.id.tv_data_content));
	}

	@Test
	public void applicationWithHospitalAndPhotoIsStoredAndListed() throws Exception {
		login("13900160001");
		InjuryVisitMain v = openVisits();
		fillIn(v);
		// Clicks the hospital field again on every check until a dialog exists, so an early click
		// that opens nothing does not fail the test.
		waitFor("the hospital picker", () -> {
			v.findViewById(R.id.etYy).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView hospitals = picker.findViewById(R.id.lvList);
		// The picker lists three hospitals; choosing row 1 puts its name into the field.
		assertEquals(3, hospitals.getAdapter().getCount());
		hospitals.performItemClick(hospitals.getAdapter().getView(1, null, hospitals), 1, 1);
		assertEquals("市中医院", text(v, R.id.etYy));

		v.findViewById(R.id.btn_image).performClick();
		IntentForResult pick = shadowOf(v).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), pick.intent.getComponent().getClassName());
		// Returns a picture path followed by "||" under photo_path as the picker's result.
		shadowOf(v).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", ImagePickersTest.picture("DCIM/Camera/IMG_0160.png") + "||"));
		GridView grid = v.findViewById(R.id.noScrollgridview);
		// The grid shows one more cell than it has photos: 2 with this photo, and 1 once the photo
		// is sent.
		waitFor("the photo", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2);

		v.findViewById(R.id.btn_post).performClick();
		// On success the form is emptied, its photo removed and the pager turned to page 1, where
		// the new application appears.
		waitFor("the reply", () -> "提交成功。我们将会与您联系，请保持手机畅通。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(v, R.id.etDw));
		assertEquals(1, grid.getAdapter().getCount());	// the sent photo is gone from the form
		assertEquals(1, ((ViewPager) v.findViewById(R.id.mViewPager)).getCurrentItem());
		ListView list = v.findViewById(R.id.lvAll);
		waitFor("the new application in my list", () -> rows(list) != null && rows(list).getCount() == 1);
		// The row title is the applicant's name followed by the mobile, and the status is shown in
		// brackets.
		assertEquals("李明13900160010", rowText(list, 0, R.id.title));
		assertEquals("(待审核)", rowText(list, 0, R.id.user));
		int pno = ((InjuryVisitItem) rows(list).getItem(0)).getPno();
		// The server stored the one photo.
		assertEquals(1, ((InjuryVisitData) new ZGHSystem().getInjuryVisitByPNo(pno).getData()).getImageItems().size());
	}

	@Test
	public void myApplicationsShowTheirStatusAndOpenTheDetail() throws Exception {
		login("13900160002");
		int pno = applied("13900160002");
		InjuryVisitMain v = openVisits();
		// The second radio button of the nav group turns the pager to page 1. Its label gains the
		// count of the user's applications, (1) here.
		RadioButton tab = (RadioButton) ((ViewGroup) v.findViewById(R.id.rg_nav_content)).getChildAt(1);
		tab.performClick();
		assertEquals(1, ((ViewPager) v.findViewById(R.id.mViewPager)).getCurrentItem());
		ListView list = v.findViewById(R.id.lvAll);
		waitFor("my applications", () -> rows(list) != null && rows(list).getCount() == 1);
		assertEquals("我的探视申请(1)", tab.getText().toString());
		assertEquals("王芳13900160002", rowText(list, 0, R.id.title));
		assertEquals("(待审核)", rowText(list, 0, R.id.user));
		assertEquals("左脚被叉车轧伤。", rowText(list, 0, R.id.content));

		list.performItemClick(rows(list).getView(0, null, list), 1, 0);	// row 0, under the pull-to-refresh header
		// The row opens the detail for a result with the application's PNo; the detail is then
		// built from that PNo by detail.
		Intent open = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals(InjuryVisitDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(pno, open.getIntExtra("pno", 0));
		InjuryVisitDetail d = detail(pno);
		assertEquals("待审核", text(d, R.id.tvStatusName));
		assertEquals("王芳", text(d, R.id.tvName));
		// The gender was posted as 2 and shows as 女.
		assertEquals("女", text(d, R.id.tvXb));
		assertEquals("28", text(d, R.id.tvNl));
		assertEquals("市人民医院", text(d, R.id.tvYy));
		assertEquals("外科", text(d, R.id.tvKs));
		assertEquals("8床", text(d, R.id.tvCw));
		assertEquals("左脚被叉车轧伤。", text(d, R.id.tv_data_content));
		// The detail's grid shows one cell for the one posted photo.
		assertEquals(1, ((GridView) d.findViewById(R.id.noScrollgridview)).getAdapter().getCount());
	}

	@Test
	public void followUpTakesSpokenWordsAndShowsInTheThread() throws Exception {
		login("13900160003");
		InjuryVisitDetail d = detail(applied("13900160003"));
		// The property is set before the button is clicked, and the words it holds land in the
		// follow-up box.
		System.setProperty("iflytek.speech", "医院已安排护工。");
		d.findViewById(R.id.btnAudioComment).performClick();
		assertEquals("医院已安排护工。", text(d, R.id.etCommentContent));
		d.findViewById(R.id.btnCommentPost).performClick();
		ListView comments = d.findViewById(R.id.lvComment);
		waitFor("the follow-up", () -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("医院已安排护工。", rowText(comments, 0, R.id.content));
		// A successful post empties the box.
		assertEquals("", text(d, R.id.etCommentContent));

		// Edit puts the follow-up back in the box, and the next post replaces the text of that
		// row.
		comments.getAdapter().getView(0, null, comments).findViewById(R.id.tvEdit).performClick();
		waitFor("the follow-up in the box", () -> text(d, R.id.etCommentContent).equals("医院已安排护工。"));
		((EditText) d.findViewById(R.id.etCommentContent)).setText("医院已安排护工和营养餐。");
		d.findViewById(R.id.btnCommentPost).performClick();
		waitFor("the edited follow-up", () -> rowText(comments, 0, R.id.content).equals("医院已安排护工和营养餐。"));
		// Withdrawing asks for confirmation in a dialog.
		comments.getAdapter().getView(0, null, comments).findViewById(R.id.tvCancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the withdrawal", () -> "撤消成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void applicationChecksEachFieldThenLoginThenTheNetwork() {
		InjuryVisitMain v = openVisits();
		// Opening the form logged out already shows the login prompt as a toast.
		assertEquals("请先登录再提交工伤探视申请", ShadowToast.getTextOfLatestToast());
		// Fields are checked before the login, the unit first, so an empty form fails on it.
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入单位", ShadowToast.getTextOfLatestToast());
		fillIn(v);
		// The age must be digits, so a number written in words fails.
		type(v, R.id.etNl, "三十五");
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("年龄格式错误", ShadowToast.getTextOfLatestToast());
		type(v, R.id.etNl, "35");
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入医院", ShadowToast.getTextOfLatestToast());
		// The hospital can also be typed instead of picked.
		type(v, R.id.etYy, "市人民医院");
		// A date not written as year-month-day with dashes fails.
		type(v, R.id.etZyrq, "2024年3月5日");
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("住院日期格式错误", ShadowToast.getTextOfLatestToast());
		type(v, R.id.etZyrq, "2024-03-05");
		v.findViewById(R.id.btn_post).performClick();
		// Only a fully valid form reaches the login check, which then starts Login for a result.
		assertEquals("请先登录再提交工伤探视申请", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(v).getNextStartedActivityForResult().intent.getComponent().getClassName());

		login("13900160004");
		// Saved and restored in finally because the static address is shared by all tests.
		String address = WebServiceSystem.ServerAddress;
		WebServiceSystem.ServerAddress = "http://127.0.0.1:1/";	// nothing listens there
		try {
			v.findViewById(R.id.btn_post).performClick();
			waitFor("the failure", () -> "网络错误，提交失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			WebServiceSystem.ServerAddress = address;
		}
		// A failed send leaves the form as it was filled.
		assertEquals("宏达电子厂", text(v, R.id.etDw));
	}

	@Test
	public void followUpNeedsLoginAndTextAndTimeBetweenPosts() throws Exception {
		login("13900160005");
		InjuryVisitDetail d = detail(applied("13900160005"));
		((MyApp) RuntimeEnvironment.getApplication()).setPNo(0);
		d.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须登录才能跟帖", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		login("13900160006");
		// Once logged in, an empty box is refused next.
		d.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须输入内容", ShadowToast.getTextOfLatestToast());
		type(d, R.id.etCommentContent, "家属已到医院。");
		d.findViewById(R.id.btnCommentPost).performClick();
		waitFor("the follow-up", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		type(d, R.id.etCommentContent, "请尽快安排。");
		// A second post right after the first is refused at once; the check does not wait for a
		// reply.
		d.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("发表太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
	}
}
