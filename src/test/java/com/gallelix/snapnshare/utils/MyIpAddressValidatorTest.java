/*
 * Checks that the validator accepts only dotted IPv4 strings of four numbers, each from 0 to 255.
 */
package com.gallelix.snapnshare.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MyIpAddressValidatorTest {

	@Test
	public void acceptsFourNumbersFrom0To255() {
		for (String ip : new String[] { "0.0.0.0", "127.0.0.1", "255.255.255.255", "10.20.199.249" }) {
			assertTrue(ip, MyIpAddressValidator.validate(ip));
		}
	}

	@Test
	public void refusesEverythingElse() {
		// Also rejected: a leading zero, a leading space, an empty string and null.
		for (String ip : new String[] { "300.1.2.3", "1.2.3.256", "1.2.3", "1.2.3.4.5", "1.2.3.a", "01.2.3.4", " 1.2.3.4", "", null }) {
			assertFalse(ip, MyIpAddressValidator.validate(ip));
		}
	}
}
