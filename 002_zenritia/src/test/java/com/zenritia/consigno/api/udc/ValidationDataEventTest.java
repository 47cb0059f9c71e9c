package com.zenritia.consigno.api.udc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

import org.junit.jupiter.api.Test;

class ValidationDataEventTest {

	@Test
	void jsonRoundTripKeepsSignersAndChecksum() throws Exception {
		ValidationDataEvent event = new ValidationDataEvent(UsageDataEventType.VALIDATION_SIGNATURE_PDF);
		event.addSignerInfo("CN=First Signer", null);
		event.addSignerInfo("CN=Second Signer", "0");
		event.setChecksumAlg("md5");
		event.setChecksumValue("0123456789abcdef0123456789abcdef");
		event.setValidationDate("2024-05-06T07:08:09Z");
		String json = event.toJsonString();

		UsageDataEvent read = UsageDataEventFactory.createFromJsonString(json);

		assertTrue(read instanceof ValidationDataEvent);
		assertEquals(UsageDataEventType.VALIDATION_SIGNATURE_PDF, read.getType());
		JsonNode written = new ObjectMapper().readTree(json);
		JsonNode rewritten = new ObjectMapper().readTree(read.toJsonString());
		for (String field : new String[] { "eventType", "eventDate", "checksumAlg", "checksumValue", "validationDate", "eventChildren" }) {
			assertEquals(written.get(field), rewritten.get(field), field);
		}
	}

	@Test
	void onlyValidationTypesAreAccepted() {
		ApiException e = assertThrows(ApiException.class, () -> new ValidationDataEvent(UsageDataEventType.SIGNATURE_CMS));
		assertEquals(ApiError.SUB_CLASS_EVENT_UNSUPPORTED_EVENT_TYPE, e.getError());
	}
}
