/*
 * JAXB model of a template's root element: an optional version string, a required formfields
 * element and a pages element, written in that order. Besides the bean accessors used by the
 * marshaller and XMLDigester, it exposes its content in API form by delegating to the nested form
 * field and page holders, which build fresh lists and maps on each call. equals and hashCode
 * compare all three fields.
 */
package com.zenritia.consigno.api.xml.templating;

import com.zenritia.consigno.api.pdf.PdfFormField;
import com.zenritia.consigno.api.utils.PageOrientation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the protected fields directly, so the getters and
 * setters below take no part in unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "template", propOrder = { "consignoVersion", "templateFormfields", "templatePages" })
@XmlRootElement(name = "template")
public class XMLTemplate {

	// Written first. XMLDigester sets it from the running API's version; it stays null on
	// unmarshalled files that lack the element.
	@XmlElement(name = "consigno_version")
	protected String consignoVersion;

	@XmlElement(name = "formfields", required = true)
	protected XMLTemplateFormFields templateFormfields;
	@XmlElement(name = "pages")
	protected XMLTemplatePages templatePages;

	// Returns a new empty list when no formfields element was present, so callers can iterate
	// without a null check. Otherwise it returns the holder's own list, not a copy.
	public List<XMLTemplateFormField> getTemplateFormfieldsList() {
		if (templateFormfields != null) {
			return templateFormfields.getTemplateFormFields();
		}
		else {
			return new ArrayList<XMLTemplateFormField>();
		}
	}
	/**
	 * Gets the value of the templateFormfields property.
	 * 
	 * @return
	 *         possible object is {@link XMLTemplateFormFields }
	 * 
	 */
	public XMLTemplateFormFields getTemplateFormfields() {
		return templateFormfields;
	}

	/**
	 * Sets the value of the templateFormfields property.
	 * 
	 * @param templateFormfields
	 *            allowed object is {@link XMLTemplateFormFields }
	 * 
	 */
	public void setTemplateFormfields(XMLTemplateFormFields templateFormfields) {
		this.templateFormfields = templateFormfields;
	}

	/**
	 * Gets the value of the templatePages property.
	 * 
	 * @return
	 *         possible object is {@link XMLTemplatePages }
	 * 
	 */
	public XMLTemplatePages getTemplatePages() {
		return templatePages;
	}

	/**
	 * Sets the value of the templatePages property.
	 * 
	 * @param templatePages
	 *            allowed object is {@link XMLTemplatePages }
	 * 
	 */
	public void setTemplatePages(XMLTemplatePages templatePages) {
		this.templatePages = templatePages;
	}

	public String getConsignoVersion() {
		return consignoVersion;
	}
	public void setConsignoVersion(String consignoVersion) {
		this.consignoVersion = consignoVersion;
	}

	@Override
	public String toString() {
		return "Template [templateFormfields=" + templateFormfields + ", templatePages=" + templatePages + ", consignoVersion=" + consignoVersion + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard combination with a multiplier of 31; a null field contributes 0.
		result = prime * result + ((templateFormfields == null) ? 0 : templateFormfields.hashCode());
		result = prime * result + ((templatePages == null) ? 0 : templatePages.hashCode());
		result = prime * result + ((consignoVersion == null) ? 0 : consignoVersion.hashCode());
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
		XMLTemplate other = (XMLTemplate) obj;
		if (templateFormfields == null) {
			if (other.templateFormfields != null)
				return false;
		}
		else if (!templateFormfields.equals(other.templateFormfields))
			return false;
		if (templatePages == null) {
			if (other.templatePages != null)
				return false;
		}
		else if (!templatePages.equals(other.templatePages))
			return false;
		if (consignoVersion == null) {
			if (other.consignoVersion != null)
				return false;
		}
		else if (!consignoVersion.equals(other.consignoVersion))
			return false;
		return true;
	}
	// Each call converts the stored fields into new PdfFormField objects through the holder.
	public List<PdfFormField> getFormFields() {
		List<PdfFormField> formFields = this.templateFormfields.getFormFields();
		return formFields;
	}
	// Keyed by page index; XMLTemplatePages decides how duplicate indexes resolve.
	public Map<Integer, String> getPagesFormats() {
		Map<Integer, String> pagesFormats = this.templatePages.getPagesFormats();
		return pagesFormats;
	}
	public Map<Integer, PageOrientation> getPagesOrientations() {
		Map<Integer, PageOrientation> pagesOrientations = this.templatePages.getPagesOrientations();
		return pagesOrientations;
	}
}
