/*
 * Defines a process that can turn itself into bytes for storage.
 */
package com.zenritia.consigno.sdk.core.process;

import java.io.IOException;

public interface IProcess {

	byte[] serialize() throws IOException;

}
