/*
 * Holds an ordered list of PdfFile objects, answers questions about their certification levels,
 * signatures and signature field names, and merges them into one temporary PDF. merge is the main
 * path. When any document is already signed, clashing field names are renamed with numeric
 * suffixes before copying. Otherwise a clash raises SIGNATURE_FIELD_NAME_IN_DUPLICATE, which lists
 * the names. The copy goes through PdfCopyFields, which receives each file's reader in list order.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.utils.IntuitiveStringComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfFilesCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PdfFilesCollection.class.getName());

	/**
	 * Backing list for every query and merge. It keeps insertion order, or PdfFile's natural order
	 * after sort, and nothing checks for duplicates.
	 */
	private final List<PdfFile> internalCollection = new ArrayList<PdfFile>();

	public PdfFilesCollection() {
		super();
	}

	/**
	 * Adds the given elements in the collection's iteration order; a null argument fails inside
	 * ArrayList.addAll.
	 */
	public PdfFilesCollection(Collection<PdfFile> aPdfFilesCollection) {
		addAll(aPdfFilesCollection);
	}

	public int size() {
		return internalCollection.size();
	}

	public boolean isEmpty() {
		return internalCollection.isEmpty();
	}

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public boolean add(PdfFile aPdfFile) {
		return internalCollection.add(aPdfFile);
	}

	/**
	 * If the PdfFile constructor throws IOException, the failure is logged as a warning and false
	 * is returned, so a bad file is skipped instead of aborting the caller.
	 */
	public boolean add(File aFile) {
		PdfFile pdfFile;
		try {
			pdfFile = new PdfFile(aFile);
			return add(pdfFile);
		} catch (IOException e) {
			LOGGER.warn("Unable to add file: " + aFile, e);
			return false;
		}
	}

	public boolean addAll(Collection<PdfFile> aPdfFilesCollection) {
		return internalCollection.addAll(aPdfFilesCollection);
	}

	/**
	 * Returns true even when some or all files failed to load and were only logged by add(File).
	 */
	public boolean addFiles(Collection<File> aFilesCollection) {
		for (File file : aFilesCollection) {
			add(file);
		}
		return true;
	}

	/**
	 * Linear search by File.equals that returns the first match, or null when no element wraps
	 * that file.
	 */
	public PdfFile getPdfFile(File aFile) {
		for (PdfFile pdfFile : internalCollection) {
			if (pdfFile.getFile().equals(aFile)) {
				return pdfFile;
			}
		}
		return null;
	}

	/**
	 * Read-only view backed by the internal list, so later additions or a sort show through it.
	 */
	public List<PdfFile> getUnmodifiableList() {
		return Collections.unmodifiableList(internalCollection);
	}

	/**
	 * This check and the three like it stop at the first matching document and return false for an
	 * empty collection.
	 */
	public boolean containsCertifiedDocuments() {
		for (PdfFile pdfFile : internalCollection) {
			if (pdfFile.getCertificationLevel() != PdfSignatureAppearance.NOT_CERTIFIED) {
				return true;
			}
		}
		return false;
	}

	public boolean containsNotCertifiedDocuments() {
		for (PdfFile pdfFile : internalCollection) {
			if (pdfFile.getCertificationLevel() == PdfSignatureAppearance.NOT_CERTIFIED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Either form-filling level matches, so a document certified for form filling and annotations
	 * counts too.
	 */
	public boolean containsCertifiedDocumentsWhichAllowFormFilling() {
		for (PdfFile pdfFile : internalCollection) {
			if (pdfFile.getCertificationLevel() == PdfSignatureAppearance.CERTIFIED_FORM_FILLING
					|| pdfFile.getCertificationLevel() == PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS) {
				return true;
			}
		}
		return false;
	}

	public boolean containsCertifiedDocumentsWithNoChangesAllowed() {
		for (PdfFile pdfFile : internalCollection) {
			if (pdfFile.getCertificationLevel() == PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Relies on PdfFile's natural ordering, and this order becomes the page order of the merged
	 * output.
	 */
	public void sort() {
		Collections.sort(internalCollection);
	}

	public List<String> getBlankSignatureFieldsNames() {
		return getBlankSignatureFieldsNames(internalCollection);
	}

	/**
	 * Pools the blank names of every document into a HashSet to drop repeats, then sorts them with
	 * IntuitiveStringComparator, so the result order is that comparator's and not document order.
	 */
	private List<String> getBlankSignatureFieldsNames(
			Collection<PdfFile> aPdfFilesCollection) {

		// Get all document blank signature fields names into a single Set
		// collection (no duplicate are possible in a Set)
		List<String> blankSignatureFieldsNames = new ArrayList<String>();
		Set<String> workingSet = new HashSet<String>();

		for (PdfFile pdfFile : aPdfFilesCollection) {
			workingSet.addAll(pdfFile.getBlankSignatureFieldsNames());
		}

		blankSignatureFieldsNames.addAll(workingSet);

		// Return the list using an intuitive sort
		Collections.sort(blankSignatureFieldsNames, new IntuitiveStringComparator());

		return blankSignatureFieldsNames;
	}

	public boolean containsSignedDocuments() {
		return containsSignedDocuments(internalCollection);
	}

	private boolean containsSignedDocuments(
			Collection<PdfFile> aPdfFilesCollection) {

		for (PdfFile pdfFile : aPdfFilesCollection) {
			if (pdfFile.isSigned()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsSignatureFieldsNamesInMultipleCopies() {
		return containsSignatureFieldsNamesInMultipleCopies(internalCollection);
	}

	/**
	 * Blank and signed names of all documents share one pool. A name repeated inside a single
	 * file, or blank in one file and signed in another, therefore counts as a copy. The scan
	 * returns at the first repeat, and List.contains makes it quadratic in the number of names.
	 */
	private boolean containsSignatureFieldsNamesInMultipleCopies(
			Collection<PdfFile> aPdfFilesCollection) {

		List<String> aggregatedSignatureFieldsNames = new ArrayList<String>();

		for (PdfFile pdfFile : aPdfFilesCollection) {
			List<String> blankSignatureFieldsNames = pdfFile
					.getBlankSignatureFieldsNames();
			for (String blankSignatureFieldsName : blankSignatureFieldsNames) {
				if (aggregatedSignatureFieldsNames
						.contains(blankSignatureFieldsName)) {
					return true;
				}
				aggregatedSignatureFieldsNames
						.add(blankSignatureFieldsName);
			}

			List<String> signedFieldsNames = pdfFile.getSignedFieldsNames();
			for (String signedFieldsName : signedFieldsNames) {
				if (aggregatedSignatureFieldsNames.contains(signedFieldsName)) {
					return true;
				}
				aggregatedSignatureFieldsNames.add(signedFieldsName);
			}
		}

		return false;
	}

	/**
	 * Same scan as containsSignatureFieldsNamesInMultipleCopies, but it runs to the end and
	 * collects each repeated name once. Example: names [S1, S2] in one file and [S1] in another
	 * give {S1}; a name seen three times still appears once.
	 */
	private Set<String> getSignatureFieldsNamesInDuplicate(
			Collection<PdfFile> aPdfFilesCollection) {

		Set<String> duplicates = new HashSet<String>();

		List<String> aggregatedSignatureFieldsNames = new ArrayList<String>();

		for (PdfFile pdfFile : aPdfFilesCollection) {
			List<String> blankSignatureFieldsNames = pdfFile
					.getBlankSignatureFieldsNames();
			for (String blankSignatureFieldsName : blankSignatureFieldsNames) {
				if (aggregatedSignatureFieldsNames
						.contains(blankSignatureFieldsName)) {
					duplicates.add(blankSignatureFieldsName);
				}
				aggregatedSignatureFieldsNames
						.add(blankSignatureFieldsName);
			}

			List<String> signedFieldsNames = pdfFile.getSignedFieldsNames();
			for (String signedFieldsName : signedFieldsNames) {
				if (aggregatedSignatureFieldsNames
						.contains(signedFieldsName)) {
					duplicates.add(signedFieldsName);
				}
				aggregatedSignatureFieldsNames.add(signedFieldsName);
			}
		}

		return duplicates;
	}

	public File merge() throws ApiException {
		return merge(internalCollection);
	}

	private File merge(Collection<PdfFile> aPdfFilesCollection)
			throws ApiException {
		// With any signed file the clash check below is skipped and names are renamed instead, so
		// SIGNATURE_FIELD_NAME_IN_DUPLICATE only arises for collections with no signed document.
		// Failures in either merge path are wrapped as MERGE_ERROR.
		if (containsSignedDocuments(aPdfFilesCollection)) {
			try {
				return consolidateNamesThenMerge(aPdfFilesCollection);
			} catch (Exception e) {
				throw new ApiException(ApiError.MERGE_ERROR, e);
			}
		}

		if (containsSignatureFieldsNamesInMultipleCopies(aPdfFilesCollection)) {
			Set<String> duplicates = getSignatureFieldsNamesInDuplicate(aPdfFilesCollection);
			// Joins the clashing names with commas for the error message; HashSet iteration leaves
			// their order unspecified.
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iterator = duplicates.iterator(); iterator
					.hasNext();) {
				String duplicate = iterator.next();
				sb.append(duplicate);
				if (iterator.hasNext()) {
					sb.append(", ");
				}
			}
			throw new ApiException(
					ApiError.SIGNATURE_FIELD_NAME_IN_DUPLICATE, sb.toString());
		}

		try {
			return mergeConsolidatedFieldNames(aPdfFilesCollection);
		} catch (Exception e) {
			throw new ApiException(ApiError.MERGE_ERROR, e);
		}
	}

	/**
	 * Writes all documents, in iteration order, into one temp file that is registered for deletion
	 * when the JVM exits, so callers must use or copy it before then. Named destinations are
	 * consolidated on each file before its reader is added, and closing PdfCopyFields finishes the
	 * output.
	 */
	private File mergeConsolidatedFieldNames(Collection<PdfFile> aPdfFilesCollection)
			throws Exception {

		File tempFile = File.createTempFile("PdfFilesCollection_", ".pdf");
		tempFile.deleteOnExit();
		
		PdfCopyFields copyFields = new com.lowagie.text.pdf.PdfCopyFields(
				new FileOutputStream(tempFile));
		for (PdfFile pdfFile : aPdfFilesCollection) {
			pdfFile.consolidateNamedDestinations();
			copyFields.addDocument(pdfFile.getPdfReader());
		}
		copyFields.close();

		return tempFile;
	}
	
	/**
	 * Public entry that bypasses merge's unsigned-duplicate rejection and its ApiException
	 * wrapping, so any failure propagates unchanged.
	 */
	public File consolidateNamesThenMerge() throws Exception {
		return consolidateNamesThenMerge(internalCollection);
	}
	
	private File consolidateNamesThenMerge(Collection<PdfFile> aPdfFilesCollection) throws Exception {
		// Readers are only renamed when a clash exists; collections without repeats go straight to
		// the copy.
		if (containsSignatureFieldsNamesInMultipleCopies(aPdfFilesCollection)) {
			consolidateSignatureFieldsNames(aPdfFilesCollection);
		}
		
		return mergeConsolidatedFieldNames(aPdfFilesCollection);
	}

	/**
	 * Renames every occurrence of a clashing name in every document, the first one included, and
	 * records each new name so later renames avoid it. Example: two files that each have Sig give
	 * duplicates {Sig}. The first becomes Sig_1; Sig_1 is then taken, so the second becomes Sig_2.
	 */
	private void consolidateSignatureFieldsNames(Collection<PdfFile> aPdfFilesCollection) {
		
		Set<String> signatureFieldsNamesInDuplicate = getSignatureFieldsNamesInDuplicate(aPdfFilesCollection);
		
		for (PdfFile pdfFile : aPdfFilesCollection) {
			List<String> blankSignatureFieldsNames = pdfFile
					.getBlankSignatureFieldsNames();
			for (String blankSignatureFieldsName : blankSignatureFieldsNames) {
				if (signatureFieldsNamesInDuplicate
						.contains(blankSignatureFieldsName)) {
					String newName = renameFieldName(pdfFile,
							blankSignatureFieldsName,
							signatureFieldsNamesInDuplicate, 1);
					signatureFieldsNamesInDuplicate.add(newName);
				}
			}

			List<String> signedFieldsNames = pdfFile.getSignedFieldsNames();
			for (String signedFieldsName : signedFieldsNames) {
				if (signatureFieldsNamesInDuplicate.contains(signedFieldsName)) {
					String newName = renameFieldName(pdfFile,
							signedFieldsName,
							signatureFieldsNamesInDuplicate, 1);
					signatureFieldsNamesInDuplicate.add(newName);
				}
			}
		}
	}

	/**
	 * Suffixes always attach to the original name, so a clash on Sig_1 leads to Sig_2 and not
	 * Sig_1_1. The set is only read here, and the caller records the chosen name. Returns null
	 * when AcroFields.renameField reports failure.
	 */
	private String renameFieldName(PdfFile aPdfFile,
			String anExistingFieldName, Set<String> aFieldNamesCollection,
			int aSuffix) {

		String newName = anExistingFieldName + "_" + aSuffix;

		if (aFieldNamesCollection.contains(newName)) {
			aSuffix++;
			return renameFieldName(aPdfFile, anExistingFieldName,
					aFieldNamesCollection, aSuffix);
		}

		boolean result = aPdfFile.getPdfReader().getAcroFields()
				.renameField(anExistingFieldName, newName);

		if (result == false) {
			return null;
		}

		return newName;
	}

	/**
	 * Closes each PdfFile but does not remove any of them from the list.
	 */
	public void closeAll() {
		for (PdfFile pdfFile : internalCollection) {
			pdfFile.close();
		}
	}
}
