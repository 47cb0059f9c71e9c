package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.pdf.PdfaVersion;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfaOperationDataEvent extends UsageDataEvent
{
    private static ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(PdfaOperationDataEvent.class);

    private PdfaVersion pdfaVersion;
    /**
     * Only PDF/A conversion and validation event types are accepted.
     */
    private static final List<UsageDataEventType> SUPPORTED_TYPE = Arrays.asList(
    		UsageDataEventType.CONVERSION_PDFA, 
    		UsageDataEventType.VALIDATION_PDFA
    	);

    /**
	 * Constructor with provided data
	 * 
	 * @param anEventType
	 *            an enum of the format UsageDataEventType
	 * @throws ApiException
	 *             if the event type is not supported
	 */
    public PdfaOperationDataEvent(UsageDataEventType anEventType) throws ApiException
    {
        // The parent is built before the type check runs, and an unsupported type then throws.
        super(anEventType.toString());
        if(!SUPPORTED_TYPE.contains(anEventType))
        {
        	throw new ApiException(
              ApiError.SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE,
              new String[]{anEventType.toString()}
           );
        }
    }

    /**
	 * Constructor with provided data
	 * 
	 * @param anEventType
	 *            an enum of the format UsageDataEventType
	 * @param aPdfaVersion
	 *            Pdfa version of this operation
	 * @throws ApiException
	 *             if the event type is not supported
	 */
    public PdfaOperationDataEvent(UsageDataEventType anEventType, PdfaVersion aPdfaVersion) throws ApiException
    {
        this(anEventType);
        pdfaVersion = aPdfaVersion;
    }

    /**
     * This is the constructor used by the parser from the value read in the storage.
     * @param anEventNode
     *            An already parsed JSON object
     * @throws ApiException
     *            if something went sour while the parsing of the base class was
     *            being done.
     */
    protected PdfaOperationDataEvent(JsonNode anEventNode) throws ApiException
    {
        super(anEventNode);

        final JsonNode pdfaVersionNode = anEventNode.get("pdfaVersion");
        // A missing version leaves the field null. An unknown name is logged and also stays null.
        if (pdfaVersionNode != null) {
            try {
                this.pdfaVersion = PdfaVersion.fromName(pdfaVersionNode.asText());
            } catch (Exception e) {
                logger.warn("Invalid Pdfa Version", e);
            }
        }
    }

	@Override
	protected JsonNode getJsonEventObject()
	{
		ObjectNode eventNode = (ObjectNode)super.getJsonEventObject();
		
		ArrayNode eventChildNodes = objectMapper.createArrayNode();
		ObjectNode childNode = objectMapper.createObjectNode();
		
		childNode.put("@type", "pdfa");
		// The version is omitted when none was set, as the one-argument constructor or
		// a bad stored name leaves it.
		if (this.pdfaVersion != null) {
			childNode.put("pdfaVersion", this.pdfaVersion.getName());
		}
		
		eventChildNodes.add(childNode);
		
		// Each event writes exactly one child node of type "pdfa".
		eventNode.set("eventChildren", eventChildNodes);
		return eventNode;
	}
}
