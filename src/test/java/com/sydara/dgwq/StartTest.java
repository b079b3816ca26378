/*
 * Drives the app's start under Robolectric: Loading hands over to MainTab, whose timer then loads
 * the menu, the constants and the run log in the background. The tests share process-wide statics:
 * MainTab.constList, MainTab's private AddRunLoged flag, WebServiceSystem.ServerAddress and the
 * one MyApp. Each test therefore resets or restores the ones it checks. The crash test restarts
 * MyApp and expects one log from an uncaught exception. The last test makes the server unreachable
 * and expects Loading and the menu screen to fall back on what the first start cached in the
 * WorkerRight preferences.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.activitys.NewsMain;
import com.sydara.dgwq.activitys.Point;
import com.sydara.dgwq.tool.CrashHandler;
import com.sydara.dgwq.util.ToolSystem;
import com.sydara.dgwq.util.WebServiceSystem;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: Loading → MainTab, the five tabs, MainTab's timer, and the start with the server down. */
public class StartTest extends StandInTest {
	/**
	 * Loading must show exactly this remark in tvNote, whether it was fetched online or read back
	 * from the cache with the server unreachable.
	 */
	static final String REMARK = "欢迎使用职工维权，遇到劳动纠纷可先查法规、再问律师。";

	@Test
	public void loadingShowsTheRemarkAndMainTabsTimerLoadsConstantsMenuAndLogsTheRun() throws Exception {
		// constList and AddRunLoged survive earlier tests in the same process, so they are cleared
		// here. The wait below then sees this run's timer fill them, not a leftover.
		MainTab.constList.clear();
		// AddRunLoged is private, so reflection is the only way to reset it and read it later.
		// Renaming the field breaks this test at run time, not at compile time.
		Field runLogged = MainTab.class.getDeclaredField("AddRunLoged");
		runLogged.setAccessible(true);
		runLogged.set(null, false);
		// setup() takes Loading through create, start and resume, so its start logic has run
		// before the following lines inspect it.
		Loading loading = Robolectric.buildActivity(Loading.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TextView note = loading.findViewById(R.id.tvNote);
		MainTab main = follow(loading, MainTab.class);
		assertEquals(REMARK, note.getText().toString());
		// The home tab is the one selected right after the start.
		assertEquals("tab_tag_home", main.getTabHost().getCurrentTabTag());
		MyApp app = (MyApp) main.getApplication();
		SharedPreferences pre = main.getSharedPreferences("WorkerRight", 0);
		// The four conditions come from separate timer work that may finish in any order, so they
		// are polled together rather than asserted one at a time.
		waitFor("the timer's loads", () -> {
			try {
				return app.isMenuLoaded() && pre.getString("AllMenu_Xml", "").contains("劳动法律")
						&& MainTab.constList.size() > 0 && (Boolean) runLogged.get(null);
			} catch (IllegalAccessException e) {
				// Field.get throws a checked exception the lambda can't declare, so it is rethrown
				// as an AssertionError and fails the test.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aCrashAfterASecondStartIsSavedOnceThenSentAndDeleted() throws Exception {
		((MyApp) RuntimeEnvironment.getApplication()).onCreate();	// a second start in this process, as the next test's is
		// An uncaught exception on a separate thread goes to the default uncaught-exception
		// handler without failing the test thread. join() makes sure that handler has finished
		// before the directory is listed.
		Thread dying = new Thread(() -> {
			throw new IllegalStateException("the test's own");
		});
		dying.start();
		dying.join();
		// listFiles returns null if the crash directory was never created, so a missing log fails
		// here with a NullPointerException before the count is checked.
		File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("the test's own"));
		CrashHandler.getInstance().uploadLogFile(0, "dev");	// as MyApp does at the start
		// The upload finishes in the background, so the test polls until the sent file is gone.
		waitFor("the sent log to be deleted", () -> !logs[0].exists());
	}

	@Test
	public void theFiveTabsShowTheirContent() {
		MainTab main = start();
		Home home = openTab(main, "tab_tag_home", Home.class);
		ViewFlipper banner = home.findViewById(R.id.vfTop);
		waitFor("the hot-point banner", () -> banner.getChildCount() > 0);
		assertEquals(5, banner.getChildCount());	// six hot points, of which the first five are shown
		// The banner's first picture is cached on external storage at this path, so the file's
		// existence shows that its download completed.
		File picture = new File(Environment.getExternalStorageDirectory(), "sydara/dgwq/cache/hot_1601.jpg");
		waitFor("the banner's first picture from the stand-in", picture::exists);
		ListView tools = home.findViewById(R.id.lvList);
		// The tool list has seven rows, and the tax calculator is the third (index 2).
		assertEquals(7, tools.getAdapter().getCount());
		assertEquals(2, shadowOf(tools).findIndexOfItemContainingText("个税计算"));

		LawyerService ask = openTab(main, "tab_tag_ask", LawyerService.class);
		ListView free = ask.findViewById(R.id.lvList), fee = ask.findViewById(R.id.lvFee);
		// Only the free list is waited for. The fee list is asserted straight after, so both lists
		// must be filled by the time the first row appears.
		waitFor("the service descriptions", () -> shadowOf(free).findIndexOfItemContainingText("免费向律师在线提问") == 0);
		assertEquals(1, shadowOf(fee).findIndexOfItemContainingText("出具法律文件：律师函"));
		assertEquals(3, shadowOf(fee).findIndexOfItemContainingText("聘请律师：代理劳动仲裁"));

		NewsMain news = openTab(main, "tab_tag_news", NewsMain.class);
		waitFor("the news of pid 166", () -> {
			// The news list or its adapter may not exist until the load completes, hence the null
			// checks before the shadow is queried.
			ListView list = news.findViewById(R.id.lvList);
			return list != null && list.getAdapter() != null
					&& shadowOf(list).findIndexOfItemContainingText("深圳开展欠薪专项检查") >= 0;
		});

		Point point = openTab(main, "tab_tag_score", Point.class);
		TextView bonus = point.findViewById(R.id.tvLoginRemark);
		waitFor("the registration bonus", () -> bonus.getText().toString().contains("注册即送20积分"));
		// While logged out, Point shows its login panel together with the registration-bonus
		// remark.
		assertEquals(View.VISIBLE, point.findViewById(R.id.llLogin).getVisibility());

		Set set = openTab(main, "tab_tag_setting", Set.class);
		// While logged out, Set shows the login panel and hides the personal one.
		assertEquals(View.VISIBLE, set.findViewById(R.id.llLogin).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.llPersonal).getVisibility());
	}

	@Test
	public void withTheServerDownLoadingFallsBackToTheCachedMenu() throws Exception {
		// A normal start runs first so that the menu XML and ToolSystem's history entry are both
		// cached before the server goes away. Without them the offline start below would have
		// nothing to fall back on.
		MainTab online = start();
		SharedPreferences pre = online.getSharedPreferences("WorkerRight", 0);
		waitFor("the menu and the remark to be cached", () -> pre.getString("AllMenu_Xml", "").length() > 0
				&& new ToolSystem().getHistory(111400, 5000, online).length() > 0);
		MyApp app = (MyApp) online.getApplication();
		// Clearing the in-memory menu and the parameters flag forces the next start to load them
		// again instead of reusing this run's.
		app.setMenu(null);
		app.setParaLoaded(false);
		String address = WebServiceSystem.ServerAddress;
		// Port 0 binds a free port. Closing the socket when the try ends leaves nothing listening
		// there, so connections are refused at once instead of timing out.
		try (ServerSocket closed = new ServerSocket(0)) {
			WebServiceSystem.ServerAddress = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		// ServerAddress is static, so the finally block restores it even when an assertion fails,
		// and later tests reach the server again.
		try {
			Loading loading = Robolectric.buildActivity(Loading.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			TextView note = loading.findViewById(R.id.tvNote);
			Home home = openTab(follow(loading, MainTab.class), "tab_tag_home", Home.class);
			assertEquals(REMARK, note.getText().toString());
			// The path goes Home, then ZiXueZiCa, then MenuList, whose list must show 劳动法律 taken
			// from the cached XML.
			home.findViewById(R.id.btn_zixuezica).performClick();
			ZiXueZiCa hub = follow(home, ZiXueZiCa.class);
			hub.findViewById(R.id.llDgwq).performClick();
			ListView menu = follow(hub, MenuList.class).findViewById(R.id.lvList);
			assertTrue(shadowOf(menu).findIndexOfItemContainingText("劳动法律") >= 0);
		} finally {
			WebServiceSystem.ServerAddress = address;
		}
		// With the address back, the timer must still load the parameters that the offline start
		// could not.
		waitFor("the timer to load the parameters", app::isParaLoaded);
	}
}
