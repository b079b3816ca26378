/*
 * Checks the topic hubs reached from Home. A tile opens MenuList, rows for the two outside search
 * pages fire ACTION_VIEW intents, and a sub-menu opens DataList with its server articles. It also
 * checks that each tile of the GongJu hub starts its screen.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sydara.dgwq.activitys.AskLawyerMain;
import com.sydara.dgwq.activitys.DataContent;
import com.sydara.dgwq.activitys.DataList;
import com.sydara.dgwq.activitys.IncomeTax;
import com.sydara.dgwq.activitys.Job;
import com.sydara.dgwq.activitys.MenuList;
import com.sydara.dgwq.activitys.NXJSJ;
import com.sydara.dgwq.activitys.NZJGS;
import com.sydara.dgwq.activitys.SBCX;
import com.sydara.dgwq.activitys.SYQSJ;
import com.sydara.dgwq.activitys.ZDGZCX;
import com.sydara.dgwq.activitys.ZFGJJ;

import org.junit.Test;

/** Study by topic: the hubs reached from Home, the server's menu tree, the articles of a menu. */
public class HubsTest extends StandInTest {

	@Test
	public void topicTileOpensItsSubMenusAndASubMenuListsItsArticles() {
		Home home = openTab(start(), "tab_tag_home", Home.class);
		home.findViewById(R.id.btn_zixuezica).performClick();
		ZiXueZiCa hub = follow(home, ZiXueZiCa.class);
		hub.findViewById(R.id.llDgwq).performClick();
		MenuList menu = follow(hub, MenuList.class);
		ListView rows = menu.findViewById(R.id.lvList);
		// The path label shows the hub's top menu name before any sub-menu is chosen.
		assertEquals("仲裁诉讼", ((TextView) menu.findViewById(R.id.path)).getText().toString());
		String[][] searches = { { "法律检索", "http://law.example/m/law.aspx" }, { "案例检索", "http://law.example/m/case.aspx" } };
		// getNextStartedActivity removes each intent it returns, so each pass of the loop sees
		// only the intent from its own tap.
		for (String[] search : searches) {	// web pages outside the app
			int at = shadowOf(rows).findIndexOfItemContainingText(search[0]);
			rows.performItemClick(null, at, at);
			Intent view = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(search[1], view.getDataString());
		}
		int row = shadowOf(rows).findIndexOfItemContainingText("劳动法律");
		rows.performItemClick(null, row, row);

		DataList list = follow(menu, DataList.class);
		// DataList's path label joins the menu and the chosen sub-menu with ">".
		assertEquals("分类:仲裁诉讼>劳动法律", ((TextView) list.findViewById(R.id.path)).getText().toString());
		ListView articles = list.findViewById(R.id.lvList);
		waitFor("the articles of menu 801", () -> articles.getAdapter() != null
				&& shadowOf(articles).findIndexOfItemContainingText("劳动合同法") >= 0);
		// Only the target class of the first article's intent is checked; DataContent is never
		// built.
		articles.performItemClick(null, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(DataContent.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void gongJuTilesOpenTheirScreens() {
		Home home = openTab(start(), "tab_tag_home", Home.class);
		ListView tools = home.findViewById(R.id.lvList);
		int more = shadowOf(tools).findIndexOfItemContainingText("更多");
		tools.performItemClick(null, more, more);
		GongJu hub = follow(home, GongJu.class);
		// tiles and screens are parallel arrays: the tile at index i must start the screen at
		// index i, so both must change together.
		int[] tiles = { R.id.llAsk, R.id.llGsjs, R.id.llSbcx, R.id.llZfgjj, R.id.llZdgz, R.id.llNzjgs, R.id.llSyqsj,
				R.id.llNxjsj, R.id.llSjzg };
		Class<?>[] screens = { AskLawyerMain.class, IncomeTax.class, SBCX.class, ZFGJJ.class, ZDGZCX.class, NZJGS.class,
				SYQSJ.class, NXJSJ.class, Job.class };
		for (int i = 0; i < tiles.length; i++) {
			hub.findViewById(tiles[i]).performClick();
			// Each tap's intent is consumed here, so the next tile is checked against its own
			// intent.
			assertEquals(screens[i].getName(), shadowOf((Activity) hub).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
