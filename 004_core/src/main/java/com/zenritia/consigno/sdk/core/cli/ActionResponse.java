/*
 * Carries the outcome of a command: a numeric code, a short message and an optional detailed
 * payload, where success is code 0 with "OK".
 */
package com.zenritia.consigno.sdk.core.cli;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public class ActionResponse {

    private final int code;

    /**
     * The JSON names differ from the field names: the short message is written as "msg" and the
     * payload as "response".
     */
    @JsonProperty("msg")
    private final String response;

    @JsonProperty("response")
    private final Object detailedResponse;

    public ActionResponse() {
        this(0, "OK");
    }

    /**
     * Takes the code from the exception's SdkError and joins the error's message with the
     * exception's own message, e.g. "<error message> - Missing input".
     */
    public ActionResponse(SdkException anException) {
        this(anException.getError().getCode(), anException.getError().getMessage() + " - " + anException.getMessage());
    }

    public ActionResponse(Object aDetailedResponse) {
        this(0, "OK", aDetailedResponse);
    }

    public ActionResponse(int aCode, String aResponse) {
        this(aCode, aResponse, null);
    }

    public ActionResponse(int aCode, String aResponse, Object aDetailedResponse) {
        code = aCode;
        response = aResponse;
        detailedResponse = aDetailedResponse;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return code + ":" + response;
    }

    public Object getDetailedResponse() {
        return detailedResponse;
    }
}
