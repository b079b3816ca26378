package com.sydara.dgwq.activitys;

import static com.sydara.dgwq.activitys.LawyerTest.cached;
import static com.sydara.dgwq.activitys.LawyerTest.lawyer;
import static com.sydara.dgwq.activitys.QuestionScreensTest.login;
import static com.sydara.dgwq.activitys.QuestionScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.StandInTest;
import com.sydara.dgwq.fragment.AddEntrust;
import com.sydara.dgwq.fragment.AllEntrustList;
import com.sydara.dgwq.fragment.MyEntrustList;
import com.sydara.dgwq.util.EntrustItem;
import com.sydara.dgwq.util.EntrustSystem;
import com.sydara.dgwq.util.LoginResult;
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
import org.robolectric.shadows.ShadowToast;

/** Entrusting a lawyer: the form, my entrusts with the lawyers' replies, and all entrusts. */
public class EntrustTest extends StandInTest {

	@After
	public void logout() {
		WebServiceSystem.AccessToken = "";
	}

	/** EntrustMain on its tab (the "index" extra it reads); nothing in the app opens it. */
	private static EntrustMain entrustMain(int index) {
		return Robolectric.buildActivity(EntrustMain.class, new Intent().putExtra("index", index)).setup().get();
	}

	private static <T extends Fragment> T fragment(EntrustMain main, Class<T> type) {
		Object[] found = new Object[1];
		waitFor(type.getSimpleName(), () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (type.isInstance(f) && f.getView() != null)
					found[0] = f;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** The rows of a list under its pull-to-refresh header. */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position, int id) {
		int at = position + list.getHeaderViewsCount();
		return ((TextView) list.getAdapter().getView(at, null, list).findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int position) {
		int at = position + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
	}

	private static String picture(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getAbsolutePath();
	}

	@Test
	public void entrustALawyerWithAPhoto() throws Exception {
		EntrustMain main = entrustMain(0);
		AddEntrust form = fragment(main, AddEntrust.class);
		View v = form.getView();
		((EditText) v.findViewById(R.id.etName)).setText("李师傅");
		((EditText) v.findViewById(R.id.etArea)).setText("深圳市宝安区");
		v.findViewById(R.id.btn_post).performClick();
		assertEquals("必须输入委托内容", ShadowToast.getTextOfLatestToast());
		((EditText) v.findViewById(R.id.content)).setText("公司拖欠三个月工资，想请律师代理劳动仲裁。");
		v.findViewById(R.id.btn_post).performClick();
		assertEquals(main.getString(R.string.msg_entrust_no_login), ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		LoginResult me = login("13900130005");
		v.findViewById(R.id.btn_image).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", picture("wage.png") + "||"));
		waitFor("the photo in the form", () -> AddEntrust.data_list.size() == 1);
		v.findViewById(R.id.btn_post).performClick();
		waitFor("the entrust", () -> "提交成功。律师跟进后，系统将会提醒您。您可在“我的委托”中查看委托结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) v.findViewById(R.id.content)).getText().toString());

		ListView mine = fragment(main, MyEntrustList.class).getView().findViewById(R.id.lvMy);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.mViewPager)).getCurrentItem());
		waitFor("my entrust", () -> rows(mine) == 1);
		assertEquals("公司拖欠三个月工资，想请律师代理劳动仲裁。", row(mine, 0, R.id.content));
		assertEquals("(等待律师回复)", row(mine, 0, R.id.tvAcceptCount));
		List<EntrustItem> stored = (List<EntrustItem>) new EntrustSystem().getUserEntrustList(me.getPno(), 1).getData();
		assertEquals("李师傅", stored.get(0).getRealName());
		assertEquals("深圳市宝安区", stored.get(0).getHappenPosition());

		v.findViewById(R.id.btn_post).performClick();	// the form is empty again
		assertEquals("必须输入姓名", ShadowToast.getTextOfLatestToast());
	}
}
