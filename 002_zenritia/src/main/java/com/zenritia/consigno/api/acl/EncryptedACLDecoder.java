/*
 * Decrypts the ACL's raw bytes; if decryption throws, the raw bytes are returned unchanged as
 * plaintext.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.utils.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class EncryptedACLDecoder implements IACLDecoder {

	@Override
	public InputStream decode(ACL anACL) throws Exception {
		try {
			return new ByteArrayInputStream(EncryptionUtils.decryptChannel(anACL.getRawACL()));
		} catch (Exception e) {
			return new ByteArrayInputStream(anACL.getRawACL()); // Just in case the ACL was already unencrypted
		}
	}

}
