/*
 * Hands out identity stores by type, creating each one lazily and caching it in a static map, so
 * later calls for the same type get the same instance. MSCAPI is the default. An SSA store is
 * built only when both service objects of the right types are passed; otherwise null is returned
 * and nothing is cached, so a later call can still supply them. P12 and UNKNOWN throw
 * UnsupportedOperationException.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.signature.IIdentityStore;
import com.zenritia.consigno.api.ssa.ISsaCacheService;
import com.zenritia.consigno.api.ssa.ISsaService;
import com.zenritia.consigno.api.ssa.SsaIdentityStore;

import java.util.HashMap;
import java.util.Map;

public class IdentityStoreFactory
{
    public enum IdentityStoreType
    {
        MSCAPI, EPF, P12, APPLE, SSA, UNKNOWN
    }

    private static Map<IdentityStoreType, IIdentityStore> stores = new HashMap<IdentityStoreType, IIdentityStore>();

    public static IIdentityStore getDefaultIdentityStore()
    {
        return getIdentityStore(IdentityStoreType.MSCAPI);
    }

    public static IIdentityStore getIdentityStore(IdentityStoreType aType)
    {
        // Passes no service objects, so an SSA request returns null unless an SSA store was
        // already cached.
        return getIdentityStore(aType, null, null);
    }

    public static IIdentityStore getIdentityStore(IdentityStoreType aType, Object serviceProvider,
            Object cacheServiceProvider)
    {
        IIdentityStore identityStore = stores.get(aType);
        if (identityStore == null)
        {
            switch (aType)
            {
                case MSCAPI:
                    identityStore = new CapiIdentityStore();
                    stores.put(IdentityStoreType.MSCAPI, identityStore);
                    break;
                case EPF:
                    identityStore = new EpfIdentityStore();
                    stores.put(IdentityStoreType.EPF, identityStore);
                    break;
                case APPLE:
                    identityStore = new AppleIdentityStore();
                    stores.put(IdentityStoreType.APPLE, identityStore);
                    break;
                case SSA:
                    // Both arguments must match their interfaces; a null or mismatched one leaves
                    // identityStore null.
                    if (serviceProvider != null &&
                            serviceProvider instanceof ISsaService && cacheServiceProvider instanceof ISsaCacheService)
                    {
                        identityStore = new SsaIdentityStore((ISsaService) serviceProvider,
                                (ISsaCacheService) cacheServiceProvider);
                        stores.put(IdentityStoreType.SSA, identityStore);
                    }
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "No available identity store for this type: " + aType);
            }
        }
        return identityStore;
    }
}
