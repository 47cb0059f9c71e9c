/*
 * Declares what the API can read from and do to one PDF: its certification level and signature
 * field names, adding signature fields, signing, stamping, applying a template and validating
 * signatures. Every modifying method takes a File aDocument besides its parameters and may throw
 * any Exception.
 */
package com.zenritia.consigno.api.pdf;

import com.zenritia.consigno.api.signature.SignatureData;
import com.zenritia.consigno.api.signature.StampingParameters;
import com.zenritia.consigno.api.templating.Template;

import java.io.File;
import java.util.List;

public interface IPdfFile {
	File getFile();
	
	int getCertificationLevel();
	boolean allowChanges();
	
	List<String> getBlankSignatureFieldsNames();
	List<String> getSignedFieldsNames();
	boolean isSigned();
	
	PdfFormField addSignatureField(File aDocument, final PdfFormField aField) throws Exception;
	List<PdfFormField> addSignatureField(File aDocument, final PdfFormField aField, final String aFilter) throws Exception;
	List<PdfFormField> addSignatureFields(File aDocument, final List<PdfFormField> aFields) throws Exception;
	List<PdfFormField> addSignatureFields(File aDocument, final List<PdfFormField> aFields, final String aFilter) throws Exception;
	
	void sign(File aDocument, final SignatureData aSignatureData) throws Exception;
	
	void stamp(File aDocument, final StampingParameters parameters) throws Exception;
	
	List<PdfFormField> applyTemplate(File aDocument, final Template aTemplate, final String aFilter) throws Exception;
	/**
	 * Takes no File, unlike applyTemplate, and returns nothing, so its only outcome is returning
	 * normally or throwing.
	 */
	void validTemplateCompatibility(final Template aTemplate, final String aFilter) throws Exception;
	
	PdfSignatureResult validSignature() throws Exception;
}
