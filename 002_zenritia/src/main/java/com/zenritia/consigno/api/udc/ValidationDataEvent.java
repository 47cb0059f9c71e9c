/*
 * Records a signature validation as a usage event and converts it to and from JSON. Signer entries
 * come from a SignatureResult, from addSignerInfo, or from the eventChildren array of a parsed
 * event. getJsonEventObject adds the checksum, the date and one child object per signer to the
 * node built by the parent class. The JSON constructor reads the same field names back, so the two
 * have to be changed together. The checksum and date are set only through their setters or read
 * from JSON.
 */
package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.CertificationLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Usage event for a signature validation, carrying one "validation" entry per signer in its
 * "eventChildren" array, and the checksum and date of the validation when they are known.
 */
public class ValidationDataEvent extends UsageDataEvent {

    /**
     * The two event types this subclass accepts; any other type is rejected by the constructor.
     */
    private static final List<UsageDataEventType> SUPPORTED_TYPE = Arrays.asList(UsageDataEventType.VALIDATION_SIGNATURE_CMS, UsageDataEventType.VALIDATION_SIGNATURE_PDF);

    private List<SignerInfo> signersInfo;
    private String checksumAlg;
    private String checksumValue;
    private String validationDate;

    /**
     * Accepts only VALIDATION_SIGNATURE_CMS and VALIDATION_SIGNATURE_PDF.
     */
    public ValidationDataEvent(UsageDataEventType anEventType) throws ApiException {
        // The super call has to come first, so an unsupported type fails only after the parent has
        // been built with its name.
        super(anEventType.toString());
        if (!SUPPORTED_TYPE.contains(anEventType)) {
            throw new ApiException(ApiError.SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE, new String[]{anEventType.toString()});
        }
    }

    /**
     * One signer entry per single result, at NO_CERTIFICATION: a validation certifies nothing.
     */
    public ValidationDataEvent(UsageDataEventType anEventType, SignatureResult aResult) throws ApiException {
        this(anEventType);
        // One entry per single result, in order; a result with no single results leaves
        // signersInfo null, which is still written as an empty eventChildren array.
        for (SingleSignatureResult ssr : aResult.getResults()) {
            addSignerInfo(ssr.getSignerStatus().getSignerInfo().getSubjectName(), CertificationLevel.NO_CERTIFICATION.value());
        }
    }

    /**
     * Rebuilds an event written by toJsonString; the children array is required.
     */
    protected ValidationDataEvent(JsonNode anEventNode) throws ApiException {
        super(anEventNode);
        JsonNode eventChildsNode = anEventNode.get("eventChildren");

        if (eventChildsNode == null) {
            throw new ApiException(ApiError.SUB_CLASS_EVENT_WITHOUT_CHILD);
        }

        if (!eventChildsNode.isArray()) {
            throw new ApiException(ApiError.EVENT_JSON_WRONG_FORMAT);
        }

        for (JsonNode eventChild : eventChildsNode) {
            String childType = eventChild.get("@type").asText();
            if (!childType.equals("validation")) {
                // a validation event only carries validation children
                throw new ApiException(ApiError.MULTIPLE_EVENT_CHILDREN_TYPE_UNSUPPORTED, new String[]{childType});
            }
            // The DN and level are kept as text, null when absent, so a round trip through JSON
            // keeps them unchanged.
            this.addSignerInfo(textOrNull(eventChild, "signerDN"), textOrNull(eventChild, "certificationLevel"));
        }
        // Fields absent from the JSON stay null, as they were before the event was written.
        this.checksumAlg = textOrNull(anEventNode, "checksumAlg");
        this.checksumValue = textOrNull(anEventNode, "checksumValue");
        this.validationDate = textOrNull(anEventNode, "validationDate");
    }

    /**
     * Fields written as JSON null, or absent, are read back as null rather than as the text "null".
     */
    private static String textOrNull(JsonNode aNode, String aField) {
        JsonNode value = aNode.get(aField);
        return (value == null || value.isNull()) ? null : value.asText();
    }

    public void addSignerInfo(String aSignerDN, String aCertificationLevel) {
        SignerInfo si = new SignerInfo();
        si.certificationLevel = aCertificationLevel;
        si.signerDN = aSignerDN;
        // The list is created on first use, so an event that never had a signer keeps it null.
        if (this.signersInfo == null) {
            this.signersInfo = new ArrayList<>();
        }
        this.signersInfo.add(si);
    }

    @Override
    protected JsonNode getJsonEventObject() {
        ObjectNode eventNode = (ObjectNode) super.getJsonEventObject();
        // Jackson writes a null String as a JSON null, which textOrNull reads back as null.
        eventNode.put("checksumAlg", checksumAlg);
        eventNode.put("checksumValue", checksumValue);
        eventNode.put("validationDate", validationDate);
        // The array is written even when empty, because the JSON constructor rejects an event that
        // has no eventChildren field.
        ArrayNode eventChildNodes = objectMapper.createArrayNode();
        if (this.signersInfo != null) {
            for (SignerInfo si : this.signersInfo) {
                ObjectNode childNode = objectMapper.createObjectNode();
                // This tag is what the JSON constructor checks on each child.
                childNode.put("@type", "validation");
                childNode.put("signerDN", si.signerDN);
                childNode.put("certificationLevel", si.certificationLevel);
                eventChildNodes.add(childNode);
            }
        }
        eventNode.set("eventChildren", eventChildNodes);
        return eventNode;
    }

    /**
     * Holds one signer's DN and certification level as plain text.
     */
    private class SignerInfo {

        String certificationLevel;
        String signerDN;
    }

    /**
     * Stored as given and written unchanged by getJsonEventObject.
     */
    public void setChecksumAlg(String checksumAlg) {
        this.checksumAlg = checksumAlg;
    }

    public void setChecksumValue(String checksumValue) {
        this.checksumValue = checksumValue;
    }

    public void setValidationDate(String validationDate) {
        this.validationDate = validationDate;
    }
}
