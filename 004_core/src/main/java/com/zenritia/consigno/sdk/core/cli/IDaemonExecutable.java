/*
 * Handler that turns one daemon input of type T into an ActionResponse.
 */
package com.zenritia.consigno.sdk.core.cli;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public interface IDaemonExecutable<T> {

    ActionResponse handleInput(T aInput) throws SdkException;
}
