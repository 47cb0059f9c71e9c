/*
 * Wraps an Apache HttpClient, built once in the constructor, with basic, digest, NTLM and SPNEGO
 * authentication and system-property settings. A proxy found in system properties is used
 * directly, with optional bypass for hosts in http.nonProxyHosts and credentials taken from the
 * proxy user properties. When no such proxy is set, routing falls back to the operating system's
 * proxy settings. The execute methods add default timeouts to requests that carry no configuration
 * of their own, and close releases the client.
 */
package com.zenritia.consigno.api.utils;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.Closeable;
import java.io.IOException;
import java.net.ProxySelector;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.win.WindowsCredentialsProvider;
import org.apache.http.impl.auth.win.WindowsNTLMSchemeFactory;
import org.apache.http.impl.auth.win.WindowsNegotiateSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFriendlyHttpClient implements Closeable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Default for all three timeouts, in milliseconds as RequestConfig expects, so 5000 is five
     * seconds.
     */
    public static final int DEFAULT_TIMEOUT_VALUE = 5000;

    /**
     * These fields are read only when a request without its own config is executed, so later
     * changes do not reach a request already configured.
     */
    private int connectTimeout = DEFAULT_TIMEOUT_VALUE;
    private int connectionRequestTimeout = DEFAULT_TIMEOUT_VALUE;
    private int socketTimeout = DEFAULT_TIMEOUT_VALUE;

    private final CloseableHttpClient httpClient;

    public ProxyFriendlyHttpClient() {
        // NTLM and SPNEGO use the Windows-native factories; this registry is installed near the
        // end as the client's default auth schemes.
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory()).register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.NTLM, new WindowsNTLMSchemeFactory(null))
                .register(AuthSchemes.SPNEGO, new WindowsNegotiateSchemeFactory(null)).build();

        // Wraps the system default provider; proxy credentials are added to this same provider
        // further down.
        final CredentialsProvider credsProvider = new WindowsCredentialsProvider(new SystemDefaultCredentialsProvider());
        HttpClientBuilder builder = HttpClientBuilder.create();

        // Windows auth support
        if (!WinHttpClients.isWinAuthAvailable()) {
            // Only a warning is logged: the Windows schemes stay registered and the client is
            // still built.
            logger.warn("Integrated Windows authentication not supported.");
        }

        // Support system properties such as http.proxyHost, http.proxyUser,
        // http.proxyPassword
        builder.useSystemProperties();

        // A failure while building the SSL context is logged inside the helper, and the builder
        // keeps its default socket factory.
        setSslSocketFactory(builder);

        final HttpHost proxy = ProxyUtils.getProxy();

        if (proxy != null) {
            // Verify if current url match to non proxy host
            final String[] nonProxyHosts = getNonProxyHosts();
            // The bypass planner is installed only when at least one non-proxy host is listed;
            // otherwise every request goes through the proxy.
            if (nonProxyHosts != null && nonProxyHosts.length > 0) {
                final HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy) {
                    @Override
                    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context)
                            throws HttpException {
                        final String hostname = host.getHostName();
                        // A matching host gets a direct route with no proxy hop; all other hosts
                        // fall through to the proxy route.
                        if (isHostnameMatches(hostname, nonProxyHosts)) {
                            return new HttpRoute(host);
                        }
                        return super.determineRoute(host, request, context);
                    }

                    private boolean isHostnameMatches(final String hostname, final String[] nonProxyHosts) {
                        for (String nonProxyHost : nonProxyHosts) {
                            // Each run of asterisks becomes a .* wildcard and the rest is quoted
                            // literally; for *.internal this gives \Q\E.*\Q.internal\E, then the
                            // empty quote pair is stripped, leaving .*\Q.internal\E, which matches
                            // db.internal.
                            String nonProxyHostPattern = "\\Q" + nonProxyHost.replaceAll("\\*+", "\\\\E.*\\\\Q") + "\\E";
                            nonProxyHostPattern = nonProxyHostPattern.replace("\\Q\\E", "");
                            // String.matches needs the whole hostname to match, and the comparison
                            // is case-sensitive.
                            if (hostname.matches(nonProxyHostPattern)) {
                                return true;
                            }
                        }
                        return false;
                    }

                };
                builder.setRoutePlanner(routePlanner);
            }

            builder.setProxy(proxy);

            // Set the proxy credentials
            final Credentials proxyCredentials = getProxyCredentials();
            if (proxyCredentials != null) {
                // The credentials are scoped to the proxy's host and port, so they are offered
                // only to the proxy.
                credsProvider.setCredentials(new AuthScope(proxy), proxyCredentials);
            }
        } else {
            logger.debug("No proxy configured.");
            // Without an explicit proxy, the OS default proxy selector decides the route for each
            // request, which may be a direct connection.
            final ProxySearch proxySearch = new ProxySearch();
            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            final ProxySelector myProxySelector = proxySearch.getProxySelector();
            final HttpRoutePlanner routePlanner = new SystemDefaultRoutePlanner(myProxySelector);
            builder.setRoutePlanner(routePlanner);
        }

        // Provider and registry are set last so that they carry any proxy credentials added in the
        // branch above.
        builder.setDefaultCredentialsProvider(credsProvider).setDefaultAuthSchemeRegistry(authSchemeRegistry);

        httpClient = builder.build();

    }

    private void setSslSocketFactory(HttpClientBuilder builder) {
        try {
            final SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            SSLContext sslcontext = sslContextBuilder.build();
            final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslcontext);
            builder.setSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            logger.error("An error occurred while setting SSL configuration");
        }
    }

    private String[] getNonProxyHosts() {
        final String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        if (StringUtils.isNotBlank(nonProxyHosts)) {
            // Entries are separated by a pipe; a value with no pipe becomes a single-entry array,
            // and a blank or missing property gives null.
            if (nonProxyHosts.indexOf("|") > -1) {
                return nonProxyHosts.split("\\|");
            }
            return new String[] { nonProxyHosts };
        }
        return null;
    }

    private Credentials getProxyCredentials() {
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPassword = System.getProperty("http.proxyPassword");

        final String proxyHost = System.getProperty("https.proxyHost");
        final String proxyPort = System.getProperty("https.proxyPort");
        // When both an HTTPS proxy host and port are set, https.proxyUser and https.proxyPassword
        // override the http values, each falling back to its http value if unset.
        if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
            proxyUser = System.getProperty("https.proxyUser", proxyUser);
            proxyPassword = System.getProperty("https.proxyPassword", proxyPassword);
        }

        // Both user and password must be non-blank; otherwise null is returned and no proxy
        // credentials are registered.
        if (StringUtils.isNotBlank(proxyUser) && StringUtils.isNotBlank(proxyPassword)) {
            return new UsernamePasswordCredentials(proxyUser, proxyPassword);
        }
        return null;
    }

    public <T> T execute(HttpRequestBase request, final ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException {
        RequestConfig requestConfig = request.getConfig();
        // A config already on the request is kept as is. Only a missing one is built from this
        // instance's timeouts and stored on the request, so reusing the same request keeps those
        // first timeouts.
        if (requestConfig == null) {
            final RequestConfig.Builder builder = RequestConfig.custom();
            builder.setConnectTimeout(connectTimeout);
            builder.setConnectionRequestTimeout(connectionRequestTimeout);
            builder.setSocketTimeout(socketTimeout);
            requestConfig = builder.build();
            request.setConfig(requestConfig);
        }

        // A null context lets the client create its own for each call; the handler consumes the
        // response and the client releases it.
        return httpClient.execute(request, responseHandler, null);
    }

    public CloseableHttpResponse execute(HttpRequestBase request) throws IOException, ClientProtocolException {
        RequestConfig requestConfig = request.getConfig();
        if (requestConfig == null) {
            final RequestConfig.Builder builder = RequestConfig.custom();
            builder.setConnectTimeout(connectTimeout);
            builder.setConnectionRequestTimeout(connectionRequestTimeout);
            builder.setSocketTimeout(socketTimeout);
            requestConfig = builder.build();
            request.setConfig(requestConfig);
        }

        // The caller owns the returned response and must close it to free the connection.
        return httpClient.execute(request);
    }

    @Override
    public void close() {
        if (httpClient != null) {
            try {
                // An IOException on close is logged and swallowed, so close never throws.
                httpClient.close();
            } catch (IOException e) {
                logger.warn("An error occurred while closing HttpClient");
            }
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

}
