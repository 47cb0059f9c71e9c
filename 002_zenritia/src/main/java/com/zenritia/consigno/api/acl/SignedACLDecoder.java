package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.utils.P7mUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An implementation of a ACL decoder that will decode the P7M signed raw ACL
 * and return an input stream of the decoded ACL
 */
public class SignedACLDecoder implements IACLDecoder {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream decode(ACL anACL) throws Exception {
		// The whole raw ACL is already held in memory as bytes, so the decoded stream is read from
		// a copy held in memory too.
		return P7mUtils.decodeP7mStream(new ByteArrayInputStream(anACL.getRawACL()));
	}

}
