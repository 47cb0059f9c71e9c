package com.zenritia.certifio.manager.filters;

import com.zenritia.certifio.manager.config.ApplicationProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * CORS filter of the local REST server.
 * <p>
 * Requests to the URIs named by {@link ApplicationProperties#getAllowedRequestURIs()} (prefixes)
 * that carry an Origin header get CORS answers when the origin is allowed
 * ({@link ApplicationProperties#isAllowedOrigin(HttpServletRequest)}: the ACL's origins and the
 * local origin): the origin is echoed back, and a preflight (OPTIONS) is answered here. A preflight
 * from any other origin is refused with 403; other requests from such an origin go on without CORS
 * headers, so the browser keeps their answer from the page. Every other request passes untouched.
 */
public class CustomCORSFilter implements Filter {

    private static final String ALLOWED_METHODS = "GET, POST, OPTIONS";
    private static final String DEFAULT_ALLOWED_HEADERS = "Content-Type";
    private static final String MAX_AGE = "3600";

    private final ApplicationProperties props;

    /**
     * Create the filter.
     * 
     * @param anApplicationProperties the allowed URIs and origins
     */
    public CustomCORSFilter(final ApplicationProperties anApplicationProperties) {
        super();
        props = anApplicationProperties;
    }

    @Override
    public void doFilter(final ServletRequest aRequest, final ServletResponse aResponse, final FilterChain aChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) aRequest;
        final HttpServletResponse response = (HttpServletResponse) aResponse;
        final String origin = request.getHeader("Origin");

        // This is a prefix match, so "/api/v1" also covers "/api/v1/signatures". A blank Origin
        // header counts as no header.
        if (StringUtils.isBlank(origin) || !isCorsRequestURI(request.getRequestURI())) {
            aChain.doFilter(aRequest, aResponse);
            return;
        }

        final boolean preflight = "OPTIONS".equalsIgnoreCase(request.getMethod());
        if (props.isAllowedOrigin(request)) {
            // The origin is echoed instead of "*" because browsers reject a wildcard origin when
            // Allow-Credentials is true.
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            // Vary: Origin keeps a cache from serving an answer made for one origin to another.
            response.addHeader("Vary", "Origin");
            if (preflight) {
                final String requestHeaders = request.getHeader("Access-Control-Request-Headers");
                response.setHeader("Access-Control-Allow-Methods", ALLOWED_METHODS);
                // The requested headers are echoed back. When the browser asks for none, only
                // Content-Type is allowed.
                response.setHeader("Access-Control-Allow-Headers", StringUtils.isNotBlank(requestHeaders) ? requestHeaders : DEFAULT_ALLOWED_HEADERS);
                // Browsers may reuse this preflight answer for 3600 seconds, that is one hour.
                response.setHeader("Access-Control-Max-Age", MAX_AGE);
                response.setStatus(HttpServletResponse.SC_OK);
                // An allowed preflight ends here and never reaches the chain.
                return;
            }
        } else if (preflight) {
            // Only a preflight is refused outright. A plain request from that origin still runs,
            // but gets no CORS headers.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        aChain.doFilter(aRequest, aResponse);
    }

    /**
     * An empty prefix in the list matches every URI.
     */
    private boolean isCorsRequestURI(final String aRequestURI) {
        for (String uri : props.getAllowedRequestURIs()) {
            if (StringUtils.startsWith(aRequestURI, uri)) {
                return true;
            }
        }
        return false;
    }
}
