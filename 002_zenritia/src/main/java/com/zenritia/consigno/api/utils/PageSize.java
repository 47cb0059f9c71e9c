package com.zenritia.consigno.api.utils;

import com.lowagie.text.Rectangle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the standard page sizes that {@link com.lowagie.text.PageSize} holds (LETTER, LEGAL, A4,
 * ...), whatever the orientation of the page.
 */
public class PageSize {

	private static final PageSize INSTANCE = new PageSize();

	/** Sizes matching within this many points are the same. */
	private static final float TOLERANCE = 1f;

	/**
	 * Insertion order is the order getFields returns, which the JDK does not specify. Where two
	 * names fit the same size, the first in that order wins.
	 */
	private final Map<String, Rectangle> sizes = new LinkedHashMap<String, Rectangle>();

	private PageSize() {
		for (Field field : com.lowagie.text.PageSize.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && Rectangle.class.equals(field.getType())) {
				try {
					// Static fields are read with a null instance.
					sizes.put(field.getName(), (Rectangle) field.get(null));
				} catch (IllegalAccessException e) {
					// public fields only
				}
			}
		}
	}

	public static PageSize getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the name of the standard size of the rectangle, preferring a size of the same
	 * orientation (e.g. "LETTER" for 612x792 and for 792x612), or null when it has no standard size.
	 */
	public String getKeyValue(Rectangle aRectangle) {
		String rotated = null;
		for (Map.Entry<String, Rectangle> size : sizes.entrySet()) {
			if (matches(aRectangle.getWidth(), aRectangle.getHeight(), size.getValue())) {
				return size.getKey();
			}
			// Only the first rotated match is remembered, and the loop goes on looking for one of
			// the same orientation.
			if (rotated == null && matches(aRectangle.getHeight(), aRectangle.getWidth(), size.getValue())) {
				rotated = size.getKey();
			}
		}
		return rotated;
	}

	private static boolean matches(float aWidth, float aHeight, Rectangle aSize) {
		// For example, 612.5 x 791.4 matches LETTER, 612 x 792, since each side differs by at most
		// 1 point.
		return Math.abs(aWidth - aSize.getWidth()) <= TOLERANCE && Math.abs(aHeight - aSize.getHeight()) <= TOLERANCE;
	}
}
