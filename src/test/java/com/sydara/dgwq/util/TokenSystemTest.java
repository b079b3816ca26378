/*
 * Registers a user with the check code the test server last sent, then exercises TokenSystem. A
 * new token lasts 7200 seconds, and a refresh gives a different access token for the same user,
 * which getUserBaseInfo accepts. A wrong password, an unknown refresh token and a different device
 * are refused with error codes 1, 3 and 5.
 */
package com.sydara.dgwq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sydara.dgwq.StandInTest;

import org.junit.Test;

/** Tokens for a stored user through TokenSystem, and the refusal codes MyApp's token threads act on. */
public class TokenSystemTest extends StandInTest {

	@Test
	public void createRefreshAndRefusals() {
		// The password goes over encrypted and then Base64-encoded; the wrong one at createToken
		// below is built the same way, so only the password differs.
		String mobile = "13900002302", pwd = PublicSystem.encodeBase64(PublicSystem.encrypt("abc123"));
		UserSystem users = new UserSystem();
		assertTrue(users.getRegCheckCode(mobile).isSucc());
		assertTrue(users.RegisterUser(mobile, pwd, "dev-a", 0, server.lastCode(mobile)).isSucc());
		TokenSystem tokens = new TokenSystem();

		ResultData made = tokens.createToken(mobile, pwd, "dev-a");
		assertTrue(made.isSucc());
		TokenItem t = (TokenItem) made.getData();
		assertEquals(7200, t.getExpiresIn());
		ResultData refreshed = tokens.refreshToken(t.getRefreshToken(), "dev-a");
		assertTrue(refreshed.isSucc());
		TokenItem r = (TokenItem) refreshed.getData();
		assertNotEquals(t.getAccessToken(), r.getAccessToken());
		assertEquals(t.getUserPNo(), r.getUserPNo());
		WebServiceSystem.AccessToken = r.getAccessToken();			// as MyApp.setAccessToken
		// finally clears the static token even when the assertion fails, so no later test runs
		// logged in.
		try {
			assertEquals(mobile, ((UserBaseInfo) users.getUserBaseInfo().getData()).getUserName());
		} finally {
			WebServiceSystem.AccessToken = "";
		}

		ResultData wrongPwd = tokens.createToken(mobile, PublicSystem.encodeBase64(PublicSystem.encrypt("abc124")), "dev-a");
		assertFalse(wrongPwd.isSucc());
		assertEquals(1, wrongPwd.getErrorCode().intValue());
		assertEquals(3, tokens.refreshToken("no-such-token", "dev-a").getErrorCode().intValue());
		assertEquals(5, tokens.refreshToken(t.getRefreshToken(), "dev-b").getErrorCode().intValue());
	}
}
