package com.gallelix.snapnshare.utils;

import java.util.regex.Pattern;

/**
 * Checks for a dotted IPv4 address: four numbers from 0 to 255.
 */
public class MyIpAddressValidator {

	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	private static final Pattern IPV4_PATTERN = Pattern.compile("^" + OCTET + "(\\." + OCTET + "){3}$");

	public static boolean validate(String ip) {
		return ip != null && IPV4_PATTERN.matcher(ip).matches();
	}
}
