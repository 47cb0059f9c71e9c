package com.zenritia.consigno.api.acl;

import java.io.InputStream;

/**
 * Implementations may return the raw bytes unchanged. INIPlatformACL closes the returned stream.
 */
public interface IACLDecoder {
	
	/**
	 * @param anACL
	 * @return The decoded file (can be the original file if not encoded)
	 */
	InputStream decode(ACL anACL) throws Exception;
}
