/*
 * Validation event handler that lets unmarshalling continue only for events that have no linked
 * exception.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;

class LenientEventHandler implements ValidationEventHandler {

	@Override
	public boolean handleEvent(ValidationEvent event) {
		return event.getLinkedException() == null;
	}

}
