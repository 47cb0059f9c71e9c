/*
 * Six outcome states that a process result carries alongside its message.
 */
package com.zenritia.consigno.api.utils;

public enum ResultState
{
	SUCCESS,
	FAILURE,
	WARNING,
	ERROR,
	NONE,
	UNKNOWN;
}
