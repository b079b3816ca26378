/*
 * Runs PublicSystem's mobile, email and identity-card validators over accepted and refused
 * samples; unlike the other tests here it extends no shared base and only sets the Robolectric
 * runner.
 */
package com.sydara.dgwq.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The validators the input screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class PublicSystemTest {

	@Test
	public void validatorsAcceptAndRefuse() {
		assertTrue(PublicSystem.IsMobile("13800138000"));
		assertTrue(PublicSystem.IsMobile("19912345678"));
		assertFalse(PublicSystem.IsMobile("12800138000"));	// second digit 2
		assertFalse(PublicSystem.IsMobile("1380013800"));	// 10 digits
		assertFalse(PublicSystem.IsMobile("138001380001"));
		assertFalse(PublicSystem.IsMobile("1380013800a"));
		assertTrue(PublicSystem.IsEmail("li.ming+1@mail.example.com"));
		assertFalse(PublicSystem.IsEmail("li.ming@example"));
		assertFalse(PublicSystem.IsEmail("li ming@example.com"));
		assertFalse(PublicSystem.IsEmail("example.com"));
		// Under the ID check rule the first 17 digits, weighted
		// 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2, sum to 167 here; 167 mod 11 is 2, which maps to X,
		// so the same number ending in 1 below is refused.
		assertTrue(PublicSystem.IsCardNo("11010519491231002X"));
		assertTrue(PublicSystem.IsCardNo("11010519491231002x"));
		assertTrue(PublicSystem.IsCardNo("440524188001010014"));
		assertFalse(PublicSystem.IsCardNo("110105194912310021"));	// wrong check digit
		assertFalse(PublicSystem.IsCardNo("440524188013010011"));	// month 13
		assertFalse(PublicSystem.IsCardNo("11010519491231002"));	// 17 characters
		// Null gives false rather than an exception.
		assertFalse(PublicSystem.IsCardNo(null));
	}
}
