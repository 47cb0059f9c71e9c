/*
 * Three vertical positions for aligning content: top, middle and bottom.
 */
package com.zenritia.consigno.sdk.signature.pdf;

public enum VerticalAlignment {
	TOP, MIDDLE, BOTTOM;
}
