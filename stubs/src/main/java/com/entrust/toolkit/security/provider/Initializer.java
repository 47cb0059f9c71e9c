// Stand-in for com.entrust.toolkit.security.provider.Initializer of the Entrust Java Toolkit (not
// served): installs the "Entrust" and "IAIK" providers.
package com.entrust.toolkit.security.provider;

import iaik.security.provider.IAIK;

import java.security.Security;

/**
 * Installs the toolkit's security providers.
 */
public final class Initializer {

	private static final Initializer INSTANCE = new Initializer();

	private Initializer() {
	}

	public static Initializer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param mode 4: the "Entrust" and "IAIK" providers go last, after those already installed
	 *            (the only mode the stand-in offers). Providers already installed stay where they
	 *            are; nothing is removed.
	 */
	public synchronized void setProviders(int mode) {
		if (mode != 4) {
			throw new IllegalArgumentException("Unsupported provider mode " + mode);
		}
		if (Security.getProvider(Entrust.NAME) == null) {
			Security.addProvider(new Entrust());
		}
		if (Security.getProvider("IAIK") == null) {
			Security.addProvider(new IAIK());
		}
	}
}
