/*
 * Masks a non-null string for logging, keeping up to five characters at each end and starring the
 * middle.
 */
package com.zenritia.consigno.sdk.core.utils;

import org.apache.commons.lang3.StringUtils;

public class LogStringUtils {

	public static String obfuscate(String value) {
		// Length 10 keeps 2, giving ab******ij; any length under 5 keeps 0, so the result is all
		// stars.
		int keepCharCount = Math.min(5, value.length() / 5);
		return StringUtils.substring(value, 0, keepCharCount) + StringUtils.repeat("*", value.length() - keepCharCount * 2)
				+ StringUtils.substring(value, value.length() - keepCharCount);
	}

}
