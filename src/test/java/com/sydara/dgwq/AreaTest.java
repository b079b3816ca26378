/*
 * Drives the region choice from Settings through AreaSelector and checks where it ends up. It
 * checks the saved preferences, the updated Settings row and the news list, which then holds only
 * the chosen city's items.
 */
package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.sydara.dgwq.activitys.AreaSelector;
import com.sydara.dgwq.activitys.NewsMain;

import org.junit.Test;

/** Set my region: Settings → 地区 → AreaSelector, the choice saved and sent with later calls. */
public class AreaTest extends StandInTest {

	@Test
	public void chosenCityIsSavedAndLaterListsAreForIt() {
		MainTab main = start();
		Set set = openTab(main, "tab_tag_setting", Set.class);
		ListView system = set.findViewById(R.id.lvSystem);
		// The row is found by its unset label; the same index is checked later to show the chosen
		// name in the same row.
		int row = shadowOf(system).findIndexOfItemContainingText("地区 (未设定)");
		system.performItemClick(null, row, row);
		// peek leaves the intent queued for follow to consume, while keeping a copy to hand the
		// selector's result back.
		Intent asked = shadowOf(set).peekNextStartedActivity();
		AreaSelector selector = follow(set, AreaSelector.class);
		ListView cities = selector.findViewById(R.id.listview);
		waitFor("the server's cities", () -> cities.getAdapter() != null);
		assertEquals(0, shadowOf(cities).findIndexOfItemContainingText("热门城市"));
		assertTrue(shadowOf(cities).findIndexOfItemContainingText("苏州") > 0);

		((EditText) selector.findViewById(R.id.edtKeys)).setText("n");
		assertEquals(0, shadowOf(cities).findIndexOfItemContainingText("搜索结果 南京"));
		assertEquals(-1, shadowOf(cities).findIndexOfItemContainingText("苏州"));
		cities.performItemClick(null, 0, 0);
		assertTrue(selector.isFinishing());
		// Robolectric does not route the finished selector's result on its own, so the test
		// delivers its code and intent to Settings.
		shadowOf(set).receiveResult(asked, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		SharedPreferences pre = set.getSharedPreferences("WorkerRight", 0);
		// The choice is stored in the "WorkerRight" preferences as both an id and a name.
		assertEquals(1401, pre.getInt("AREA_ID", 0));
		assertEquals("南京", pre.getString("AREA_Name", ""));
		assertEquals(row, shadowOf(system).findIndexOfItemContainingText("地区 南京"));

		NewsMain news = openTab(main, "tab_tag_news", NewsMain.class);
		// The list may be null or still unfilled while the news request runs, so the wait checks
		// both before looking for the headline.
		waitFor("the news for Nanjing", () -> {
			ListView list = news.findViewById(R.id.lvList);
			return list != null && list.getAdapter() != null
					&& shadowOf(list).findIndexOfItemContainingText("最低工资标准陆续上调") >= 0;
		});
		ListView list = news.findViewById(R.id.lvList);
		assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("深圳开展欠薪专项检查"));
	}
}
