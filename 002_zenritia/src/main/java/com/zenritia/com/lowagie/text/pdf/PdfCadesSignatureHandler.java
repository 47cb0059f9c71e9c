/*
 * Produces the DER bytes of a CMS ContentInfo holding SignedData. getEncodedPKCS7 first gets the
 * signature value: either the external digest, or the private key's signature over the DER of
 * getSignedAttributes. It optionally fetches a time-stamp token over that value, then encode
 * builds the signed attributes again and assembles SignerInfo, certificates and CRLs. The two
 * builds must see the same secondDigest and ocsp, or the signed bytes differ from those stored.
 * Every public method ignores signingTime. Inherited signerCert, chain, crls, privateKey, provider
 * and externalDigest are shared state.
 */
package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.TSAClient;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Builds ETSI.CAdES.detached signature containers: the signed attributes are the content type, the
 * message digest of the signed byte ranges and the signing certificate (ESS signing-certificate-v2);
 * the signing time stays in the signature dictionary, as PAdES asks. With revocation embedding, the
 * CRLs and the OCSP response go into the adbe-revocationInfoArchival attribute (and the CRLs into
 * the SignedData). A signature time-stamp, when there is one, is an unsigned attribute over the
 * signature value.
 */
public class PdfCadesSignatureHandler extends PdfPKCS7SignatureHandler {
	private static final long serialVersionUID = 1L;

	/** adbe-revocationInfoArchival */
	private static final ASN1ObjectIdentifier ID_ADBE_REVOCATION = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");
	/** Certificate extension naming the time-stamping server */
	private static final String ID_ADBE_TIMESTAMP = "1.2.840.113583.1.1.9.1";

	/**
	 * Being transient, the flag comes back false after Java deserialization.
	 */
	private final transient boolean embedRevocationInfo;

