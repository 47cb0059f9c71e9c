/*
 * JAXB maps a template's page element onto these fields, in the order index, format, orientation.
 * The class only holds them. equals and hashCode compare all three, so pages can be matched by
 * value.
 */
package com.zenritia.consigno.api.xml.templating;

import com.zenritia.consigno.api.utils.PageOrientation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The format and orientation of one page, by page index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "page", propOrder = { "index", "format", "orientation" })
public class XMLTemplatePage {

	// An element without index unmarshals as 0, since an int has no null.
	@XmlElement(name = "index", required = true)
	protected int index;
	// Free text; nothing here checks it against a list of sizes.
	@XmlElement(name = "format")
	protected String format;
	@XmlElement(name = "orientation")
	protected PageOrientation orientation;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public void setOrientation(PageOrientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return "TemplatePage [index=" + index + ", format=" + format + ", orientation=" + orientation + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		// A missing format or orientation adds 0, in line with equals treating two nulls as equal.
		result = prime * result + ((orientation == null) ? 0 : orientation.hashCode());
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
		XMLTemplatePage other = (XMLTemplatePage) obj;
		if (index != other.index)
			return false;
		if (format == null) {
			if (other.format != null)
				return false;
		}
		else if (!format.equals(other.format))
			return false;
		// Compared with !=, by identity rather than by equals.
		if (orientation != other.orientation)
			return false;
		return true;
	}
}
