package com.zenritia.certifio.manager.services;

import com.zenritia.certifio.manager.utils.WebRequestUtils;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.sdk.core.events.IEventBroker;
import com.zenritia.consigno.sdk.core.events.LegacyAPIEvent;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Manages the recording of usage data events.
 * 
 */
@Service
public class EventRecorder {

	private static final Logger logger = LoggerFactory.getLogger(EventRecorder.class);

	@Autowired
	private IEventBroker eventBroker;

	/**
	 * Builds a {@link UsageDataEvent} from an HTTP request.
	 * 
	 * @param anHttpRequest
	 * @param aEventType
	 * @return built {@link UsageDataEvent}
	 */
	public UsageDataEvent buildEvent(HttpServletRequest anHttpRequest, UsageDataEventType aEventType) {
		// Any failure yields null, which recordEvent accepts and ignores.
		try {
			String userAgent = anHttpRequest.getHeader("User-Agent");
			UsageDataEvent event = new UsageDataEvent(aEventType.toString());
			event.setUserAgentFamily(WebRequestUtils.getUserAgentFamily(userAgent));
			event.setUserAgentVersion(WebRequestUtils.getUserAgentVersion(userAgent));
			event.setOrigin(WebRequestUtils.getOrigin(anHttpRequest));

			return event;
		} catch (Exception e) {
			logger.error("An error occured while building event " + aEventType, e);
			return null;
		}
	}

	/**
	 * Records a {@link UsageDataEvent}. Calling this method from another class will cause the event to be recorded on a separate thread.
	 * 
	 * @param anEvent
	 */
	@Async
	public void recordEvent(UsageDataEvent anEvent) {
		// Null comes from a failed buildEvent and is dropped quietly.
		if (anEvent == null) {
			return;
		}
		// Errors are only logged, because the async caller never sees an exception.
		try {
			eventBroker.receive(new LegacyAPIEvent(anEvent));
		} catch (Exception e) {
			logger.error("An error occured while sending event " + anEvent, e);
		}
	}
}
