/*
 * Lists the PAdES signature levels B, T, LT and LTA, plus None.
 */
package com.zenritia.consigno.api.signature;

public enum PAdESLevel {

	B,
	T,
	LT,
	LTA,
	None;
}
