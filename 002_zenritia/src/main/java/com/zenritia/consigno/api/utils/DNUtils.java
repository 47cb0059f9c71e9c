/*
 * Reads attribute values out of X.500 distinguished names and compares distinguished-name strings.
 * Each extractor re-parses the principal's encoded form as a BouncyCastle X509Principal and picks
 * the first, last or every value of one attribute OID. Parse failures are logged and become an
 * empty string or empty array rather than an exception. Comparison strips the MSCAPI key-store
 * prefix, then moves from exact text equality to a structural X500Name comparison, and reports
 * failures as ApiException.
 */
package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.X509Principal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(DNUtils.class);

	public static final String MSCAPI_PREFIX = "mscapi://CURRENT_USER/";

	/**
	 * The class holds static helpers only, and the private constructor stops instances being
	 * created.
	 */
	private DNUtils() {
		super();
	}

	public static String extractOrgUnitName(X500Principal aPrincipal) {
		return extractFirstAttribute(aPrincipal, BCStyle.OU);
	}

	public static String extractOrgName(X500Principal aPrincipal) {
		return extractFirstAttribute(aPrincipal, BCStyle.O);
	}
	
	public static String extractSerialNumber(X500Principal aPrincipal) {
		return extractFirstAttribute(aPrincipal,BCStyle.SERIALNUMBER);
	}

	public static String extractCommonName(X500Principal aPrincipal) {
		// Unlike the other single-value extractors, the common name uses the last CN value: for a
		// subject with CN=A then CN=B this returns B.
		return extractLastAttribute(aPrincipal, BCStyle.CN);
	}

	public static String extractExtendedCommonName(X500Principal aPrincipal) {
		String[] attributes = extractAllAttributes(aPrincipal, BCStyle.CN);
		// Arrays.toString yields "[A, B]" for two CN values. The substring drops the brackets to
		// give "A, B", and an empty array's "[]" gives an empty string.
		String result = Arrays.toString(attributes);
		try {
			return result.substring(1, result.length() - 1);
		} catch (Exception e) {
			LOGGER.error("An error occurred while attemtping to remove brackets from the Arrays.toString()", e);
		}
		return result;
	}

	private static String extractLastAttribute(X500Principal aPrincipal, ASN1ObjectIdentifier anAttribute) {

		try {
			// Re-decodes the principal's DER encoding so values can be looked up by OID. An
			// encoding that does not parse raises IOException, and the method then returns an
			// empty string.
			X509Principal principal = new X509Principal(aPrincipal.getEncoded());
			return getLastItemFrom(principal.getValues(anAttribute));
		} catch (IOException e) {
			LOGGER.error("Unable to parse " + anAttribute + " from principal " + aPrincipal.getName(), e);
		}

		return "";
	}

	private static String getLastItemFrom(Vector aVector) {
		// An attribute with no value gives an empty string, not null.
		return !aVector.isEmpty() ? (String) aVector.get(aVector.size() - 1) : "";
	}

	/**
	 * Returns the first value of the attribute in the principal, or an empty
	 * string if there is none.
	 */
	public static String extractFirstAttribute(X500Principal aPrincipal, ASN1ObjectIdentifier anAttribute) {
		try {
			X509Principal principal = new X509Principal(aPrincipal.getEncoded());
			return getFirstItemFrom(principal.getValues(anAttribute));
		} catch (IOException e) {
			LOGGER.error("Unable to parse " + anAttribute + " from principal " + aPrincipal.getName(), e);
		}

		return "";
	}

	private static String getFirstItemFrom(Vector aVector) {
		return !aVector.isEmpty() ? (String) aVector.get(0) : "";
	}

	public static String[] extractAllOrgUnitNames(X500Principal subjectX500Principal) {
		return extractAllAttributes(subjectX500Principal, BCStyle.OU);
	}

	/**
	 * Returns all values of the attribute in the principal.
	 */
	public static String[] extractAllAttributes(X500Principal subjectX500Principal, ASN1ObjectIdentifier anAttribute) {

		try {

			X509Principal principal = new X509Principal(subjectX500Principal.getEncoded());
			Vector values = principal.getValues(anAttribute);
			// Values keep the order in which they appear in the name. No value, or a parse
			// failure, gives an empty array.
			List<String> results = new ArrayList<String>(values.size());
			for (Object value : values) {
				results.add((String) value);
			}
			return results.toArray(new String[0]);
		} catch (IOException e) {
			LOGGER.error("Unable to parse all org units from principal " + subjectX500Principal.getName(), e);
		}

		return new String[0];
	}

	/**
	 * Compares two distinguished names, ignoring the MSCAPI prefix.
	 */
	public static boolean matches(final String aDistinguishedName1, final String aDistinguishedName2) throws ApiException {

		if (aDistinguishedName1.equals(aDistinguishedName2)) {
			return true;
		}

		try {

			String dn1 = aDistinguishedName1;

			if (dn1.contains(MSCAPI_PREFIX)) {
				dn1 = StringUtils.remove(dn1, MSCAPI_PREFIX);
			}

			String dn2 = aDistinguishedName2;

			if (dn2.contains(MSCAPI_PREFIX)) {
				dn2 = StringUtils.remove(dn2, MSCAPI_PREFIX);
			}

			if (dn1.equals(dn2)) {
				return true;
			}

			// This is reached only when the texts still differ. Parsing compares the names
			// attribute by attribute, so different spacing after commas need not prevent a match.
			X500Name name1 = new X500Name(dn1);
			X500Name name2 = new X500Name(dn2);
			return name1.equals(name2);
		} catch (Exception e) {
			String msg = "Unable to compare: " + aDistinguishedName1 + " and " + aDistinguishedName2;
			LOGGER.error(msg);
			// A DN that X500Name cannot parse ends here as a CERTIFICATE_EXCEPTION whose message
			// carries both input strings.
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e, msg);
		}
	}
}
