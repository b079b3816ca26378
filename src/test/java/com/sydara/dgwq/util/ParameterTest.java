/*
 * Checks the start parameters as the app's startup and settings screen read them. The reply of
 * getStartParameterAndRemark goes through Util.SaveParameter, which fills MyApp's settings and
 * returns the parameter string first and the remark XML second. getParameter must then give back
 * that same string, whose double-bar fields hold the version first and the APK URL second.
 */
package com.sydara.dgwq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The parameter replies as Loading and Set read them. */
public class ParameterTest extends StandInTest {

	@Test
	public void startParametersFillMyAppAndRemark() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		ToolSystem tools = new ToolSystem();
		ResultData start = tools.getStartParameterAndRemark();		// as Loading.run
		assertTrue(start.isSucc());
		String[] ps = Util.SaveParameter(app, start.getData().toString());
		assertEquals("1.0", app.getNewVersion());
		assertEquals(WebServiceSystem.ServerAddress + "download/app.apk", app.getApkUrl());
		assertEquals(WebServiceSystem.ServerAddress + "images/", app.getImageUrl());
		assertEquals("http://www.app-download.example/m/download/", app.getShareUrl());
		assertEquals("10690000", app.getMsgReceiveNum());
		assertTrue(app.isOpenArea());
		assertFalse(app.isShowAd());
		assertEquals(3, app.getAskCount());
		assertEquals("欢迎使用职工维权，遇到劳动纠纷可先查法规、再问律师。", tools.readContentXML(ps[1]));

		ResultData rd = tools.getParameter();						// as Set.run_GetUpdateInfo
		assertEquals(ps[0], rd.getData().toString());
		// The bars are escaped because split takes a regex; an unescaped "||" matches the empty
		// string and would cut the text into single characters.
		String[] aPara = rd.getData().toString().split("\\|\\|");
		assertEquals("1.0", aPara[0]);
		assertEquals(app.getApkUrl(), aPara[1]);
	}
}
