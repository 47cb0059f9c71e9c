/*
 * Feature names that a platform ACL can whitelist or blacklist, matched exactly.
 */
package com.zenritia.consigno.api.acl;

public enum Feature {
	SIGNATURE, SIGNATURE_VALIDATION, PDFA_COMPLIANCE, PDFA_CONVERSION, DOC_PREPARATION 
}
