// Stand-in for com.entrust.toolkit.security.provider.Entrust of the Entrust Java Toolkit (not
// served): a JCA provider named "Entrust" whose SHAxxxwithRSA and NONEwithRSA signatures hand on
// to the other installed providers (the JDK's, BouncyCastle).
package com.entrust.toolkit.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The "Entrust" security provider.
 */
public class Entrust extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Entrust";

	public Entrust() {
		super(NAME, "1.0", "Stand-in provider: RSA signatures handed on to the other providers");
		for (String digest : new String[] { "NONE", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" }) {
			putService(new Service(this, "Signature", digest + "withRSA", RsaSignature.class.getName(), null, null) {
				@Override
				public Object newInstance(Object parameter) {
					return new RsaSignature(getAlgorithm());
				}
			});
		}
	}

	/**
	 * A signature done by the first other provider that accepts the key.
	 */
	static final class RsaSignature extends SignatureSpi {

		private final String algorithm;
		private Signature delegate;
		/** The input of a NONEwithRSA signature, put in a DigestInfo at signing when it is a bare hash. */
		private ByteArrayOutputStream hashOnly;

		RsaSignature(String algorithm) {
			this.algorithm = algorithm;
		}

		private void init(PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException {
			InvalidKeyException failure = new InvalidKeyException("No provider takes this key for " + algorithm);
			for (Provider provider : Security.getProviders()) {
				if (NAME.equals(provider.getName()) || provider.getService("Signature", algorithm) == null) {
					continue;
				}
				try {
					Signature signature = Signature.getInstance(algorithm, provider);
					if (privateKey != null) {
						signature.initSign(privateKey, appRandom);
					} else {
						signature.initVerify(publicKey);
					}
					delegate = signature;
					hashOnly = privateKey != null && "NONEwithRSA".equals(algorithm) ? new ByteArrayOutputStream() : null;
					return;
				} catch (InvalidKeyException | NoSuchAlgorithmException e) {
					failure.addSuppressed(e);
				}
			}
			throw failure;
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			init(null, publicKey);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			init(privateKey, null);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			engineUpdate(new byte[] { b }, 0, 1);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			if (hashOnly != null) {
				hashOnly.write(b, off, len);
			} else {
				signature().update(b, off, len);
			}
		}

		/**
		 * NONEwithRSA signs its input as given (an encoded DigestInfo); a bare hash is first put in
		 * its DigestInfo, as the Windows store signs a hash.
		 */
		@Override
		protected byte[] engineSign() throws SignatureException {
			if (hashOnly != null) {
				byte[] hash = hashOnly.toByteArray();
				hashOnly = null;
				try {
					signature().update(digestInfo(hash));
				} catch (IOException e) {
					throw new SignatureException(e);
				}
			}
			return signature().sign();
		}

		private static byte[] digestInfo(byte[] aHash) throws IOException {
			try {
				DigestInfo.getInstance(aHash);
				return aHash;
			} catch (RuntimeException notDigestInfo) {
				ASN1ObjectIdentifier digest;
				switch (aHash.length) {
				case 20: digest = OIWObjectIdentifiers.idSHA1; break;
				case 28: digest = NISTObjectIdentifiers.id_sha224; break;
				case 32: digest = NISTObjectIdentifiers.id_sha256; break;
				case 48: digest = NISTObjectIdentifiers.id_sha384; break;
				case 64: digest = NISTObjectIdentifiers.id_sha512; break;
				default: return aHash;
				}
				return new DigestInfo(new AlgorithmIdentifier(digest, DERNull.INSTANCE), aHash).getEncoded();
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature().verify(sigBytes);
		}

		private Signature signature() throws SignatureException {
			if (delegate == null) {
				throw new SignatureException("Signature not initialized");
			}
			return delegate;
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("No parameters");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("No parameters");
		}
	}
}
