/*
 * Usage-data event for validating a CMS or PDF signature, carrying an optional checksum algorithm
 * and value plus one child per signer with the signer DN and a certification level. It is built
 * either from a SignatureResult, where each single result adds its subject name with
 * NO_CERTIFICATION, or from its JSON form. getJsonEventObject writes the same checksum fields and
 * eventChildren array that the JSON constructor reads, so the two must change together.
 */
package com.zenritia.consigno.sdk.signature.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.CertificationLevel;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.sdk.signature.SignatureResult;
import com.zenritia.consigno.sdk.signature.SingleSignatureResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ValidationDataEvent extends UsageDataEvent {
    private static ObjectMapper objectMapper = new ObjectMapper();

    private List<SignerInfo> signersInfo;
    private String checksumAlg;
    private String checksumValue;

    /**
     * Only the type-based constructors check this list; the JSON constructor does not.
     */
    private final static List<UsageDataEventType> SUPPORTED_TYPE =
            Arrays.asList(UsageDataEventType.VALIDATION_SIGNATURE_CMS,
                          UsageDataEventType.VALIDATION_SIGNATURE_PDF);



    /**
     * The base event is built before the check, so an unsupported type fails after super runs,
     * with the type name in the error.
     */
    public ValidationDataEvent(UsageDataEventType anEventType) throws ApiException {
        super(anEventType.toString());
        if (!SUPPORTED_TYPE.contains(anEventType)) {
            throw new ApiException(ApiError.SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE, new String[]{anEventType.toString()});
        }
    }

    public ValidationDataEvent(UsageDataEventType anEventType, SignatureResult aResult) throws ApiException {
        this(anEventType);

        for (SingleSignatureResult ssr : aResult.getResults()) {
            addSignerInfo(
                    ssr.getSignerStatus().getCertificateInfo().getSubjectName(),
                    CertificationLevel.NO_CERTIFICATION.value()
            );
        }
        // The result id replaces the event id only when it is not blank.
        if (StringUtils.isNotBlank(aResult.getId())) {
            setId(aResult.getId());
        }
    }

    protected ValidationDataEvent(JsonNode anEventNode) throws ApiException {
        super(anEventNode);

        JsonNode checksumAlgNode = anEventNode.get("checksumAlg");
        checksumAlg = checksumAlgNode == null ? null : checksumAlgNode.textValue();
        JsonNode checksumValueNode = anEventNode.get("checksumValue");
        checksumValue = checksumValueNode == null ? null : checksumValueNode.textValue();

        JsonNode eventChildsNode= anEventNode.get("eventChildren");
        if (eventChildsNode == null) {
            throw new ApiException(ApiError.SUB_CLASS_EVENT_WITHOUT_CHILD);
        }
        if (!eventChildsNode.isArray()) {
            throw new ApiException(ApiError.EVENT_JSON_WRONG_FORMAT);
        }

        for(JsonNode eventChild : eventChildsNode) {
            String childType = eventChild.get("@type").asText();
            // Every child must have the @type "validation"; any other type aborts the whole read.
            if (!childType.equals("validation")) {
                throw new ApiException(ApiError.MULTIPLE_EVENT_CHILDREN_TYPE_UNSUPPORTED, new String[]{childType});
            }
            String signerDN = eventChild.get("signerDN").asText();
            String certificationLevel = eventChild.get("certificationLevel").asText();
            addSignerInfo(signerDN, certificationLevel);
        }
    }

    /**
     * The list is created on the first signer, so an event with no signers keeps it null.
     * Duplicates are kept, in insertion order.
     */
    public void addSignerInfo(String aSignerDN, String aCertificationLevel) {
        SignerInfo si = new SignerInfo();
        si.certificationLevel = aCertificationLevel;
        si.signerDN = aSignerDN;
        if (signersInfo == null) {
            signersInfo = new ArrayList<SignerInfo> ();
        }
        signersInfo.add(si);
    }

    @Override
    protected JsonNode getJsonEventObject() {
        ObjectNode eventNode = (ObjectNode)super.getJsonEventObject();
        // Both checksum fields are always written, as JSON null when unset.
        eventNode.put("checksumAlg", getChecksumAlg());
        eventNode.put("checksumValue",getChecksumValue());

        ArrayNode eventChildNodes = objectMapper.createArrayNode();
        if (signersInfo != null && ! signersInfo.isEmpty()) {
            for (SignerInfo si : signersInfo) {
                ObjectNode childNode = objectMapper.createObjectNode();
                childNode.put("@type", "validation");
                childNode.put("signerDN", si.signerDN);
                childNode.put("certificationLevel", si.certificationLevel);
                eventChildNodes.add(childNode);
            }
        }
        // eventChildren is always written, as an empty array when there are no signers. The JSON
        // constructor accepts that array too.
        eventNode.set("eventChildren", eventChildNodes);
        return eventNode;
    }


    private class SignerInfo{
        String certificationLevel;
        String signerDN;
    }


    public String getChecksumAlg() {
        return checksumAlg;
    }

    public void setChecksumAlg(String checksumAlg) {
        this.checksumAlg = checksumAlg;
    }

    public String getChecksumValue() {
        return checksumValue;
    }

    public void setChecksumValue(String checksumValue) {
        this.checksumValue = checksumValue;
    }
}
