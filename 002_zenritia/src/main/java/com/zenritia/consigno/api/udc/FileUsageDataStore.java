package com.zenritia.consigno.api.udc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.utils.ApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an {@link com.zenritia.consigno.api.udc.IUsageDataStore}
 * using a file store to write and read UDC data.
 */
public class FileUsageDataStore implements IUsageDataStore
{
	private static ObjectMapper objectMapper = new ObjectMapper();
	private static final Logger LOGGER = LoggerFactory.getLogger(FileUsageDataStore.class.getName());
	/**
	 * Events are appended to a single file named ".0" under the "stats" folder of the application
	 * store.
	 */
	private static final String STORE_LOCATION = ApiUtils.getApplicationStore() + File.separator + "stats" +
			File.separator + ".0";

	Lock mutex = new ReentrantLock();

    /**
     * Write the specified collection of events to the file store.
     * @param anEvents a list of {@code UsageDataEvents}, never {@code null} nor empty.
     */
	@Override
    public void write(List<UsageDataEvent> anEvents) throws ApiException {

		final StringBuilder buffer = new StringBuilder();

		for (final UsageDataEvent event : anEvents)
		{
			// Every event starts with a comma, so the file grows like ",{a},{b}". read removes the
			// first comma and wraps the rest as a JSON array.
			buffer.append("," + event.toJsonString());
		}

		try {
			// The true argument appends to the file. Write errors are only logged and never reach
			// the caller.
			FileUtils.write(new File(STORE_LOCATION), buffer, true);
		} catch (IOException e) {
			LOGGER.error("An error occured while writing event json", e);
		}

    }

    /**
     * Read events in the file store.
     * @return all {@code UsageDataEvent}s in the file store, never {@code null} but can be empty.
	 * @throws IOException if the file store cannot be read
	 * @throws ApiException if the file store content is not valid JSON
     */
	@Override
    public List<UsageDataEvent> read() throws IOException, ApiException
	{
		final File fileStore = new File(STORE_LOCATION);

		if (!fileStore.exists()) {
			// A missing file is created empty, and no events are returned.
			this.flush();
			return Collections.emptyList();
		}

        String jsonEvents = FileUtils.readFileToString(fileStore);

		// Remove left comma
		if (jsonEvents.startsWith(",")) {
			// ",{a},{b}" turns into "{a},{b}", and then into "[{a},{b}]" below. An empty file
			// turns into "[]".
			jsonEvents = jsonEvents.substring(1);
		}

		// Insert missing brackets
		jsonEvents = "[" + jsonEvents + "]";

        // Parse file content in json
		JsonNode jsonEventsObject;
        try {
            jsonEventsObject = objectMapper.readTree(jsonEvents);
        } catch (Exception e)
		{
			// One broken record makes the whole file unreadable until it is flushed.
			throw new ApiException(ApiError.EVENT_JSON_WRONG_FORMAT, e);
        }

        // Create events using the factory
        List<UsageDataEvent> events = new ArrayList<>();

		for (JsonNode event : jsonEventsObject)
		{
			events.add(UsageDataEventFactory.createFromJsonObj(event));
		}

		return events;
    }

    /**
     * Empty the content of the file store.
     */
	@Override
    public void flush() {
		try {
      		// Overwrites the file with an empty string rather than deleting it.
      		FileUtils.write(new File(STORE_LOCATION), "", false);
		} catch (IOException e) {
			LOGGER.error("An error occured while flushing", e);
		}
    }
}
