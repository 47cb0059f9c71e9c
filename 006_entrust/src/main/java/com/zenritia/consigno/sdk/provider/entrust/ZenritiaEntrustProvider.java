package com.zenritia.consigno.sdk.provider.entrust;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

import javax.annotation.PostConstruct;

/**
 * Zenritia Entrust provider that registers our custom EPF keystore
 * implementation.
 * 
 */
public class ZenritiaEntrustProvider extends Provider {

	private static final long serialVersionUID = 1L;
	private static final String NAME =  "ZENRITIA_ENTRUST";
	
	@PostConstruct
	public void postConstruct() {
		// Inserting at position 1 puts this provider ahead of every other registered provider when
		// a KeyStore of type EPF is requested.
		Security.insertProviderAt(new ZenritiaEntrustProvider(), 1);
	}	

	/** Constructs a provider with the specified name and version number. */
	public ZenritiaEntrustProvider() {
		super(NAME, 1.0, "Entrust Provider for EPF Keystore");
		
		// Filling in provider entries is done inside a privileged block so it still works when a
		// security manager restricts property changes.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				setup();
				return null;
			}
		});		
	}

	private void setup() {
		// Maps the EPF keystore type to the implementation class that the JCA loads by name on
		// demand.
		put("Keystore.EPF", "com.zenritia.consigno.sdk.provider.entrust.epf.impl.EPFKeystore");
	}
}
