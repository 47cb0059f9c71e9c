/*
 * CLI action that runs all requirement tests and logs them to the SDKCLI logger in one block per
 * module. Each block shows a star line, the module name and another star line, then each test as
 * Passed or Failed with a dash line between tests and the root cause under each failure. It always
 * returns code 0 with "OK", even when tests fail, so the outcome is visible only in the log.
 */
package com.zenritia.consigno.sdk.core.requirement;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "verifyrequirement", args = false, desc = "Verify Consigno Server Automation requirements")
public class VerifyRequirement implements ICLIExecutable {

    private static final Logger logger = LoggerFactory.getLogger("SDKCLI");

    @Autowired
    private SDKRequirementService reqService;

    @Override
    public ActionResponse execute() {

        String starSeparator = "*********************************************************";

        List<SDKRequirementResult> requirementResults = reqService.runAllRequirementTest();
        Map<String, List<SDKRequirementResult>> splittedResult = reqService.splitRequirementResultByModule(requirementResults);
        for (Map.Entry<String, List<SDKRequirementResult>> req : splittedResult.entrySet()) {
            logger.info(starSeparator);
            logger.info(req.getKey());
            logger.info(starSeparator);
            // Tracks the first result so the dash line appears only between results, not before
            // the first one.
            boolean first = true;
            for (SDKRequirementResult r : req.getValue()) {
                if (!first) {
                    logger.info("---------------------------------------------------------");
                }
                first = false;
                logger.info(r.getTestName() + " --> " + (r.getSuccess() ? "Passed" : "Failed"));
                if (!r.getSuccess()) {
                    // getRootCause gives the innermost cause, e.g. the exception thrown inside the
                    // test rather than the InvocationTargetException wrapped around it.
                    logger.info("Reason --> " + ExceptionUtils.getRootCause(r.getException()));
                }
            }
            logger.info(starSeparator);
            logger.info(starSeparator);
        }

        return new ActionResponse(0, "OK");
    }
}
