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
 * An RSA private key (read from an encoding that holds its CRT values).
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the modulus and private exponent are exposed, though IAIK's key also gives the CRT
	 * values.
	 */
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
}
