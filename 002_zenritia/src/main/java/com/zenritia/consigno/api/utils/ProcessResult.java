/*
 * Pairs a ResultState with a free-text message; both stay mutable after construction, and the
 * message is read back through getMesssage.
 */
package com.zenritia.consigno.api.utils;

public class ProcessResult {

    private ResultState result;
    private String message;

    public ProcessResult(final ResultState aResult, final String aMessage) {
        result = aResult;
        message = aMessage;
    }

    public ResultState getResult() {
        return result;
    }

    public void setResult(final ResultState result) {
        this.result = result;
    }

    public String getMesssage() {
        return message;
    }

    public void setMessage(final String aMessage) {
        message = aMessage;
    }

}
