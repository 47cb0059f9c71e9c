/*
 * Declares four named environments in order: LOCAL, LAB, RECOVERY and PROD.
 */
package com.zenritia.consigno.api;

public enum Environment
{
    LOCAL, LAB, RECOVERY, PROD;
}
