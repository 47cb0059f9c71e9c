package com.zenritia.consigno.sdk.signature;

/**
 * Digest information
 */
public class DigestInfo {

	/**
	 * The base 64 encoded digest
	 */
	private final String dataToSign;

	/**
	 * Constructor
	 * 
	 * @param base64EncodedDataToSign
	 *            The base 64 encoded digest
	 */
	public DigestInfo(String base64EncodedDataToSign) {
		// The value is stored as given; it is neither decoded nor checked.
		this.dataToSign = base64EncodedDataToSign;
	}

	@Override
	public String toString() {
		// Prints the full digest value, so logging this object exposes it.
		return "DigestInfo [dataToSign=" + dataToSign + "]";
	}

	/**
	 * Get the base 64 encoded digest
	 * 
	 * @return The base 64 encoded digest
	 */
	public String getDataToSign() {
		return dataToSign;
	}

}
