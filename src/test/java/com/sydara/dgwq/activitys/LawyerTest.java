package com.sydara.dgwq.activitys;

import static com.sydara.dgwq.activitys.QuestionScreensTest.login;
import static com.sydara.dgwq.activitys.QuestionScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.LawyerService;
import com.sydara.dgwq.MainTab;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.util.WebServiceSystem;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The Ask tab's paid services, finding a lawyer and applying as one. */
public class LawyerTest extends StandInTest {

	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static File cached(String name) {
		return new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache/" + name);
	}

	@Test
	public void paidServicesShowTheirTextsAndMyPoints() {
		MainTab main = start();
		login("13900130001");
		LawyerService ask = openTab(main, "tab_tag_ask", LawyerService.class);
		ListView fee = ask.findViewById(R.id.lvFee);
		click(fee, 1);	// 出具法律文件
		WriteLawFile file = follow(ask, WriteLawFile.class);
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
		waitFor("the photo from the stand-in", cached("lawyer_14403201110001.jpg")::exists);
	}

	@Test
	public void applyAsLawyerWithThreePicturesThenTheProfileIsListed() throws Exception {
		login("13900130002");
		LawyerList list = org.robolectric.Robolectric.buildActivity(LawyerList.class).setup().get();
		list.findViewById(R.id.llJoin).performClick();
		LawyerEdit edit = follow(list, LawyerEdit.class);
		waitFor("no profile yet", () -> "还没提交律师信息，信息填写完整后按提交按钮".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("13900130002", ((EditText) edit.findViewById(R.id.etMobile)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("必须上传律师照片", ShadowToast.getTextOfLatestToast());
		int[] pickers = { R.id.ivPhotoAdd, R.id.ivZyzAdd, R.id.ivZgzAdd };
		for (int i = 0; i < 3; i++) {
			edit.findViewById(pickers[i]).performClick();
			IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(SelectPicPopupWindow.class.getName(), pick.intent.getComponent().getClassName());
			assertEquals(1, pick.intent.getIntExtra("MaxSelectCount", 0));
			shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", picture("lawyer" + i + ".png")));
		}
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("必须输入姓名", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.etRealName)).setText("赵律师");
		((EditText) edit.findViewById(R.id.etLicense)).setText("14403201510009");
		((EditText) edit.findViewById(R.id.etQualification)).setText("A20150009");
		((EditText) edit.findViewById(R.id.etOrg)).setText("深圳公益律师事务所");
		((EditText) edit.findViewById(R.id.etDescription)).setText("为职工提供劳动争议法律援助。");
		edit.findViewById(R.id.btnSave).performClick();
		waitFor("the application", () -> "提交成功！我们将会审核您提交的资料".equals(ShadowToast.getTextOfLatestToast()));

		LawyerEdit again = org.robolectric.Robolectric.buildActivity(LawyerEdit.class).setup().get();
		waitFor("the stored profile with its pictures", () -> text(again, R.id.etRealName).equals("赵律师")
				&& again.findViewById(R.id.pbZgz).getVisibility() != android.view.View.VISIBLE);
		((EditText) again.findViewById(R.id.etLicense)).setText("14403201110001");	// 陈志明's
		again.findViewById(R.id.btnSave).performClick();
		waitFor("the refusal", () -> "律师执业证号已经存在，不能重复提交".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) again.findViewById(R.id.etLicense)).setText("14403201510009");
		((EditText) again.findViewById(R.id.etOrg)).setText("深圳职工法律援助中心");
		again.findViewById(R.id.btnSave).performClick();
		waitFor("the update", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

		LawyerList lawyers = org.robolectric.Robolectric.buildActivity(LawyerList.class).setup().get();
		ListView rows = lawyers.findViewById(R.id.lvList);
		waitFor("the list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 4);
		int at = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			at = row(rows, i, R.id.title).equals("赵律师") ? i : at;
		click(rows, at);
		LawyerDetail detail = follow(lawyers, LawyerDetail.class);
		waitFor("the profile", () -> text(detail, R.id.tvName).equals("赵律师"));
		assertEquals("为职工提供劳动争议法律援助。", text(detail, R.id.tvDescription));
		assertEquals("深圳", text(detail, R.id.tvArea));
	}

	@Test
	public void lawyerEditNeedsLogin() {
		LawyerEdit edit = org.robolectric.Robolectric.buildActivity(LawyerEdit.class).setup().get();
		assertEquals("必须登录后才能提交律师信息", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), next(edit));
	}

	private static String picture(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath() + "||";
	}
}
