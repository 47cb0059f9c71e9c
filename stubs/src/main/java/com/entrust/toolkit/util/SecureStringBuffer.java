// Stand-in for com.entrust.toolkit.util.SecureStringBuffer of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

import java.util.Arrays;

/**
 * A secret kept in a char array that can be wiped.
 */
public class SecureStringBuffer {

	private char[] chars;

	/** Copies the characters; the caller keeps and may wipe its own array. */
	public SecureStringBuffer(char[] value) {
		chars = value.clone();
	}

	public SecureStringBuffer(StringBuffer value) {
		chars = new char[value.length()];
		value.getChars(0, chars.length, chars, 0);
	}

	/** A copy of the characters. */
	public char[] toCharArray() {
		return chars.clone();
	}

	/** Overwrites the characters with zeros. */
	public void wipe() {
		Arrays.fill(chars, '\0');
	}
}
