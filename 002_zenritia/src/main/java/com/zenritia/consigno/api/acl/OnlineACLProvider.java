/*
 * Fetches ACLs from the ACL web service over HTTP GET and turns the response body into an ACL
 * object of a given class. The platform ACL is requested at the service URL for the license key,
 * and the issuers ACL at that URL with IssuerACL.KEY appended. Both go through generateACL, which
 * maps selected HTTP status codes to initialization errors.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;
import com.zenritia.consigno.api.utils.ProxyFriendlyHttpClient;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the providers that connects to the ACL web service.
 */
public class OnlineACLProvider implements ACLProvider {

    private static final Logger logger = LoggerFactory.getLogger(OnlineACLProvider.class);

    @Override
    public PlatformACL getPlatformACL(String aLicenseKey) throws APIInitializationException {

        logger.info("Retrieving the platform license online...");
        logger.info("License key: {}", aLicenseKey);

        HttpGet getRequest = new HttpGet(Settings.getAclServiceUrl(aLicenseKey));
        return (PlatformACL)generateACL(INIPlatformACL.class, getRequest, aLicenseKey);
    }

    @Override
    public IssuerACL getIssuerACL(String aLicenseKey) throws APIInitializationException {

        logger.info("Retrieving the issuers ACL online...");

        HttpGet getRequest = new HttpGet(Settings.getAclServiceUrl(aLicenseKey + "/" + IssuerACL.KEY));
        return (IssuerACL) generateACL(TrustStoreIssuerACL.class, getRequest, IssuerACL.KEY);
    }

    private ACL generateACL(Class<? extends ACL> anACLType, HttpGet aRequest, String aCacheKey) throws APIInitializationException {
        logger.info("Reaching ACL endpoint at {}", aRequest.getURI());

        // A new client is created for each call and closed in the outer finally.
        ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient();

        // Requests the ACL as raw bytes and asks the server to close the connection after
        // responding.
        aRequest.addHeader("accept", "application/octet-stream");

        aRequest.setHeader("Connection", "Close");

        CloseableHttpResponse response = null;

        try {

            response = httpClient.execute(aRequest);

            // Only 404, 410 and 500 are mapped to errors. Any other status, including other 4xx or
            // 5xx codes, falls to the default branch, where its body is parsed as an ACL.
            switch(response.getStatusLine().getStatusCode()) {

            case 404:
                logger.warn("Received HTTP code 404. This means the ACL does not exist on the server.");
                throw new APIInitializationException(ApiInitializationError.ACL_NOT_FOUND);

            case 410:
                logger.warn("Received HTTP code 410. This means the ACL exists but has expired.");
                throw new APIInitializationException(ApiInitializationError.ACL_EXPIRED);

            case 500:
                logger.warn("Received HTTP code 500. This means an error occured on the server. Checking in local ACL store...");
                throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);

            default:
                try {
                    // anACLType needs an accessible no-argument constructor; the new instance
                    // fills itself from the response stream through load.
                    ACL loaded = anACLType.newInstance();
                    loaded.load(response.getEntity().getContent());
                    return loaded;
                } catch (Exception e) {
                    logger.warn("Unable to load the ACL that the web service has delivered.", e);
                    throw e;
                } finally {
                    if (response != null) {
                        IOUtils.closeQuietly(response);
                    }
                }

            }

        } catch (APIInitializationException e) {
            // Errors that already carry an ApiInitializationError, including those from the status
            // mapping, pass through unchanged; anything else becomes ACL_SERVICE_ERROR.
            throw e;
        } catch (Exception e) {
            logger.error("An unexpected error has occured: {}.", e.getMessage());
            throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR, e);
        } finally {
            if (httpClient != null) {
                IOUtils.closeQuietly(httpClient);
            }
        }
    }
}
