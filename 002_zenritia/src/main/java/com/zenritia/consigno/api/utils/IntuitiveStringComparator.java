package com.zenritia.consigno.api.utils;

import java.util.Comparator;

/**
 * Compares strings the way a person orders them: runs of digits are compared by their numeric
 * value and the other runs ignoring case, so "cert2" sorts before "cert10" and "b" after "A".
 * Strings that differ only by case or by leading zeros are ordered by String.compareTo, so only
 * equal strings compare as 0.
 */
public class IntuitiveStringComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		int i1 = 0;
		int i2 = 0;
		// Runs are compared pairwise, a run of digits against a run of other characters included.
		// Such a pair is compared as text, with digits before letters.
		while (i1 < s1.length() && i2 < s2.length()) {
			int end1 = endOfRun(s1, i1);
			int end2 = endOfRun(s2, i2);
			String run1 = s1.substring(i1, end1);
			String run2 = s2.substring(i2, end2);
			int result;
			if (Character.isDigit(run1.charAt(0)) && Character.isDigit(run2.charAt(0))) {
				result = compareNumbers(run1, run2);
			} else {
				result = run1.compareToIgnoreCase(run2);
			}
			if (result != 0) {
				return result;
			}
			i1 = end1;
			i2 = end2;
		}
		// Here one string ran out of runs while the other still has some left.
		if (i1 < s1.length() || i2 < s2.length()) {
			// One string is a prefix of the other: the shorter comes first
			return i1 < s1.length() ? 1 : -1;
		}
		// Reached only when every run matched. For example, "a01" and "a1" tie by value, and '0' <
		// '1' puts "a01" first.
		return s1.compareTo(s2);
	}

	/**
	 * @return the index after the run of digits, or of other characters, starting at aStart
	 */
	private static int endOfRun(String aString, int aStart) {
		// aStart must be inside the string: the first character sets the kind of the run.
		boolean digits = Character.isDigit(aString.charAt(aStart));
		int end = aStart + 1;
		while (end < aString.length() && Character.isDigit(aString.charAt(end)) == digits) {
			end++;
		}
		return end;
	}

	/**
	 * Compares two runs of digits by value, without parsing them, so any length is accepted.
	 */
	private static int compareNumbers(String aNumber1, String aNumber2) {
		String n1 = stripLeadingZeros(aNumber1);
		String n2 = stripLeadingZeros(aNumber2);
		if (n1.length() != n2.length()) {
			// The longer number without its zeros is the larger one. "100" against "99" gives 3 -
			// 2 = 1.
			return n1.length() - n2.length();
		}
		return n1.compareTo(n2);
	}

	private static String stripLeadingZeros(String aNumber) {
		int i = 0;
		// The last digit is always kept, so "000" becomes "0" and never the empty string.
		while (i < aNumber.length() - 1 && aNumber.charAt(i) == '0') {
			i++;
		}
		return aNumber.substring(i);
	}
}
