package com.zenritia.certifio.manager.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the REST answers, the same shape as the SDK's ActionResponse: a code (0 when the call
 * succeeded), a message sent as "msg" and the payload sent as "response".
 *
 * @param <T> the type of the payload
 */
public class BaseResponse<T> {

    private final int code;

    /**
     * The field named response goes out as "msg" and the payload as "response". Renaming either
     * JSON key changes the shape that clients read, which matches the SDK's ActionResponse.
     */
    @JsonProperty("msg")
    private final String response;

    @JsonProperty("response")
    private final T detailedResponse;

    /**
     * Successful answer: code 0, message "OK", with the payload (which may be null).
     */
    public BaseResponse(final T aDetailedResponse) {
        code = 0;
        response = "OK";
        detailedResponse = aDetailedResponse;
    }

    /**
     * Error answer with its code and message, without payload.
     */
    public BaseResponse(final int aCode, final String aResponse) {
        code = aCode;
        response = aResponse;
        // An error never carries a payload, so "response" is always null on this path.
        detailedResponse = null;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the message
     */
    public String getResponse() {
        return response;
    }

    /**
     * @return the payload
     */
    public T getDetailedResponse() {
        return detailedResponse;
    }
}
