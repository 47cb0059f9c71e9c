// Stand-in for the IAIK-JCE library's provider iaik.security.provider.IAIK (not served by any
// registry): offers only CertificateFactory "X.509", which hands out iaik.x509 certificates and CRLs.
package iaik.security.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The provider "IAIK".
 */
public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	public IAIK() {
		super("IAIK", "1.0", "Stand-in offering CertificateFactory X.509");
		// The real IAIK provider also registers signatures, ciphers, digests and key factories;
		// none are offered here.
		put("CertificateFactory.X.509", X509Factory.class.getName());
	}

	/**
	 * Reads certificates and CRLs with the JDK and returns them as iaik.x509 objects.
	 */
	public static final class X509Factory extends CertificateFactorySpi {

		private final CertificateFactory jdk;

		public X509Factory() throws CertificateException {
			jdk = CertificateFactory.getInstance("X.509");
		}

		@Override
		public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
			return new iaik.x509.X509Certificate(jdk.generateCertificate(in).getEncoded());
		}

		@Override
		public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
			List<Certificate> certificates = new ArrayList<>();
			for (Certificate certificate : jdk.generateCertificates(in)) {
				certificates.add(new iaik.x509.X509Certificate(certificate.getEncoded()));
			}
			return certificates;
		}

		@Override
		public CRL engineGenerateCRL(InputStream in) throws CRLException {
			return new iaik.x509.X509CRL(((java.security.cert.X509CRL) jdk.generateCRL(in)).getEncoded());
		}

		@Override
		public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
			List<CRL> crls = new ArrayList<>();
			for (CRL crl : jdk.generateCRLs(in)) {
				crls.add(new iaik.x509.X509CRL(((java.security.cert.X509CRL) crl).getEncoded()));
			}
			return crls;
		}
	}
}
