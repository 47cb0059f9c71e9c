/*
 * Downloads a CRL with a single HTTP GET and returns the response body, or null when the status
 * isn't 200, the request fails or the body can't be read. The response and the client are closed
 * on every path.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.utils.ProxyFriendlyHttpClient;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCRLFetcher
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpCRLFetcher.class.getName());

	public byte[] fetchCRL(CRLUrl aCRLUrl)
	{
		LOGGER.debug("Connecting to HTTP server: " + aCRLUrl.getUrl());

		ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient();
		HttpGet getRequest = new HttpGet(aCRLUrl.getUrl());

		try
		{
			CloseableHttpResponse response = httpClient.execute(getRequest);
			try
			{
				LOGGER.debug("Response received: " + response.getStatusLine().getStatusCode());
				// Any other status, including redirects the client does not follow, drops to the
				// final return null.
				if (response.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity entity = response.getEntity();
					byte[] crlBytes = null;
					try
					{
						// A read failure is logged and null is returned instead of partial bytes.
						crlBytes = IOUtils.toByteArray(entity.getContent());
					}
					catch (Exception e)
					{
						LOGGER.error("An error occurred while trying to read the bytes from the response", e);
					}

					return crlBytes;
				}
			}
			finally
			{
				if (response != null)
					IOUtils.closeQuietly(response);
			}
		}
		catch (Exception e)
		{
			LOGGER.error("An error occurred while trying to execute the request", e);
			return null;
		}
		finally
		{
			// Runs after the returns above as well, so the client is closed on success, on a
			// non-200 status and on failure.
			if (httpClient != null)
				IOUtils.closeQuietly(httpClient);
		}
		
		return null;
	}
}
