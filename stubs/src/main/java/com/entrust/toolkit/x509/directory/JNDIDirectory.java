// Stand-in for com.entrust.toolkit.x509.directory.JNDIDirectory of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.x509.directory;

import com.entrust.toolkit.x509.LdapDirectory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Directory reached at a host and port (LDAP).
 */
public class JNDIDirectory extends LdapDirectory {

	private final String host;
	private final int port;

	public JNDIDirectory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * @return true when a TCP connection to the host and port opens
	 */
	@Override
	public boolean isAvailable() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 10000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
