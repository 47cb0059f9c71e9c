/*
 * Turns JSON text or a parsed JSON object into the matching event class, chosen from the @type of
 * the first entry in eventChildren. A missing, non-array or empty eventChildren yields a plain
 * UsageDataEvent. "signature" yields a SignatureDataEvent, "validation" a ValidationDataEvent, and
 * any other type a plain UsageDataEvent that ignores the children.
 */
package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

public class UsageDataEventFactory {

    private static ObjectMapper objectMapper = new ObjectMapper();

    public static UsageDataEvent createFromJsonString(String aJsonString) throws ApiException {

        JsonNode eventJsonObj = null;

        try {
            // Any parse failure, not only malformed JSON, is wrapped as EVENT_JSON_WRONG_FORMAT.
            eventJsonObj = objectMapper.readTree(aJsonString);
        } catch (Exception e) {

            throw new ApiException(ApiError.EVENT_JSON_WRONG_FORMAT, e);
        }

        return createFromJsonObj(eventJsonObj);
    }

    public static UsageDataEvent createFromJsonObj(JsonNode aJsonObj) throws ApiException {

        JsonNode eventChild = aJsonObj.get("eventChildren");

        if (eventChild == null || !eventChild.isArray() || eventChild.size() <= 0) {

            // no children: a plain UsageDataEvent
            return new UsageDataEvent(aJsonObj);
        }
        ArrayNode eventChildArray = (ArrayNode) eventChild;
        // Only the first child is inspected here; the signature constructor then rejects arrays
        // that mix in other types.
        String type = eventChildArray.get(0).get("@type").asText();
        if (type.equals("signature")) {

            return new SignatureDataEvent(aJsonObj);

        } else if (type.equals("validation")) {

            return new ValidationDataEvent(aJsonObj);

        } else {

            return new UsageDataEvent(aJsonObj);
        }
    }
}
