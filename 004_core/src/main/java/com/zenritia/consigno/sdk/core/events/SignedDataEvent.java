/*
 * Holds an already signed event string and presents it as a usage-data event. Its JSON is a single
 * jws field, so it travels through the same channels as ordinary events.
 */
package com.zenritia.consigno.sdk.core.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.udc.UsageDataEvent;

public class SignedDataEvent extends UsageDataEvent {

    /**
     * Shared by all instances. Jackson's ObjectMapper is thread-safe once configured, and this one
     * is never reconfigured.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    private final String signedEvent;

    public SignedDataEvent(final String aSignedEvent) {
        super("jws");
        signedEvent = aSignedEvent;
    }

    @Override
    protected JsonNode getJsonEventObject() {
        // The parent's JSON-building path is not used for this type. toJsonString below builds the
        // output directly from the stored string.
        throw new UnsupportedOperationException("Should not be called on a signed data event.");
    }
    
    @Override
    public String toJsonString() throws ApiException {
        final ObjectNode obj = objectMapper.createObjectNode();
        // For a stored value "h.p.s", the result is {"jws":"h.p.s"}. Jackson escapes any
        // characters that JSON requires.
        obj.put("jws", signedEvent);
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new ApiException(ApiError.EVENT_TO_JSON_EXCEPTION, e);
        }
    }

}
