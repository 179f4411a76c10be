/*
 * Runs the GOST 28147 self-test, then shows it reports failure once one reference value is
 * changed, and always restores that shared static value.
 */
package com.lorrivel.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestGOST28147Test {

	@Test
	void selfTestPassesAndCatchesAWrongReference() {
		assertTrue(TestGOST28147.Test(false));

		int saved = TestGOST28147.dataref_gfb2_3_7[0];
		// The static array is shared by the whole test run, so the finally block restores it.
		TestGOST28147.dataref_gfb2_3_7[0] ^= 1;
		try {
			assertFalse(TestGOST28147.Test(true));
		} finally {
			TestGOST28147.dataref_gfb2_3_7[0] = saved;
		}
	}
}
