package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.fragment.AddQuestion;
import com.sydara.dgwq.util.LoginResult;
import com.sydara.dgwq.util.QuestionAllData;
import com.sydara.dgwq.util.QuestionItem;
import com.sydara.dgwq.util.QuestionSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Asking a lawyer: the question form with photos and voice, my and all questions, answers, search, comments and tips. */
public class AskLawyerTest extends StandInTest {

	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
		System.clearProperty("iflytek.speech");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static IntentForResult next(Activity a, Class<?> type) {
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The text of a list row's view (a question list has a header row at 0). */
	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static String photo(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath();
	}

	/** AskLawyerMain on the tab of that index, as Home and the other screens open it. */
	static AskLawyerMain askLawyer(int index) {
		Bundle b = new Bundle();
		b.putInt("index", index);
		return open(AskLawyerMain.class, new Intent(RuntimeEnvironment.getApplication(), AskLawyerMain.class).putExtras(b));
	}

	@Test
	public void askWithAPhotoThenSeeItInMyQuestions() throws Exception {
		QuestionScreensTest.login("13900120001");
		AskLawyerMain main = askLawyer(0);
		AddQuestion form = fragment(main, AddQuestion.class);
		waitFor("the points remark", () -> text(main, R.id.remark).equals("咨询一次5积分,您有20积分"));
		type(main, R.id.subject, "加班费怎么算");
		type(main, R.id.content, "每天加班三小时，公司不给加班费。");
		main.findViewById(R.id.btn_image).performClick();
		IntentForResult pick = next(main, SelectPicPopupWindow.class);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo("IMG_11.png") + "||"));
		waitFor("the photo", () -> form.data_list.size() == 1);

		main.findViewById(R.id.btn_post).performClick();
		IntentForResult confirm = next(main, QuestionPostConfirm.class);
		QuestionPostConfirm post = open(QuestionPostConfirm.class, confirm.intent);
		assertEquals("加班费怎么算", text(post, R.id.title));
		post.findViewById(R.id.btnPost).performClick();
		waitFor("the post", post::isFinishing);
		assertEquals("提交成功。我们将尽快回复您的问题！您可在“我的问题”中查看回复结果", ShadowToast.getTextOfLatestToast());

		shadowOf(main).receiveResult(confirm.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertEquals("", text(main, R.id.subject));
		ListView my = main.findViewById(R.id.lvMy);
		waitFor("my question", () -> my.getAdapter() != null && my.getAdapter().getCount() > 1);
		assertEquals("加班费怎么算", row(my, 1, R.id.title));
		assertEquals("我的问题(1)", ((TextView) main.findViewById(1)).getText().toString());
	}

	@Test
	public void myQuestionsEditADraftAndWithdrawAQuestion() {
		LoginResult me = QuestionScreensTest.login("13900120002");
		QuestionSystem questions = new QuestionSystem();
		questions.addQuestion("工伤认定要多久", "上个月在车间受伤。", me.getPno(), "test-device", 1302, new String[0], -1);
		int draft = ((List<QuestionItem>) questions.getUserQuestionList(me.getPno()).getData()).get(0).getPkid();
		assertTrue(questions.startEditQuestion(draft, me.getPno()).isSucc());	// left in edit mode, as QuestionDetail's 修改 does
		questions.addQuestion("离职补偿怎么算", "工作了五年。", me.getPno(), "test-device", 1302, new String[0], -1);
		AskLawyerMain main = askLawyer(1);
		ListView my = main.findViewById(R.id.lvMy);
		waitFor("my questions", () -> my.getAdapter() != null && my.getAdapter().getCount() >= 3);
		assertEquals("离职补偿怎么算", row(my, 1, R.id.title));

		my.performItemClick(my.getAdapter().getView(2, null, my), 2, 0);	// the draft opens in the editor
		IntentForResult edit = next(main, QuestionUpdate.class);
		QuestionUpdate update = open(QuestionUpdate.class, edit.intent);
		waitFor("the draft", () -> text(update, R.id.subject).equals("工伤认定要多久"));
		type(update, R.id.content, "上个月在车间受伤，公司不肯申报工伤。");
		update.findViewById(R.id.btn_post).performClick();
		IntentForResult confirm = next(update, QuestionPostConfirm.class);
		assertEquals(draft, confirm.intent.getIntExtra("id", 0));
		QuestionPostConfirm post = open(QuestionPostConfirm.class, confirm.intent);
		post.findViewById(R.id.btnPost).performClick();
		waitFor("the update", post::isFinishing);
		shadowOf(update).receiveResult(confirm.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertTrue(update.isFinishing());
		shadowOf(main).receiveResult(edit.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertEquals("工伤认定要多久", row(my, 2, R.id.title));	// no longer a draft ([未提交])
		assertEquals("上个月在车间受伤，公司不肯申报工伤。", ((QuestionAllData) questions.getQuestionAll(draft, me.getPno()).getData())
				.getQuestionData().getContent());

		my.showContextMenuForChild(my.getChildAt(1));	// long press: 打开 / 撤消
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("撤回", menu.getAdapter().getItem(1).toString());
		menu.performItemClick(menu.getChildAt(1), 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the withdrawal", () -> "撤消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("工伤认定要多久", row(my, 1, R.id.title));
	}
}
