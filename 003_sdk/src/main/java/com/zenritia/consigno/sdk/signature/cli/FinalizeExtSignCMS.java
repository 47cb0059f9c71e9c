/*
 * Completes an external CMS signature as a CLI or daemon command. The in option carries the
 * signature itself as Base64 text, not a path. It is decoded and handed, with the process id, an
 * in-memory buffer and the encapsulation flag, to CMSSignatureRoom.endProcess. The buffered bytes
 * are published to the output only if endProcess returns normally, and any failure comes back as
 * an ActionResponse with an SdkException.
 */
package com.zenritia.consigno.sdk.signature.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.CLIUtils;
import com.zenritia.consigno.sdk.signature.cms.CMSSignatureRoom;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "finalizeextsigncms", args = false, desc = "Finalizes an external CMS signature.")
@Daemon(uri = "consigno-signature", action = "finalizeExtSignCMS", exchangeType = Map.class)
public class FinalizeExtSignCMS implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
    private static final Logger logger = LoggerFactory.getLogger(FinalizeExtSignCMS.class);

    /**
     * Injected through the constructor, so it is present before any option is read.
     */
    private final CMSSignatureRoom signatureRoom;

    @CLIOption(name = "processid", required = true)
    String processId;

    @CLIOption(name = "in", required = true)
    String signature;

    @CLIOption(name = "out", required = true)
    String out;
    
    /**
     * Optional, and as a primitive it stays false unless set.
     */
    @CLIOption(name = "encapsulate", required = false)
    boolean encapsulated;

    @Autowired
    public FinalizeExtSignCMS(final CMSSignatureRoom aSignatureRoom) {
        this.signatureRoom = aSignatureRoom;
    }

    public ActionResponse execute() {
        byte[] rawSignature = null;
        try {
            // A decoding exception is reported as INVALID_ARGUMENTS rather than passed through,
            // which keeps bad input separate from signing failures.
            rawSignature = Base64.decodeBase64(this.signature);
        } catch (Exception e) {
            logger.error("An error occurred while accessing the signature finalization arguments.", e);
            return new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS));
        }
        try {
            // Because the result is buffered in memory, nothing reaches the output if endProcess
            // throws; the cost is holding the whole result in memory.
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            this.signatureRoom.endProcess(this.processId, rawSignature, output, this.encapsulated);
            CLIUtils.publishResponse(output.toByteArray(), this.out);
            return new ActionResponse(0, "OK");
        } catch (Exception e) {
            logger.error("An error occurred while signing prepared signature.", e);
            return new ActionResponse(SdkException.fromException(e));
        }
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        this.processId = (String) DaemonUtils.getRequiredProperty(anInput, "processId");
        this.signature = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        this.out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
        // Optional in the daemon map. An absent value means false, matching the CLI default.
        Boolean encapsulate = (Boolean) DaemonUtils.getProperty(anInput, "encapsulate");
        this.encapsulated = (encapsulate != null ? encapsulate.booleanValue() : false);
        return this.execute();
    }
}
