/*
 * Runs every registered requirement test method by reflection and records for each the module
 * name, test name and outcome. The results can then be grouped by module name for display.
 */
package com.zenritia.consigno.sdk.core.requirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SDKRequirementService {

    private final SDKRequirementRegistry requirementRegistry;

    @Autowired
    public SDKRequirementService(SDKRequirementRegistry aSDKRequirementRegistry) {
        requirementRegistry = aSDKRequirementRegistry;
    }

    public List<SDKRequirementResult> runAllRequirementTest() {
        List<SDKRequirementResult> results = new ArrayList<>();
        for (Method m : requirementRegistry.getRequirementTests()) {
            SDKRequirementResult result = new SDKRequirementResult();
            // The declaring class must carry SDKModuleRequirement and the method SDKRequirement; a
            // missing annotation makes this line throw outside the try, ending the whole run.
            result.setModule(m.getDeclaringClass().getAnnotation(SDKModuleRequirement.class).value());
            result.setTestName(m.getAnnotation(SDKRequirement.class).value());
            try {
                // requirement tests are invoked as static methods
                Boolean methodResult = (Boolean) m.invoke(null, null);
                // A test that returns false fails without any exception being kept; one that
                // throws reaches the catch wrapped in InvocationTargetException.
                result.setSuccess(methodResult);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setException(e);
            }
            results.add(result);
        }
        return results;
    }

    public Map<String, List<SDKRequirementResult>> splitRequirementResultByModule(List<SDKRequirementResult> someResults) {
        Map<String, List<SDKRequirementResult>> splittedResults = new HashMap<>();
        for (SDKRequirementResult r : someResults) {
            // HashMap gives modules no fixed order, while results keep their original order within
            // each module.
            if (!splittedResults.containsKey(r.getModule())) {
                splittedResults.put(r.getModule(), new ArrayList<SDKRequirementResult>());
            }
            splittedResults.get(r.getModule()).add(r);
        }
        return splittedResults;
    }
}
