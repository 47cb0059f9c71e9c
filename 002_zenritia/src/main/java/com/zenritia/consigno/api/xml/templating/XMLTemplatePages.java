/*
 * Holds a template's page entries, marshalled as page elements, and offers lookup by page index
 * plus two index-keyed views built on demand. The views are new HashMaps, so their iteration order
 * does not follow the page list.
 */
package com.zenritia.consigno.api.xml.templating;

import com.zenritia.consigno.api.utils.PageOrientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pages", propOrder = { "templatePages" })
public class XMLTemplatePages {

	@XmlElement(name = "page", required = true)
	protected List<XMLTemplatePage> templatePages = new ArrayList<XMLTemplatePage>();

	// Recreates the list if it was set to null, then appends.
	public boolean addTemplatePage(XMLTemplatePage aTemplatePage) {
		if (this.templatePages == null) {
			this.templatePages = new ArrayList<XMLTemplatePage>();
		}
		return this.templatePages.add(aTemplatePage);
	}

	public List<XMLTemplatePage> getTemplatePages() {
		return templatePages;
	}

	public void setTemplatePages(List<XMLTemplatePage> templatePages) {
		this.templatePages = templatePages;
	}

	// Linear scan that returns the first page whose index equals the number, or null when none
	// matches.
	public XMLTemplatePage getTemplatePage(int aPageNumber) {
		for (XMLTemplatePage templatePage : templatePages) {
			if (templatePage.getIndex() == aPageNumber) {
				return templatePage;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "TemplatePages [templatePages=" + templatePages + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((templatePages == null) ? 0 : templatePages.hashCode());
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
		XMLTemplatePages other = (XMLTemplatePages) obj;
		if (templatePages == null) {
			if (other.templatePages != null)
				return false;
		}
		else if (!templatePages.equals(other.templatePages))
			return false;
		return true;
	}
	// When two pages share an index, the later one in the list wins. For example, page 1 with
	// format X followed by page 1 with format Y gives a single entry mapping 1 to Y.
	public Map<Integer, String> getPagesFormats() {
		Map<Integer, String> pagesFormats = new HashMap<Integer, String>();
		for (XMLTemplatePage xmlTemplatePage : templatePages) {
			pagesFormats.put(xmlTemplatePage.getIndex(), xmlTemplatePage.getFormat());
		}
		return pagesFormats;
	}
	// Built the same way as the formats map, so a page without an orientation yields an entry
	// whose value is null rather than no entry.
	public Map<Integer, PageOrientation> getPagesOrientations() {
		Map<Integer, PageOrientation> pagesOrientations = new HashMap<Integer, PageOrientation>();
		for (XMLTemplatePage xmlTemplatePage : templatePages) {
			pagesOrientations.put(xmlTemplatePage.getIndex(), xmlTemplatePage.getOrientation());
		}
		return pagesOrientations;
	}
}
