/*
 * Command that runs once and reports its result as an ActionResponse.
 */
package com.zenritia.consigno.sdk.core.cli;

public interface ICLIExecutable {

    ActionResponse execute();
}
