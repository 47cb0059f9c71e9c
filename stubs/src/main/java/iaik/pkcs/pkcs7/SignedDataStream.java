// Stand-in for the IAIK-JCE library's iaik.pkcs.pkcs7.SignedDataStream (not served by any registry):
// collects what BouncyCastle's CMSSignedDataStreamGenerator needs; ContentInfoStream writes it.
package iaik.pkcs.pkcs7;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A PKCS#7/CMS signed data whose content is read from a stream.
 */
public class SignedDataStream {

	/** The content is included in the signed data. */
	private static final int CONTENT_INCLUDED = 1;
	/** The content is left outside (detached signature). */
	private static final int CONTENT_DETACHED = 2;

	private final InputStream content;
	private final int mode;
	private final List<X509Certificate> certificates = new ArrayList<>();
	private final List<X509CRL> crls = new ArrayList<>();
	private final List<SignerInfo> signerInfos = new ArrayList<>();

	/**
	 * @param content the content to sign
	 * @param mode 1: the content is included, 2: it is left outside (detached)
	 */
	public SignedDataStream(InputStream content, int mode) {
		if (mode != CONTENT_INCLUDED && mode != CONTENT_DETACHED) {
			throw new IllegalArgumentException("Unknown mode: " + mode);
		}
		this.content = content;
		this.mode = mode;
	}

	/**
	 * @param certificates the certificates to include
	 */
	public void setCertificates(X509Certificate[] certificates) {
		this.certificates.clear();
		this.certificates.addAll(Arrays.asList(certificates));
	}

	/**
	 * @param crls the CRLs to include
	 */
	public void setCRLs(X509CRL[] crls) {
		this.crls.clear();
		this.crls.addAll(Arrays.asList(crls));
	}

	/**
	 * @param signerInfo a signer
	 */
	public void addSignerInfo(SignerInfo signerInfo) {
		signerInfos.add(signerInfo);
	}

	InputStream getContent() {
		return content;
	}

	boolean isContentIncluded() {
		return mode == CONTENT_INCLUDED;
	}

	List<X509Certificate> getCertificates() {
		return certificates;
	}

	List<X509CRL> getCRLs() {
		return crls;
	}

	List<SignerInfo> getSignerInfos() {
		return signerInfos;
	}
}
