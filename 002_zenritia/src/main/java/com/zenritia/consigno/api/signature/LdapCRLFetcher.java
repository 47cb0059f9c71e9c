/*
 * Reads a CRL from an LDAP directory entry whose address is the given URL, using JNDI with the Sun
 * LDAP factory. It connects, reads the entry's attributes, closes the context and returns the
 * binary CRL attribute value. Null is returned when the connection or the read fails or the entry
 * has no such attribute.
 */
package com.zenritia.consigno.api.signature;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapCRLFetcher
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LdapCRLFetcher.class.getName());

	/**
	 * The ;binary option asks the server for the raw encoded bytes, which is why the value is cast
	 * to byte[] below.
	 */
	private static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";

	public byte[] fetchCRL(CRLUrl aCRLUrl)
	{
		LOGGER.debug("Connecting to LDAP: " + aCRLUrl.getUrl());
		Properties props = new Properties();
		// Connect timeout in milliseconds; it bounds only opening the connection, not the
		// attribute read.
		props.put("com.sun.jndi.ldap.connect.timeout", "5000");
		props.put("java.naming.provider.url", aCRLUrl.getUrl());
		props.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

		InitialDirContext ctx = null;
		try
		{
			// The context is closed once the attributes have been read, which releases its
			// connection.
			ctx = new InitialDirContext(props);
		}
		catch (NamingException e)
		{
			LOGGER.error("An error occurred while trying to connect to the LDAP", e);
			return null;
		}

		LOGGER.debug("LDAP connection established.");
		Attributes attributes = null;
		try
		{
			// An empty name means the entry named by the URL itself.
			attributes = ctx.getAttributes("");
		}
		catch (NamingException e)
		{
			LOGGER.error("An error occurred while trying to get attributes from LDAP connexion", e);
			return null;
		}
		finally
		{
			// The context is closed whether getAttributes succeeded or threw; a close failure is
			// only logged and does not change the result.
			try
			{
				ctx.close();
			}
			catch (NamingException e)
			{
				LOGGER.warn("An error occurred while closing the LDAP connection", e);
			}
		}

		if (attributes != null)
		{
			Attribute crlAttribute = attributes.get(CRL_ATTRIBUTE);
			if (crlAttribute != null)
			{
				try
				{
					// The value is cast to byte[] without a type check.
					byte[] crlBytes = (byte[])crlAttribute.get();
					LOGGER.debug("CRL Bytes received.");
					return crlBytes;
				}
				catch (NamingException e)
				{
					LOGGER.error("An error occurred while trying to get the CRL bytes", e);
					return null;

				}
			}
		}

		return null;
	}
}
