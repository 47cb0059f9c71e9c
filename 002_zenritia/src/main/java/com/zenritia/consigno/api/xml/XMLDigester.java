/*
 * Converts between Template objects and their XML form with JAXB. Writing maps a Template into the
 * XMLTemplate tree, stamps it with the API version and marshals it to a temporary file. Reading
 * unmarshals a file or stream through a StAX reader with DTD support and external entities
 * switched off. When the root element lacks the namespace the JAXB classes are bound to, the
 * readers rewrite the plain root tag to carry it before parsing.
 */
package com.zenritia.consigno.api.xml;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.pdf.PdfFormField;
import com.zenritia.consigno.api.templating.Template;
import com.zenritia.consigno.api.utils.PageOrientation;
import com.zenritia.consigno.api.xml.templating.XMLTemplate;
import com.zenritia.consigno.api.xml.templating.XMLTemplateFormField;
import com.zenritia.consigno.api.xml.templating.XMLTemplateFormFields;
import com.zenritia.consigno.api.xml.templating.XMLTemplatePage;
import com.zenritia.consigno.api.xml.templating.XMLTemplatePages;
import com.zenritia.consigno.api.xml.templating.XMLTemplateRectangle;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class XMLDigester {

	public static File getXmlTemplateFile(Template aTemplate) throws JAXBException, IOException {
		final XMLTemplate xmlTemplate = getXmlTemplateObject(aTemplate);
		return getXmlTemplateFile(xmlTemplate);
	}
	public static File getXmlTemplateFile(XMLTemplate aTemplate) throws JAXBException, IOException {

		// Each call creates a new file whose name starts with this class's simple name and ends in
		// .xml; the file is scheduled for deletion when the JVM exits.
		final File file = File.createTempFile(XMLDigester.class.getSimpleName(), ".xml");
		file.deleteOnExit();

		final JAXBContext jaxbContext = JAXBContext.newInstance(XMLTemplate.class);
		final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(aTemplate, file);
		return file;
	}

	/**
	 * Creates the object representation of an XML template.
	 * @param aTemplate
	 * @return
	 * 		The object representation of an XML template.
	 */
	private static XMLTemplate getXmlTemplateObject(Template aTemplate) {
		final XMLTemplate template = new XMLTemplate();
		final XMLTemplateFormFields fields = new XMLTemplateFormFields();
		for (PdfFormField formField : aTemplate.getFormFields()) {
			XMLTemplateRectangle r = new XMLTemplateRectangle();
			Rectangle2D rectangle = formField.getRectangle();
			// Coordinates are stored as strings of the double values, so a width of 100 is written
			// as 100.0.
			r.setX(String.valueOf(rectangle.getX()));
			r.setY(String.valueOf(rectangle.getY()));
			r.setWidth(String.valueOf(rectangle.getWidth()));
			r.setHeight(String.valueOf(rectangle.getHeight()));
			XMLTemplateFormField field = new XMLTemplateFormField();
			field.setName(formField.getName());
			field.setPage(formField.getPageNumber());
			field.setRotation(formField.getRotation());
			field.setRectangle(r);
			fields.addTemplateFormField(field);
		}
		template.setTemplateFormfields(fields);

		XMLTemplatePages templatePages = new XMLTemplatePages();
		final Map<Integer, PageOrientation> pagesOrientations = aTemplate.getPagesOrientations();
		// The formats map drives page creation. Each page's orientation is looked up by the same
		// index and is null when that index has no orientation. An index that appears only in the
		// orientations map produces no page.
		for (Map.Entry<Integer, String> pageFormat : aTemplate.getPagesFormats().entrySet()) {
			XMLTemplatePage page = new XMLTemplatePage();
			page.setIndex(pageFormat.getKey());
			page.setFormat(pageFormat.getValue());
			page.setOrientation(pagesOrientations.get(pageFormat.getKey()));
			templatePages.addTemplatePage(page);
		}
		template.setTemplatePages(templatePages);

		template.setConsignoVersion(ApiInitializer.INSTANCE.getVersion());
		return template;
	}

	/**
	 * Creates an XML input factory that refuses DTDs and external entities.
	 */
	private static XMLInputFactory createSafeInputFactory() {
		final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		// With both properties off, the reader does not process DTDs or resolve external entities.
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return xmlInputFactory;
	}
	
	public static XMLTemplate getTemplate(File anXmlTemplateFile) throws Exception {
		final JAXBContext jaxbContext = JAXBContext.newInstance(XMLTemplate.class);
		final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

		// The first attempt parses the file as is; try-with-resources closes the stream before the
		// catch block runs.
		try (InputStream fileInputStream = new FileInputStream(anXmlTemplateFile)) {
			final XMLTemplate template = (XMLTemplate) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(fileInputStream));
			return template;
		}catch (Exception e) {
			//Try it if not proper namespace
			String templateContent = FileUtils.readFileToString(anXmlTemplateFile, "UTF-8");
			// This is the fallback for files whose root has no namespace. Only the exact text
			// <template> is replaced, so a root with attributes or extra whitespace is left
			// unchanged. Any failure of this second parse propagates to the caller.
			final String revisedTemplateContent = templateContent.replace("<template>", "<template xmlns=\"www.vendor.example/consigno-api\">");
			final StringReader reader = new StringReader(revisedTemplateContent);
			final XMLTemplate template = (XMLTemplate) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(reader));
			return template;
		}
	}
	
	public static XMLTemplate getTemplate(InputStream anInputStream) throws Exception {
		final JAXBContext jaxbContext = JAXBContext.newInstance(XMLTemplate.class);
		final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

		// Unlike the file variant, the stream is always read whole as UTF-8 and rewritten before a
		// single parse. A root that already declares the namespace does not contain the plain tag,
		// so it passes unchanged. The stream is read to its end but is not closed here.
		String templateContent = IOUtils.toString(anInputStream, "UTF-8");
		final String revisedTemplateContent = templateContent.replace("<template>", "<template xmlns=\"www.vendor.example/consigno-api\">");
		final StringReader stringReader = new StringReader(revisedTemplateContent);
		final XMLTemplate template = (XMLTemplate) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(stringReader));
		return template;
	}
}
