package com.zenritia.consigno.api.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenritia.consigno.api.pdf.PdfFormField;
import com.zenritia.consigno.api.utils.PageOrientation;
import com.zenritia.consigno.api.xml.templating.XMLTemplate;
import com.zenritia.consigno.api.xml.templating.XMLTemplateFormField;
import com.zenritia.consigno.api.xml.templating.XMLTemplateFormFields;
import com.zenritia.consigno.api.xml.templating.XMLTemplatePage;
import com.zenritia.consigno.api.xml.templating.XMLTemplatePages;
import com.zenritia.consigno.api.xml.templating.XMLTemplateRectangle;

import java.awt.geom.Rectangle2D;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A template written to its XML file and read back must equal the original, and its accessors must
 * give the parsed values.
 */
class XMLDigesterTest {

	@Test
	void templateSurvivesItsXmlFile() throws Exception {
		XMLTemplateRectangle rectangle = new XMLTemplateRectangle();
		// Coordinates are kept as text and read back as doubles, e.g. "700.5" becomes 700.5 in
		// getRectangle.
		rectangle.setX("72.0");
		rectangle.setY("700.5");
		rectangle.setWidth("200.0");
		rectangle.setHeight("50.0");
		XMLTemplateFormField field = new XMLTemplateFormField();
		field.setName("Signature1");
		field.setPage(2);
		field.setRotation(90);
		field.setRectangle(rectangle);
		XMLTemplateFormFields fields = new XMLTemplateFormFields();
		fields.addTemplateFormField(field);
		XMLTemplatePage page = new XMLTemplatePage();
		// The page map accessors are keyed by this index, which matches the field's page 2.
		page.setIndex(2);
		page.setFormat("A4");
		page.setOrientation(PageOrientation.LANDSCAPE);
		XMLTemplatePages pages = new XMLTemplatePages();
		pages.addTemplatePage(page);
		XMLTemplate template = new XMLTemplate();
		template.setTemplateFormfields(fields);
		template.setTemplatePages(pages);

		File file = XMLDigester.getXmlTemplateFile(template);
		XMLTemplate read = XMLDigester.getTemplate(file);

		assertEquals(template, read);
		PdfFormField formField = read.getFormFields().get(0);
		assertEquals("Signature1", formField.getName());
		assertEquals(2, formField.getPageNumber());
		assertEquals(new Rectangle2D.Double(72.0, 700.5, 200.0, 50.0), formField.getRectangle());
		assertEquals(PageOrientation.LANDSCAPE, read.getPagesOrientations().get(2));
		assertEquals("A4", read.getPagesFormats().get(2));
	}
}
