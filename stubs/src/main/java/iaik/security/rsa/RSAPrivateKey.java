// Stand-in for the IAIK-JCE library's iaik.security.rsa.RSAPrivateKey (not served by any registry):
// an RSA private key read from PKCS#8 by the JDK, every call handed on to the JDK key.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA private key with its CRT values.
 */
public class RSAPrivateKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 1L;

	private final RSAPrivateCrtKey key;

	/**
	 * @param pkcs8 the PKCS#8 encoding of the key
	 * @throws InvalidKeySpecException if the bytes do not hold an RSA private key with CRT values
	 */
	public RSAPrivateKey(byte[] pkcs8) throws InvalidKeySpecException {
		try {
			java.security.PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			if (!(k instanceof RSAPrivateCrtKey)) {
				throw new InvalidKeySpecException("Not an RSA CRT private key");
			}
			key = (RSAPrivateCrtKey) k;
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	@Override
	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	@Override
	public BigInteger getPrimeP() {
		return key.getPrimeP();
	}

	@Override
	public BigInteger getPrimeQ() {
		return key.getPrimeQ();
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return key.getPrimeExponentP();
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return key.getPrimeExponentQ();
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return key.getCrtCoefficient();
	}
}
