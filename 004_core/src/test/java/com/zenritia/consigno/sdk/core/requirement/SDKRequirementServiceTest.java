/*
 * Runs three requirement tests from two annotated modules through SDKRequirementService and checks
 * how their results are grouped. The tests cover a pass, a thrown exception and a plain false. The
 * registry gets them interleaved by module, and splitRequirementResultByModule must return one
 * list per module name, in run order.
 */
package com.zenritia.consigno.sdk.core.requirement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

class SDKRequirementServiceTest {

    @SDKModuleRequirement("Network")
    public static class NetworkRequirements {
        @SDKRequirement("reachable")
        public static boolean reachable() {
            return true;
        }

        @SDKRequirement("refused")
        public static boolean refused() {
            // The result's exception is checked only through its root cause, so the service may
            // wrap this one.
            throw new IllegalStateException("connection refused");
        }
    }

    @SDKModuleRequirement("Disk")
    public static class DiskRequirements {
        @SDKRequirement("writable")
        public static boolean writable() {
            // Fails by return value alone, so success is false and no exception is recorded.
            return false;
        }
    }

    @Test
    void resultsAreRunAndSplitByModule() throws Exception {
        // The order is Network, Disk, Network, so the split must regroup the second Network result
        // after the first.
        List<java.lang.reflect.Method> tests = new ArrayList<>(Arrays.asList(NetworkRequirements.class.getMethod("reachable"),
                DiskRequirements.class.getMethod("writable"), NetworkRequirements.class.getMethod("refused")));
        SDKRequirementService service = new SDKRequirementService(new SDKRequirementRegistry(tests));

        Map<String, List<SDKRequirementResult>> byModule = service.splitRequirementResultByModule(service.runAllRequirementTest());

        // Three tests give two module names as map keys.
        assertEquals(2, byModule.size());
        List<SDKRequirementResult> network = byModule.get("Network");
        // Run order is kept within a module.
        assertEquals("reachable", network.get(0).getTestName());
        assertTrue(network.get(0).getSuccess());
        assertNull(network.get(0).getException());
        assertEquals("refused", network.get(1).getTestName());
        assertFalse(network.get(1).getSuccess());
        assertEquals("connection refused", ExceptionUtils.getRootCause(network.get(1).getException()).getMessage());

        SDKRequirementResult disk = byModule.get("Disk").get(0);
        assertEquals("Disk", disk.getModule());
        assertFalse(disk.getSuccess());
        assertNull(disk.getException());
    }
}
