package com.zenritia.consigno.api.ssa.entity;

/**
 * The information an SSA service provider gives about itself
 * ({@link com.zenritia.consigno.api.ssa.ISsaService#getServiceProviderInfo()}). The API only
 * passes it on and reads none of it.
 */
public class SsaServiceProviderInfo {
}
