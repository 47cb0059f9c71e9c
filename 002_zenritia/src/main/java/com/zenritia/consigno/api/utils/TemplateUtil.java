/*
 * Turns a template XML source, either a file or a stream, into a Template. XMLDigester unmarshals
 * the source into an XMLTemplate, and the private overload then takes its form fields, page
 * formats and page orientations and builds the Template from them. The argument checks run before
 * the try block, so bad arguments surface as IllegalArgumentException. Any parse or validation
 * failure is logged and rethrown as a plain Exception with a fixed message.
 */
package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.pdf.PdfFormField;
import com.zenritia.consigno.api.templating.Template;
import com.zenritia.consigno.api.xml.XMLDigester;
import com.zenritia.consigno.api.xml.templating.XMLTemplate;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtil {
	private static Logger logger = LoggerFactory.getLogger(TemplateUtil.class.getName());

	public static Template getTemplate(File aFile) throws Exception {

		if (aFile == null || !aFile.exists()) {
			throw new IllegalArgumentException();
		}

		try {
			final XMLTemplate xmlTemplate = XMLDigester.getTemplate(aFile);
			final Template template = getTemplate(xmlTemplate);
			return template;
		} catch (Exception e) {
			// The new exception carries no cause, so this log entry is the only record of the
			// original error.
			logger.error("An error occured during template unmarshalling.", e);
			throw new Exception("File corrupt or unreadable.");
		}
	}

	public static Template getTemplate(InputStream anInputStream) throws Exception {

		if (anInputStream == null) {
			throw new IllegalArgumentException();
		}

		try {
			final XMLTemplate xmlTemplate = XMLDigester.getTemplate(anInputStream);
			final Template template = getTemplate(xmlTemplate);
			return template;
		} catch (Exception e) {
			logger.error("An error occured during template unmarshalling.", e);
			throw new Exception("File corrupt or unreadable.");
		}
	}
	
	private static Template getTemplate(XMLTemplate aXMLTemplate) throws Exception {
		List<PdfFormField> formFields = aXMLTemplate.getFormFields();
		Map<Integer, String> pagesFormats = aXMLTemplate.getPagesFormats();
		Map<Integer, PageOrientation> pagesOrientations = aXMLTemplate.getPagesOrientations();

		// The template is rejected only when all three collections are null or empty; a template
		// with no form fields but one page format still passes.
		if ((formFields == null || formFields.size() <1) && (pagesFormats == null || pagesFormats.size() <1) && (pagesOrientations == null || pagesOrientations.size() <1)) {
			throw new Exception("Template format invalid");
		}
		
		Template template = new Template(formFields, pagesFormats, pagesOrientations);
		return template;

	}
}
