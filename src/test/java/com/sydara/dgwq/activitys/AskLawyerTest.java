package com.sydara.dgwq.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.sydara.dgwq.util.WebServiceSystem;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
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
}
