/*
 * Connectivity and permission checks registered as SDK requirements under the module name Core.
 * Each public static boolean method with no arguments that carries SDKRequirement is collected by
 * CoreConfiguration.sdkRequirementRegistry, which enforces that shape. Six checks open a TCP
 * socket to a host:port pair, two read the namingContexts attribute from an LDAP server, and one
 * writes and deletes a file in the API store. The socket and LDAP checks return true on success
 * and report failure by throwing; the file check can also return false.
 */
package com.zenritia.consigno.sdk.core;

import com.zenritia.consigno.api.utils.ProxyFriendlyHttpClient;
import com.zenritia.consigno.sdk.core.requirement.SDKModuleRequirement;
import com.zenritia.consigno.sdk.core.requirement.SDKRequirement;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDKModuleRequirement(value = "Core")
public class CoreRequirements {

    private static final Logger logger = LoggerFactory.getLogger(CoreRequirements.class);

    /**
     * Milliseconds; used as the socket connect timeout and as both the LDAP connect and read
     * timeouts.
     */
    private static final int TIMEOUT_VALUE = 5000;

    /**
     * Root entry attribute listing the directory's naming contexts; reading it shows the server
     * answers a query, not just that a connection opens.
     */
    private static final String NAMING_CONTEXTS_ATTRIBUTE = "namingContexts";

    @SDKRequirement("Connection to web.example:443")
    public static boolean testZenritiaHttp() throws IOException {
        return socketConnectivityTest("web.example:443");
    }

    @SDKRequirement("Connection to ldap://ldap-one.example:389")
    public static boolean testLDAP1() throws NamingException {
        return ldapConnectivityTest("ldap://ldap-one.example:389");
    }

    @SDKRequirement("Connection to ldap://ldap-two.example:389")
    public static boolean testLDAP2() throws NamingException {
        return ldapConnectivityTest("ldap://ldap-two.example:389");
    }

    @SDKRequirement("Connection to authority.example:443")
    public static boolean testCACCQ() throws IOException {
        return socketConnectivityTest("authority.example:443");
    }

    @SDKRequirement("Connection to revocation-a.example:80")
    public static boolean testCRL() throws IOException {
        return socketConnectivityTest("revocation-a.example:80");
    }

    @SDKRequirement("Connection to revocation-b.example:80")
    public static boolean testCRL1() throws IOException {
        return socketConnectivityTest("revocation-b.example:80");
    }

    @SDKRequirement("Connection to status.example:80")
    public static boolean testOCSP1() throws IOException {
        return socketConnectivityTest("status.example:80");
    }

    @SDKRequirement("Connection to timestamp.example:80")
    public static boolean testTSA1() throws IOException {
        return socketConnectivityTest("timestamp.example:80");
    }

    @SDKRequirement("Permission to write to ${CONSIGNO_API_STORE_FULL_PATH}")
    public static boolean testWriteRight() throws IOException {
        // Set by CoreConfiguration.sdkRequirementRegistry; if it is absent the parent is null and
        // test.txt is resolved against the current directory.
        String appDataPath = System.getProperty("CONSIGNO_API_STORE_FULL_PATH");

        //create a temporary file into the appdata path and check if its exists.
        File testFile = new File(appDataPath, "test.txt");
        // Throws IOException when the folder cannot be written; FileUtils creates missing parent
        // folders first.
        FileUtils.write(testFile, "test");
        boolean result = true;
        result = testFile.exists();
        // True only if the file was seen and then removed, so a folder that allows creating but
        // not deleting files still fails the check.
        result = result && testFile.delete();

        return result;
    }

    private static boolean ldapConnectivityTest(final String anUrl) throws NamingException {
        Properties props = new Properties();
        // Timeouts are given as strings in milliseconds, here 5000, so an unreachable server fails
        // within that bound instead of waiting on the default.
        props.put("com.sun.jndi.ldap.read.timeout", String.valueOf(TIMEOUT_VALUE));
        props.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TIMEOUT_VALUE));
        props.put("java.naming.provider.url", anUrl);
        props.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        final InitialDirContext ctx = new InitialDirContext(props);
        final List<String> contexts = new ArrayList<String>();
        // An empty name reads the server's root entry. If the reply has no namingContexts
        // attribute, get yields null and the getAll call throws NullPointerException.
        Attributes attributes = ctx.getAttributes("", new String[]{NAMING_CONTEXTS_ATTRIBUTE});
        NamingEnumeration<?> enumeration = attributes.get(NAMING_CONTEXTS_ATTRIBUTE).getAll();

        while (enumeration.hasMoreElements()) {
            contexts.add((String)enumeration.nextElement());
        }
        // Reaching this line means the connection and the read both succeeded; LDAP failures leave
        // as a NamingException instead of a false result.
        return true;
    }

    private static boolean httpConnectivityTest(final String anUrl) throws IOException {

        ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient();
        try {
            HttpGet getRequest = new HttpGet(anUrl);
            getRequest.addHeader("Accept", "application/octet-stream");
            CloseableHttpResponse response = httpClient.execute(getRequest);
            try {
                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 becomes an IOException carrying the code.
                if (statusCode != 200) {
                    throw new IOException("Connection to " + anUrl + " return with code " + response.getStatusLine().getStatusCode());
                }
            } finally {
                // The response is closed before the client, and both close quietly, so a close
                // error cannot replace the status result.
                IOUtils.closeQuietly(response);
            }
            return true;
        }finally {
            if (httpClient != null) {
                IOUtils.closeQuietly(httpClient);
            }
        }

    }

    private static boolean socketConnectivityTest(final String anUrl) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket();
            // Returns true once the connection completes. A refused, unresolved or timed-out
            // connection throws IOException, so this method never returns false.
            socket.connect(getInetSocketAddress(anUrl), TIMEOUT_VALUE);
            return true;
        } finally {
            if (socket != null) {
                try {
                    // Close errors are only logged, so they never replace the connect result or
                    // its exception.
                    socket.close();
                } catch (Exception ignore) {
                    logger.debug("An error occured while closing socket", ignore);
                }
            }
        }

    }

    private static InetSocketAddress getInetSocketAddress(String anUrl) {

        try {
            // Example: "web.example:443" splits into host web.example and port 443, and text after
            // a second colon is ignored. A missing or non-numeric port, or one outside 0 to 65535,
            // ends up as IllegalArgumentException.
            final String[] urlArgs = anUrl.split(":");
            final String hostname = urlArgs[0];
            final int port = Integer.parseInt(urlArgs[1]);
            return new InetSocketAddress(hostname, port);
        } catch (Exception e) {
            throw new IllegalArgumentException("The url format must be 'hostname:port'. Current url: " + anUrl, e);
        }
    }

}
