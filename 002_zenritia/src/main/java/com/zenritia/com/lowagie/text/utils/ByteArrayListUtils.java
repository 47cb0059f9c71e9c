/*
 * Looks up byte arrays by content with Arrays.equals, because collections and maps compare arrays
 * by reference.
 */
package com.zenritia.com.lowagie.text.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ByteArrayListUtils {

	public static boolean contains(Collection<byte[]> aCollection,
			byte[] aByteArray) {
		for (byte[] arr : aCollection) {
			if (Arrays.equals(arr, aByteArray)) {
				return true;
			}
		}
		return false;
	}

	public static <T> T mapGet(Map<byte[], T> aMap, byte[] aKey) {
		if (aMap == null || aMap.isEmpty()) {
			return null;
		}

		// Linear scan of the keys, giving null when no key matches.
		for (byte[] key : aMap.keySet()) {
			if (Arrays.equals(key, aKey)) {
				return aMap.get(key);
			}
		}
		return null;
	}

}
