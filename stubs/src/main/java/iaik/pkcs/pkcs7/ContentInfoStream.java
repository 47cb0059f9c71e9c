// Stand-in for the IAIK-JCE library's iaik.pkcs.pkcs7.ContentInfoStream (not served by any registry):
// writes the signed data as a CMS ContentInfo with BouncyCastle's CMSSignedDataStreamGenerator.
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;

/**
 * A ContentInfo wrapping a signed data.
 */
public class ContentInfoStream {

	private final SignedDataStream signedData;

	/**
	 * @param signedData the signed data to wrap
	 */
	public ContentInfoStream(SignedDataStream signedData) {
		this.signedData = signedData;
	}

	/**
	 * Reads the whole content, signs it and writes the ContentInfo. The streams are not closed.
	 *
	 * @param out where to write
	 * @throws IOException if reading, signing or writing fails
	 */
	public void writeTo(OutputStream out) throws IOException {
		try {
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
			for (SignerInfo signerInfo : signedData.getSignerInfos()) {
				generator.addSignerInfoGenerator(signerInfo.toGenerator());
			}
			if (!signedData.getCertificates().isEmpty()) {
				generator.addCertificates(new JcaCertStore(signedData.getCertificates()));
			}
			if (!signedData.getCRLs().isEmpty()) {
				generator.addCRLs(new JcaCRLStore(signedData.getCRLs()));
			}
			try (OutputStream content = generator.open(out, signedData.isContentIncluded())) {
				signedData.getContent().transferTo(content);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot create the signed data: " + e.getMessage(), e);
		}
	}
}
