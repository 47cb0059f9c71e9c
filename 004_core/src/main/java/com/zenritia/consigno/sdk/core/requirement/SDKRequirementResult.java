package com.zenritia.consigno.sdk.core.requirement;

/**
 * Outcome of one requirement test: the module and label it was declared with, whether it passed,
 * and the exception it threw, if any.
 */
public class SDKRequirementResult {

    private String module;

    private String testName;

    /**
     * Boxed, so it stays null until set, and unboxing it before then throws NullPointerException.
     */
    private Boolean success;

    /**
     * Null when the test returned normally, whether it returned true or false.
     */
    private Exception exception;

    public String getModule() {
        return module;
    }

    public void setModule(String aModule) {
        module = aModule;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String aTestName) {
        testName = aTestName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean aSuccess) {
        success = aSuccess;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception anException) {
        exception = anException;
    }
}
