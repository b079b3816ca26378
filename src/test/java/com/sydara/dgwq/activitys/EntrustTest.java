/*
 * Tests of the entrust flows that build EntrustMain on one of its tabs, find the fragment on that
 * tab, fill the forms, and check toasts, list rows and the records EntrustSystem returns. Some
 * tests first create entrusts, replies or questions through EntrustSystem and QuestionSystem, then
 * check that the screens show them. The login lives in the static WebServiceSystem.AccessToken, so
 * logout runs after every test. The list helpers add the header count to positions, so callers
 * count from the first data row.
 */
package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.fragment.AddEntrust;
import com.sydara.dgwq.fragment.AllEntrustList;
import com.sydara.dgwq.fragment.MyEntrustList;
import com.sydara.dgwq.fragment.PostEntrust;
import com.sydara.dgwq.util.EntrustItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Entrusting a lawyer: the form, my entrusts with the lawyers' replies, and all entrusts. */
public class EntrustTest extends StandInTest {

	@After
	public void logout() {
		// AccessToken is static and would outlive the test. Resetting it makes every test start
		// from the same empty token, which the first form test needs to get its no-login toast.
		WebServiceSystem.AccessToken = "";
	}

	/** EntrustMain on its tab (the "index" extra it reads); nothing in the app opens it. */
	private static EntrustMain entrustMain(int index) {
		// The tests pass 0 for the form, 1 for my entrusts and 2 for all entrusts, going by the
		// fragment each one then looks up.
		return Robolectric.buildActivity(EntrustMain.class, new Intent().putExtra("index", index)).setup().get();
	}

