package com.sydara.dgwq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.StandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The first commit's MenuSystem reads the stand-in's menu tree, as MyApp.getMenu and the hub screens use it. */
public class MenuSystemTest extends StandInTest {

	@Test
	public void menuTreeRoutesHubToItsChildren() {
		List<MenuItem> all = ((MyApp) RuntimeEnvironment.getApplication()).getMenu();
		MenuSystem menus = new MenuSystem();
		assertTrue(menus.hasChild(8, all));		// GongJu/DaiBan open MenuList for it
		assertFalse(menus.hasChild(5, all));	// and DataList for this one
		assertFalse(menus.hasChild(801, all));
		List<MenuItem> children = menus.getMenuByPID(8, all);	// what MenuList lists
		List<Integer> ids = new ArrayList<Integer>();
		for (MenuItem m : children)
			ids.add(m.getId());
		assertEquals(Arrays.asList(801, 802, 803, 804, 805), ids);
		assertEquals("劳动法律", children.get(0).getTitle());
		assertEquals(1010, children.get(2).getTypeid());
		assertEquals("http://www.hrss.example/", children.get(4).getUrl());
		assertEquals("menu_8.png", menus.getMenuByID(8, all).getImageFile());
	}
}
