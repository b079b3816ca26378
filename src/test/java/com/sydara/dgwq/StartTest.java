package com.sydara.dgwq;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends StandInTest {

	@Test
	public void launcherOpensMainTab() {
		MainTab main = start();
		assertEquals("tab_tag_home", main.getTabHost().getCurrentTabTag());
		Home home = openTab(main, "tab_tag_home", Home.class);
		ListView tools = home.findViewById(R.id.lvList);
		waitFor("the tool list", () -> tools.getAdapter() != null && tools.getAdapter().getCount() > 0);
		System.out.println("PROBE tools=" + tools.getAdapter().getCount());
	}
}
