/*
 * Indexes every IProcessStore bean by the value of its @Qualifier so callers can pick a store by
 * name, such as "memory" or "disk". The default store is named by process.store.mode and is "disk"
 * when the property is unset.
 */
package com.zenritia.consigno.sdk.core.process;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
public class ProcessStoreFactory {

	private final Map<String, IProcessStore> allProcessStore;
	@Value("${process.store.mode:disk}")
	String defaultStoreQualifier;

	@Autowired
	public ProcessStoreFactory(ApplicationContext appCtx) {
		allProcessStore = new HashMap<>();
		Map<String, IProcessStore> stores = appCtx.getBeansOfType(IProcessStore.class);
		for (IProcessStore store : stores.values()) {
			// findAnnotation also searches supertypes; a store without a qualifier is left out,
			// and of two stores with the same value only the one seen last stays.
			Qualifier qualifier = AnnotationUtils.findAnnotation(store.getClass(), Qualifier.class);
			if (qualifier != null) {
				allProcessStore.put(qualifier.value(), store);
			}
        }
    }

    public IProcessStore getProcessStore(String aQualifier) {
        // Returns null for an unknown qualifier rather than failing.
        return allProcessStore.get(aQualifier);
    }

    public IProcessStore getDefaultProcessStore() {
        return getProcessStore(defaultStoreQualifier);
    }

}
