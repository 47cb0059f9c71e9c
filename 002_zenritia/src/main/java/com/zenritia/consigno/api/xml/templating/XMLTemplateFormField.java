/*
 * JAXB binds a template's signature element to this class through its fields, in the order name,
 * page, rotation, rectangle. getFormField turns it into the PdfFormField used on the PDF side,
 * parsing the rectangle's four texts as doubles. equals and hashCode compare the same four values,
 * the rectangle by its own equals, so two elements read from the same XML text compare equal.
 */
package com.zenritia.consigno.api.xml.templating;

import com.zenritia.consigno.api.pdf.PdfFormField;

import java.awt.geom.Rectangle2D;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One signature form field of a template: its name, page, rotation and rectangle.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signature", propOrder = { "name", "page", "rotation", "rectangle" })
public class XMLTemplateFormField {

	@XmlElement(name = "name", required = true)
	protected String name;
	// An element left out unmarshals as 0, since an int has no null.
	@XmlElement(name = "page", required = true)
	protected int page;
	// Optional: a missing rotation reads as 0.
	@XmlElement(name = "rotation")
	protected int rotation;
	@XmlElement(name = "rectangle", required = true)
	protected XMLTemplateRectangle rectangle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public XMLTemplateRectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(XMLTemplateRectangle rectangle) {
		this.rectangle = rectangle;
	}

	/**
	 * The form field this element describes. Throws NumberFormatException when a value of the
	 * rectangle is not a number, and NullPointerException when the rectangle is missing.
	 */
	public PdfFormField getFormField() {
		PdfFormField formField = new PdfFormField();
		formField.setName(name);
		formField.setPageNumber(page);
		formField.setRotation(rotation);
		// Arguments follow the XML order x, y, width, height: x "36", y "72", width "200", height
		// "50" give a 200 by 50 rectangle at (36, 72).
		formField.setRectangle(new Rectangle2D.Double(Double.parseDouble(rectangle.getX()), Double.parseDouble(rectangle.getY()),
				Double.parseDouble(rectangle.getWidth()), Double.parseDouble(rectangle.getHeight())));
		return formField;
	}

	@Override
	public String toString() {
		return "TemplateFormField [name=" + name + ", page=" + page + ", rotation=" + rotation + ", rectangle=" + rectangle + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so the hash agrees with equals, which treats two nulls as equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + page;
		result = prime * result + rotation;
		result = prime * result + ((rectangle == null) ? 0 : rectangle.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XMLTemplateFormField other = (XMLTemplateFormField) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (page != other.page || rotation != other.rotation)
			return false;
		if (rectangle == null) {
			if (other.rectangle != null)
				return false;
		}
		else if (!rectangle.equals(other.rectangle))
			return false;
		return true;
	}
}