	private static <T extends Fragment> T fragment(EntrustMain main, Class<T> type) {
		// The lambda can only capture an effectively final local, so a one-slot array carries the
		// match out of the wait.
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (type.isInstance(f) && f.getView() != null)
					found[0] = f;
			// A later match overwrites an earlier one, so with two fragments of the type, the last
			// one in the manager's list wins.
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** The rows of a list under its pull-to-refresh header. */
	private static int rows(ListView list) {
		// A missing adapter counts as no rows, so a wait can call this before the list is filled.
		// For example, an adapter count of 2 with one refresh header and no footer gives 1 row.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position, int id) {
		// With one refresh header, data row 0 is adapter index 1.
		int at = position + list.getHeaderViewsCount();
		return ((TextView) list.getAdapter().getView(at, null, list).findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int position) {
		int at = position + list.getHeaderViewsCount();
		// The adapter index is passed as both the position and the id of the click.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
	}

	private static String viewText(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void entrustALawyerWithAPhoto() throws Exception {
		EntrustMain main = entrustMain(0);
		AddEntrust form = fragment(main, AddEntrust.class);
		View v = form.getView();
		((EditText) v.findViewById(R.id.etName)).setText("李师傅");
		((EditText) v.findViewById(R.id.etArea)).setText("深圳市宝安区");
		// The first click has no content, so the content check fails before the login check is
		// reached.
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入委托内容", ShadowToast.getTextOfLatestToast());
		((EditText) v.findViewById(R.id.content)).setText("公司拖欠三个月工资，想请律师代理劳动仲裁。");
		v.findViewById(R.id.btn_post).performClick();
		// With content but no login, the form shows a toast and starts Login for a result.
		assertEquals(main.getString(R.string.msg_entrust_no_login), ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The name, area and content stay in the form, so the later post sends them with the
		// login.
		LoginResult me = login("13900130005");
		v.findViewById(R.id.btn_image).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), pick.intent.getComponent().getClassName());
		// The result has the shape the picker returns: every path is followed by "||", so a single
		// path means one photo.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", ImagePickersTest.picture("DCIM/Camera/wage.png") + "||"));
		// data_list is static on AddEntrust, so the wait reads it without going through the
		// fragment.
		waitFor("the photo in the form", () -> AddEntrust.data_list.size() == 1);
		v.findViewById(R.id.btn_post).performClick();
		waitFor("the entrust", () -> "提交成功。律师跟进后，系统将会提醒您。您可在“我的委托”中查看委托结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) v.findViewById(R.id.content)).getText().toString());
		assertEquals(1, ((GridView) v.findViewById(R.id.noScrollgridview)).getAdapter().getCount());	// the sent photo is gone from the form

		ListView mine = fragment(main, MyEntrustList.class).getView().findViewById(R.id.lvMy);
		// A successful post moves the pager to tab 1, my entrusts.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.mViewPager)).getCurrentItem());
		waitFor("my entrust", () -> rows(mine) == 1);
		assertEquals("公司拖欠三个月工资，想请律师代理劳动仲裁。", row(mine, 0, R.id.content));
		assertEquals("(等待律师回复)", row(mine, 0, R.id.tvAcceptCount));
		// getData() returns Object, hence the unchecked cast. The name and area appear nowhere in
		// the list, so the stored record is the only way to see that the form sent them.
		List<EntrustItem> stored = (List<EntrustItem>) new EntrustSystem().getUserEntrustList(me.getPno(), 1).getData();
		assertEquals("李师傅", stored.get(0).getRealName());
		assertEquals("深圳市宝安区", stored.get(0).getHappenPosition());

		v.findViewById(R.id.btn_post).performClick();	// the form is empty again
		assertEquals("必须输入姓名", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myEntrustShowsTheLawyersReplyToCallMessageAndMap() throws Exception {
		LoginResult me = login("13900130006");
		EntrustSystem entrusts = new EntrustSystem();
		// The arguments follow the order that the detail assertions below confirm: poster, a
		// category number, summary, photo paths, area and name.
		assertTrue(entrusts.postEntrust(me.getPno(), 1302, "工伤后公司不肯申报工伤认定。", new String[] { ImagePickersTest.picture("DCIM/Camera/injury.png") }, "深圳市龙岗区",
				"周女士").isSucc());
		LoginResult counsel = login("13900130009");	// the lawyer of 深圳 takes it (no screen of the app does this)
		// getEntrustNewList lists the entrusts offered to the logged-in lawyer. The first one is
		// the entrust just posted, and its EntrustLawyerPNo is what acceptEntrust takes.
		List<EntrustItem> offered = (List<EntrustItem>) entrusts.getEntrustNewList(counsel.getPno(), 1).getData();
		assertTrue(entrusts.acceptEntrust(offered.get(0).getEntrustLawyerPNo(), "可以代理，请先电话联系13900130009。").isSucc());

		// The test switches back to the poster, so the list shows the reply count as the poster
		// sees it.
		use(me);
		EntrustMain main = entrustMain(1);
		ListView mine = fragment(main, MyEntrustList.class).getView().findViewById(R.id.lvMy);
		waitFor("my entrust", () -> rows(mine) == 1);
		assertEquals("(1位律师已回复)", row(mine, 0, R.id.tvAcceptCount));
		click(mine, 0);
		EntrustDetail detail = follow(main, EntrustDetail.class);
		waitFor("the entrust", () -> text(detail, R.id.tv_data_content).equals("工伤后公司不肯申报工伤认定。"));
		assertEquals("已通知 1 位律师,1 位已回复", text(detail, R.id.tbNoLawyer));
		assertEquals("周女士", text(detail, R.id.tvName));
		assertEquals("深圳市龙岗区", text(detail, R.id.tvHappenPosition));
		assertEquals(detail.getString(R.string.entrust_status_open), text(detail, R.id.tvStatusName));
		GridView photos = detail.findViewById(R.id.noScrollgridview);
		assertEquals(1, photos.getAdapter().getCount());
		ListView lawyers = detail.findViewById(R.id.lvLawyer);
		// The replying lawyers load into their own list after the detail text, so they get a wait
		// of their own.
		waitFor("the lawyer who replied", () -> lawyers.getAdapter() != null && lawyers.getAdapter().getCount() == 1);
		lawyers.performItemClick(lawyers.getAdapter().getView(0, null, lawyers), 0, 0);
		// The detail starts the reply screen for a result, so the test builds the screen from that
		// queued intent.
		EntrustLawyerDetail reply = Robolectric.buildActivity(EntrustLawyerDetail.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		waitFor("the reply", () -> text(reply, R.id.tvLawyer).equals("陈志明"));
		assertEquals("已接受", text(reply, R.id.tvStatus));
		assertEquals("可以代理，请先电话联系13900130009。", text(reply, R.id.tvPlanContent));

		TextView plan = reply.findViewById(R.id.tvPlanContent);	// the mobile number in the plan
		((Spanned) plan.getText()).getSpans(0, plan.length(), ClickableSpan.class)[0].onClick(plan);
		Intent dial = shadowOf(reply).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number found in the plan text as a tel: URI.
		assertEquals("tel:13900130009", dial.getDataString());

		reply.findViewById(R.id.btnCommentPost).performClick();
		assertEquals("必须输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.etCommentContent)).setText("好的，明天上午打给您。");
		reply.findViewById(R.id.btnCommentPost).performClick();
		ListView chat = reply.findViewById(R.id.lvComment);
		// The message just sent is the only comment, so the adapter holds exactly one row.
		waitFor("the message", () -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
		assertEquals("好的，明天上午打给您。", viewText(chat.getAdapter().getView(0, null, chat), R.id.tv_content));

		reply.findViewById(R.id.tvAddress).performClick();
		AddressMap map = follow(reply, AddressMap.class);
		// The map page is loaded with the area's latitude and longitude as query parameters,
		// followed by the address.
		assertTrue(shadowOf((WebView) map.findViewById(R.id.wvMap)).getLastLoadedUrl()
				.startsWith("http://www.mapguide.example/account/map.aspx?Latitude=22.5431&Longitude=114.0579&Address="));
	}

	@Test
	public void lawyerBrowsesAllEntrusts() {
		LoginResult user = login("13900130010");
		// An empty photo array posts an entrust with no pictures.
		assertTrue(new EntrustSystem().postEntrust(user.getPno(), 1301, "单位未缴社保，能否解除合同并要求补偿？", new String[0], "广州市天河区", "黄先生")
				.isSucc());
		// A second account opens all entrusts, so the detail shows one notified lawyer who has not
		// replied.
		login("13900130008");
		EntrustMain main = entrustMain(2);
		ListView all = fragment(main, AllEntrustList.class).getView().findViewById(R.id.lvAll);
		waitFor("all entrusts", () -> rows(all) > 0);
		assertEquals("单位未缴社保，能否解除合同并要求补偿？", row(all, 0, R.id.content));
		click(all, 0);
		EntrustDetail detail = follow(main, EntrustDetail.class);
		waitFor("the entrust", () -> text(detail, R.id.tvName).equals("黄先生"));
		assertEquals("已通知 1 位律师,等待回复", text(detail, R.id.tbNoLawyer));
		detail.findViewById(R.id.ivAddress).performClick();
		AddressMap map = follow(detail, AddressMap.class);
		// The map screen receives the area text in the "Address" extra; this test does not check
		// the loaded page.
		assertEquals("广州市天河区", map.getIntent().getStringExtra("Address"));
	}

	@Test
	public void entrustALawyerFromMyQuestion() {
		LoginResult me = login("13900130011");
		QuestionSystem questions = new QuestionSystem();
		// The question has no pictures; the trailing -1 and the category number are passed exactly
		// as the app's call passes them.
		assertTrue(questions.addQuestion("被迫离职有补偿吗", "公司降薪逼我辞职。", me.getPno(), "test-device", 1302, new String[0], -1).isSucc());
		// Despite its name, pno holds the question's pkid. This account's only question is entry
		// 0.
		int pno = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		Bundle b = new Bundle();	// as fragment/MyQuestionList opens my question
		b.putInt("id", pno);
		b.putInt("dataType", 1007);
		b.putString("KeyPattern", "");
		b.putString("mainTitle", "查看提问");
		b.putBoolean("isOnlyView", true);
		b.putBoolean("isMy", true);
		QuestionDetail question = Robolectric.buildActivity(QuestionDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), QuestionDetail.class).putExtras(b)).setup().get();
		waitFor("the question", () -> text(question, R.id.path).equals("被迫离职有补偿吗"));
		question.findViewById(R.id.btnEntrust).performClick();
		EntrustEdit edit = follow(question, EntrustEdit.class);
		assertEquals("被迫离职有补偿吗", text(edit, R.id.tvRelationQuestion));
		((EditText) edit.findViewById(R.id.content)).setText("请律师帮我计算经济补偿并代理仲裁。");
		edit.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入所在地", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.tvLocation).performClick();
		// The location picker is the latest AlertDialog. Its button copies etArea into the form's
		// tvArea.
		AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) place.findViewById(R.id.etArea)).setText("深圳市南山区");
		place.findViewById(R.id.btnSelectAddress).performClick();
		assertEquals("深圳市南山区", text(edit, R.id.tvArea));
		edit.findViewById(R.id.btn_post).performClick();
		// A successful post finishes EntrustEdit with RESULT_OK, so the wait ends once the
		// activity is finishing.
		waitFor("the entrust", edit::isFinishing);
		assertEquals("提交成功。我们将尽快处理您的委托，您可在“我的委托”中查看委托结果", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		EntrustItem stored = ((List<EntrustItem>) new EntrustSystem().getUserEntrustList(me.getPno(), 1).getData()).get(0);
		assertEquals("请律师帮我计算经济补偿并代理仲裁。", stored.getSummary());
		assertEquals("深圳市南山区", stored.getHappenPosition());
	}

	@Test
	public void postEntrustFormOpensTheEditor() {
		login("13900130012");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();	// no screen of the app hosts it
		PostEntrust form = new PostEntrust();
		// commitNow attaches the fragment at once, so getView() on the next line is not null.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
		form.getView().findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入委托内容", ShadowToast.getTextOfLatestToast());
		// Besides the toast, the empty post starts EntrustEdit for a result, with the source extra
		// set to "content".
		Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(EntrustEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("content", edit.getStringExtra("source"));
	}
}