	/**
	 * Revocation data is embedded when a CRL list (possibly empty) is given.
	 */
	public PdfCadesSignatureHandler(X509Certificate aSignerCert, PrivateKey privKey, Certificate[] certChain,
			CRL[] crlList, String hashAlgorithm, String provider)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		// A non-null but empty CRL array still turns embedding on. getSignedAttributes then adds
		// the archival attribute only if an OCSP response is also given.
		this(aSignerCert, privKey, certChain, crlList, hashAlgorithm, provider, false, crlList != null);
	}

	public PdfCadesSignatureHandler(X509Certificate aSignerCert, PrivateKey privKey, Certificate[] certChain,
			CRL[] crlList, String hashAlgorithm, String provider, boolean hasRSAdata, boolean anEmbedRevocationInfo)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		super(aSignerCert, privKey, certChain, crlList, hashAlgorithm, provider, hasRSAdata);
		this.embedRevocationInfo = anEmbedRevocationInfo;
	}

	/**
	 * Reads the time-stamping server URL that a certificate carries in the extension
	 * 1.2.840.113583.1.1.9.1 (SEQUENCE { version, location GeneralName, ... }); null without one.
	 */
	public static String getTimestampingServerUrlFromCertificate(X509Certificate aCertificate) {
		// getExtensionValue returns the value wrapped in an OCTET STRING, which is why the octets
		// are unwrapped before parsing.
		byte[] value = aCertificate.getExtensionValue(ID_ADBE_TIMESTAMP);
		if (value == null) {
			return null;
		}
		try {
			ASN1Primitive extension = ASN1Primitive.fromByteArray(DEROctetString.getInstance(value).getOctets());
			for (ASN1Encodable element : ASN1Sequence.getInstance(extension)) {
				// Untagged elements such as the version are skipped. The first context-tagged
				// element whose tag number is the URI choice is returned.
				if (element instanceof ASN1TaggedObject
						&& ((ASN1TaggedObject) element).getTagNo() == GeneralName.uniformResourceIdentifier) {
					return GeneralName.getInstance(element).getName().toString();
				}
			}
		} catch (Exception e) {
			// not a readable extension: no server
		}
		// Reached when no URI element exists, or when any parse step throws.
		return null;
	}

	@Override
	public X509Certificate getSigningCertificate() {
		return signerCert;
	}

	@Override
	protected Boolean getEmbedRevocationInfo() {
		return embedRevocationInfo;
	}

	@Override
	public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest, Calendar signingTime, byte[] ocsp) {
		try {
			// Checked failures from encoding or digesting surface as IllegalStateException.
			return getSignedAttributes(secondDigest, ocsp).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getEncodedPKCS7(byte[] secondDigest, Calendar signingTime, TSAClient tsaClient, byte[] ocsp) {
		try {
			byte[] signature = getSignatureValue(secondDigest, ocsp);
			byte[] tsToken = null;
			if (tsaClient != null) {
				// The token is requested over the digest of the signature value, computed with the
				// TSA client's own digest. With a null client, no unsigned attribute is written.
				tsToken = tsaClient.getTimeStampToken(this, tsaClient.getMessageDigest().digest(signature));
			}
			return encode(secondDigest, ocsp, signature, tsToken);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same as the TSAClient form, with a signature time-stamp token already fetched (or null).
	 */
	public byte[] getEncodedPKCS7(byte[] secondDigest, Calendar signingTime, byte[] tsToken, byte[] ocsp) {
		try {
			return encode(secondDigest, ocsp, getSignatureValue(secondDigest, ocsp), tsToken);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private AlgorithmIdentifier getDigestAlgorithmIdentifier() {
		// Maps Java-style names to the finder's names, for example "SHA256" to "SHA-256".
		return new DefaultDigestAlgorithmIdentifierFinder().find(getHashAlgorithm().replace("SHA", "SHA-"));
	}

	private ASN1Set getSignedAttributes(byte[] secondDigest, byte[] ocsp) throws Exception {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(secondDigest))));

		AlgorithmIdentifier digestAlgorithm = getDigestAlgorithmIdentifier();
		// The MessageDigest is looked up by the OID string, so the JCA provider must know that OID
		// as an alias.
		byte[] certHash = MessageDigest.getInstance(digestAlgorithm.getAlgorithm().getId()).digest(signerCert.getEncoded());
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
				X500Name.getInstance(signerCert.getIssuerX500Principal().getEncoded()))), signerCert.getSerialNumber());
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(digestAlgorithm, certHash, issuerSerial)))));

		// The attribute is written only when embedding is on and there is at least one CRL or an
		// OCSP response.
		if (embedRevocationInfo && (ocsp != null || (crls != null && crls.length > 0))) {
			ASN1EncodableVector revocation = new ASN1EncodableVector();
			if (crls != null && crls.length > 0) {
				// CRLs go under explicit tag [0], the OCSP response under explicit tag [1].
				revocation.add(new DERTaggedObject(true, 0, new DERSequence(encodeCrls())));
			}
			if (ocsp != null) {
				// ocsp is taken as an encoded basic response. It is wrapped into a full
				// OCSPResponse with status successful and type id-pkix-ocsp-basic.
				OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
						new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(ocsp)));
				revocation.add(new DERTaggedObject(true, 1, new DERSequence(response)));
			}
			attributes.add(new Attribute(ID_ADBE_REVOCATION, new DERSet(new DERSequence(revocation))));
		}
		// DERSet sorts its elements by encoding, so the order of the adds above does not fix the
		// output order.
		return new DERSet(attributes);
	}

	private ASN1EncodableVector encodeCrls() throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Every CRL is cast to X509CRL. Any other type throws, and callers turn that into
		// IllegalStateException.
		for (CRL crl : crls) {
			v.add(ASN1Primitive.fromByteArray(((X509CRL) crl).getEncoded()));
		}
		return v;
	}

	/**
	 * The external digest when one was set, else the signed attributes signed with the private key.
	 */
	private byte[] getSignatureValue(byte[] secondDigest, byte[] ocsp) throws Exception {
		// An external digest is taken as the finished signature value, so no private key is needed
		// and nothing is signed here.
		if (externalDigest != null) {
			return externalDigest;
		}
		// "EC" keys need the JCA name ECDSA. For example, SHA256 with an EC key gives
		// "SHA256withECDSA", and with an RSA key "SHA256withRSA".
		String keyAlgorithm = "EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm();
		String algorithm = getHashAlgorithm() + "with" + keyAlgorithm;
		Signature signature = provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
		signature.initSign(privateKey);
		// The same ocsp must reach encode: otherwise the attributes stored in the SignerInfo
		// differ from those that were signed.
		signature.update(getAuthenticatedAttributeBytes(secondDigest, null, ocsp));
		return signature.sign();
	}

	private byte[] encode(byte[] secondDigest, byte[] ocsp, byte[] signature, byte[] tsToken) throws Exception {
		AlgorithmIdentifier digestAlgorithm = getDigestAlgorithmIdentifier();
		String keyAlgorithm = signerCert.getPublicKey().getAlgorithm();
		// RSA is declared as plain rsaEncryption with NULL parameters. Other key types get a
		// hash-with-key OID from the finder. The choice follows the certificate's public key,
		// while getSignatureValue follows the private key.
		AlgorithmIdentifier signatureAlgorithm = "RSA".equals(keyAlgorithm)
				? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
				: new DefaultSignatureAlgorithmIdentifierFinder().find(getHashAlgorithm() + "with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));

		// A null set leaves the unsigned attributes out of the SignerInfo.
		ASN1Set unsignedAttributes = null;
		if (tsToken != null) {
			unsignedAttributes = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ASN1Primitive.fromByteArray(tsToken))));
		}
		SignerInfo signerInfo = new SignerInfo(
				new SignerIdentifier(new IssuerAndSerialNumber(
						X500Name.getInstance(signerCert.getIssuerX500Principal().getEncoded()), signerCert.getSerialNumber())),
				digestAlgorithm, getSignedAttributes(secondDigest, ocsp), signatureAlgorithm,
				new DEROctetString(signature), unsignedAttributes);

		ASN1EncodableVector certificates = new ASN1EncodableVector();
		// chain must be non-null, and each certificate is re-parsed from its encoding.
		for (Certificate certificate : chain) {
			certificates.add(ASN1Primitive.fromByteArray(certificate.getEncoded()));
		}
		// CRLs also go into the SignedData crls field, under the same condition as the archival
		// attribute's CRL part.
		ASN1Set crlSet = embedRevocationInfo && crls != null && crls.length > 0 ? new DERSet(encodeCrls()) : null;

		// The encapsulated content has no eContent, which makes the signature detached over the
		// PDF byte ranges.
		SignedData signedData = new SignedData(new DERSet(digestAlgorithm), new ContentInfo(CMSObjectIdentifiers.data, null),
				new DERSet(certificates), crlSet, new DERSet(signerInfo));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
	}
}
