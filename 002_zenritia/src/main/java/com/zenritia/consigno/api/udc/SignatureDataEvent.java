/*
 * Usage event for signing operations that also carries a list of signers, each with a
 * distinguished name and a certification level. Code builds it from a signing event type followed
 * by addSignerInfo calls, or the factory builds it from JSON, where each entry of the
 * eventChildren array becomes one signer. getJsonEventObject writes the signers back as that same
 * array, so a serialized event reads back with the same signers in the same order.
 */
package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignatureDataEvent extends UsageDataEvent {

    /**
     * Only these two types pass the public constructor; every other type, the validation types
     * included, is rejected.
     */
    private static final List<UsageDataEventType> SUPPORTED_TYPE = Arrays.asList(UsageDataEventType.SIGNATURE_CMS, UsageDataEventType.SIGNATURE_PDF);

    private List<SignerInfo> signersInfo;

    /**
     * super runs before the check, so the timestamp and license key are captured even when the
     * type is then rejected with an ApiException carrying the type's wire name.
     */
    public SignatureDataEvent(UsageDataEventType anEventType) throws ApiException {
        super(anEventType.toString());
        if (!SUPPORTED_TYPE.contains(anEventType)) {
            throw new ApiException(ApiError.SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE, new String[]{anEventType.toString()});
        }
    }

    protected SignatureDataEvent(JsonNode anEventNode) throws ApiException {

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
            if (!childType.equals("signature")) {
                // a signature event only carries signature children
                throw new ApiException(ApiError.MULTIPLE_EVENT_CHILDREN_TYPE_UNSUPPORTED, new String[]{childType});
            }
            String signerDN = eventChild.get("signerDN").asText();
            String certificationLevel = eventChild.get("certificationLevel").asText();
            // Children are added in array order, so the signer order in the JSON is kept.
            this.addSignerInfo(signerDN, certificationLevel);
        }
    }

    /**
     * The list is created on first use; duplicate signers are kept as separate entries.
     */
    public void addSignerInfo(String aSignerDN, String aCertificationLevel) {
        SignerInfo si = new SignerInfo();
        si.certificationLevel = aCertificationLevel;
        si.signerDN = aSignerDN;
        if (this.signersInfo == null) {
            this.signersInfo = new ArrayList<>();
        }
        this.signersInfo.add(si);
    }

    @Override
    protected JsonNode getJsonEventObject() {
        ObjectNode eventNode = (ObjectNode) super.getJsonEventObject();
        ArrayNode eventChildNodes = objectMapper.createArrayNode();
        // With no signers, an empty eventChildren array is still written.
        if (this.signersInfo != null && !this.signersInfo.isEmpty()) {

            for (SignerInfo si : this.signersInfo) {
                ObjectNode childNode = objectMapper.createObjectNode();
                childNode.put("@type", "signature");
                childNode.put("signerDN", si.signerDN);
                childNode.put("certificationLevel", si.certificationLevel);
                eventChildNodes.add(childNode);
            }
        }
        eventNode.set("eventChildren", eventChildNodes);
        return eventNode;
    }

    private class SignerInfo {

        String certificationLevel;
        String signerDN;
    }

}
