/*
 * Holds a template's form field entries, each marshalled as a signature element, and converts them
 * to PdfFormField objects in list order.
 */
package com.zenritia.consigno.api.xml.templating;

import com.zenritia.consigno.api.pdf.PdfFormField;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "templateFormFields", propOrder = { "templateFormFields" })
public class XMLTemplateFormFields {
	
	// Starts as an empty list so that addTemplateFormField and getFormFields work on a fresh
	// instance.
	@XmlElement(name = "signature", required = true)
	protected List<XMLTemplateFormField> templateFormFields = new ArrayList<XMLTemplateFormField>();

	// Recreates the list if a setter left it null, then appends. Returns the list's add result,
	// which for an ArrayList is true.
	public boolean addTemplateFormField(XMLTemplateFormField aTemplateFormField) {
		if (this.templateFormFields == null) {
			this.templateFormFields = new ArrayList<XMLTemplateFormField>();
		}
		return this.templateFormFields.add(aTemplateFormField);
	}

	public List<XMLTemplateFormField> getTemplateFormFields() {
		return templateFormFields;
	}

	public void setTemplateFormFields(List<XMLTemplateFormField> templateFormFields) {
		this.templateFormFields = templateFormFields;
	}

	@Override
	public String toString() {
		return "TemplateFormFields [templateFormFields=" + templateFormFields + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((templateFormFields == null) ? 0 : templateFormFields.hashCode());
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
		XMLTemplateFormFields other = (XMLTemplateFormFields) obj;
		// Equality depends on list order, so the same fields in a different order compare unequal.
		if (templateFormFields == null) {
			if (other.templateFormFields != null)
				return false;
		}
		else if (!templateFormFields.equals(other.templateFormFields))
			return false;
		return true;
	}
	// Builds a new list on each call with one converted field per entry, keeping both order and
	// duplicates.
	public List<PdfFormField> getFormFields() {
		List<PdfFormField> formFields = new ArrayList<PdfFormField>();
		for (XMLTemplateFormField xmlFormField : this.templateFormFields) {
			PdfFormField formField = xmlFormField.getFormField();
			formFields.add(formField);
		}
		return formFields;
	}
}
