package com.zenritia.consigno.sdk.core;

/**
 * SDK component class holding the base configuration of the SDK. This
 * component is registered when the SDK is started by calling {@link SDK#init()}.
 */
@SDKComponent(CoreConfiguration.class)
public class CoreComponent {
}
