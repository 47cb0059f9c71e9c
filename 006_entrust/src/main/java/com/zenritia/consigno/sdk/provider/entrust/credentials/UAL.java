/*
 * Non-instantiable utility that reads a secret from the user and binds it into a UAL written to
 * the caller's stream.
 */
package com.zenritia.consigno.sdk.provider.entrust.credentials;

import com.entrust.toolkit.credentials.UALUtil;
import com.entrust.toolkit.exceptions.UALException;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.Console;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public final class UAL {

	private UAL() {
		
	}
	
	public static void create(OutputStream anUALStream) throws SdkException {
		Console console = System.console();
		char[] str = null;
		// With no console, such as when input is redirected, the secret is read as an ordinary
		// echoed line from standard input instead of a hidden prompt.
		if (console != null) {
	        str = console.readPassword("String to encrypt: ");
		} else {
			System.out.print("String to encrypt: ");
			Scanner sc = new Scanner(System.in, Charset.defaultCharset().name());
			str = sc.nextLine().toCharArray();
			// Closing the Scanner also closes System.in, so later reads from standard input in
			// this process get nothing.
			sc.close();
		}
        SecureStringBuffer buff = new SecureStringBuffer(str);
        try {
			UALUtil.bind(buff, anUALStream);
		} catch (UALException e) {
			// Toolkit failures surface as INTERNAL_ERROR, which CreateUAL wraps again as
			// UAL_CREATE_ERROR.
			throw new SdkException(SdkError.INTERNAL_ERROR, e);
		} finally {
			buff.wipe();
			IOUtils.closeQuietly(anUALStream);
		}

	}
}
