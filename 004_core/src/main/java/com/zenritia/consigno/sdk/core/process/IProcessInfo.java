/*
 * Gives read access to the id of a process as a single string.
 */
package com.zenritia.consigno.sdk.core.process;

public interface IProcessInfo {

	String getProcessId();

}
