/*
 * JAXB maps a rectangle element's four children onto string fields, keeping the text found in the
 * XML. XMLTemplateFormField.getFormField later parses them as doubles. Since equals and hashCode
 * compare the texts, "10" and "10.0" make different rectangles even though they parse to the same
 * number.
 */
package com.zenritia.consigno.api.xml.templating;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The rectangle of a form field; each value is the text of a decimal number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rectangle", propOrder = { "x", "y", "width", "height" })
public class XMLTemplateRectangle {

	// Kept as a String, so a value that is not a number is caught only when getFormField parses
	// it.
	@XmlElement(name = "x", required = true)
	protected String x;
	@XmlElement(name = "y", required = true)
	protected String y;
	@XmlElement(name = "width", required = true)
	protected String width;
	@XmlElement(name = "height", required = true)
	protected String height;

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return "TemplateRectangle [x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each null field adds 0 to the hash, as equals treats two nulls as equal.
		result = prime * result + ((x == null) ? 0 : x.hashCode());
		result = prime * result + ((y == null) ? 0 : y.hashCode());
		result = prime * result + ((width == null) ? 0 : width.hashCode());
		result = prime * result + ((height == null) ? 0 : height.hashCode());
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
		XMLTemplateRectangle other = (XMLTemplateRectangle) obj;
		// Each coordinate has to match as text, and null matches only null.
		if (x == null ? other.x != null : !x.equals(other.x))
			return false;
		if (y == null ? other.y != null : !y.equals(other.y))
			return false;
		if (width == null ? other.width != null : !width.equals(other.width))
			return false;
		if (height == null ? other.height != null : !height.equals(other.height))
			return false;
		return true;
	}
}
