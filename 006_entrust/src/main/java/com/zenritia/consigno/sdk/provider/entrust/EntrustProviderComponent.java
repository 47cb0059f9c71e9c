/*
 * Holds no code; its annotations name EntrustProviderConfiguration and the 32- and 64-bit UALJNI
 * native libraries.
 */
package com.zenritia.consigno.sdk.provider.entrust;

import com.zenritia.consigno.sdk.core.NativeLibs;
import com.zenritia.consigno.sdk.core.SDKComponent;

@SDKComponent(EntrustProviderConfiguration.class)
@NativeLibs({"UALJNI_32.dll", "UALJNI_64.dll"})
public class EntrustProviderComponent {

}
