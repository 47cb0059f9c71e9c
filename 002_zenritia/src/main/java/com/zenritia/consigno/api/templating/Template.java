package com.zenritia.consigno.api.templating;

import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfFormField;
import com.zenritia.consigno.api.utils.InputOutputFile;
import com.zenritia.consigno.api.utils.PageOrientation;
import com.zenritia.consigno.api.utils.ProcessItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Templates can be used to select fields (zones) on particular pages of documents.
 */
public class Template
{
	/**
	 * The caller's list is kept as given, not copied, so changes made to it later are seen by this
	 * template.
	 */
	private final List<PdfFormField> formFields;
	private final Map<Integer, String> pagesFormats;
	private final Map<Integer, PageOrientation> pagesOrientations;
	
	private File file;
	
	/**
	 * 
	 * @param aFormFieldsList a not null, non empty list of PdfFormField
	 * @param aPagesFormatsMap
	 * @param aPageOrientation
	 */
	public Template(
			List<PdfFormField> aFormFieldsList
		,	Map<Integer, String> aPagesFormatsMap, 
			Map<Integer, PageOrientation> aPageOrientation)
	{
		// A null or empty field list is rejected here, so the later validity check can never fail
		// for a template built through this constructor.
		if (aFormFieldsList == null || aFormFieldsList.isEmpty()) {
			throw new IllegalArgumentException();
		}
		this.formFields = aFormFieldsList;
		this.pagesFormats = aPagesFormatsMap;
		this.pagesOrientations = aPageOrientation;
		// The check needs all three of fields, formats and orientations to be empty. Since the
		// fields are non-empty at this point, it cannot throw.
		if (this.isInvalid()) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * True only when fields, formats and orientations are all null or empty. One non-empty
	 * collection makes the template valid.
	 */
	private boolean isInvalid() {
		return (formFields == null || formFields.isEmpty())
			&& (pagesFormats == null || pagesFormats.isEmpty())
			&& (pagesOrientations == null || pagesOrientations.isEmpty());
	}
	
	/**
	 * Nothing in this class ever assigns the file, so this returns null unless a subclass or
	 * reflection sets it.
	 */
	public File getFile()
	{
		return file;
	}
	
	public List<PdfFormField> getFormFields()
	{
		return formFields;
	}
	
	public Map<Integer, String> getPagesFormats()
	{
		return pagesFormats;
	}
	
	public Map<Integer, PageOrientation> getPagesOrientations()
	{
		return pagesOrientations;
	}
	
	/**
	 * Applies the template on several documents, on all pages.
	 * 
	 * @param anInputOutputFilesList a list of pairs of files containing input
	 *            files on which the template must be applied.
	 * @return a list of results.
	 */
	public List<ProcessItem> apply(List<InputOutputFile> anInputOutputFilesList)
	{
		return this.apply(anInputOutputFilesList, null);
	}
	
	/**
	 * Applies the template on several documents, as illustrated in the example below.
	 * <pre>
	 * {@code 
		List<InputOutputFile> inputOutputFiles = new ArrayList<InputOutputFile>();
		inputOutputFiles.add(new InputOutputFile(new File(inputFilename1), new File(outputFilename1)));
		inputOutputFiles.add(new InputOutputFile(new File(inputFilename2), new File(outputFilename2)));
		
		template.apply(inputOutputFiles, "3-5");
	 * } 
	 * </pre>
	 * 
	 * @param anInputOutputFilesList A list of InputOutputFile. The template is
	 *            applied to each input file and the result is produced in the
	 *            output file. A failure on one file is recorded in its result and
	 *            does not stop the processing of the others.
	 * @param aPagesSelection a string containing the coded pages numbers (if null, empty or blank - all pages are selected).
	 * @return a list of results.
	 */
	public List<ProcessItem> apply(List<InputOutputFile> anInputOutputFilesList, String aPagesSelection)
	{
		final List<ProcessItem> processResults = new ArrayList<>();
		
		// A null list throws NullPointerException. An empty list returns an empty result list.
		for (final InputOutputFile inputOutputFile : anInputOutputFilesList) {
			ProcessItem processResult = new ProcessItem(inputOutputFile);
			// The catch records each file's failure in its own result, so one bad file does not
			// stop the rest. Results keep the order of the input list.
			try {
				this.apply(inputOutputFile, aPagesSelection);
			} catch (Exception e) {
				processResult.setException(e);
			}
			processResults.add(processResult);
		}	
		
		return processResults;
	}
	
	/**
	 * Applies the template on a document, as illustrated in the example below. The template must be compatible, otherwise an exception will be thrown.
	 * <pre>
	 * {@code 
		InputOutputFile ioFile = new InputOutputFile(new File(inputFilename1), new File(outputFilename1));
		
		template.apply(ioFile);
	 * } 
	 * </pre>
	 * 
	 * @param anInputOutputFile a pair of files (input and output)
	 * @throws Exception if the template cannot be applied to the file.
	 */
	public void apply(InputOutputFile anInputOutputFile) throws Exception
	{
		this.apply(anInputOutputFile, null);	
	}
	
	/**
	 * Applies the template on a document, as illustrated in the example below. The template must be compatible, otherwise an exception will be thrown.
	 * <pre>
	 * {@code 
		InputOutputFile ioFile = new InputOutputFile(new File(inputFilename1), new File(outputFilename1));
		
		template.apply(ioFile, "1-8");
	 * } 
	 * </pre>
	 * 
	 * @param anInputOutputFile a pair of files (input and output)
	 * @param aPagesSelection a string containing the coded pages numbers (if null, empty or blank - all pages are selected).
	 * @throws Exception if the template cannot be applied to the file.
	 */
	public void apply(InputOutputFile anInputOutputFile, String aPagesSelection) throws Exception
	{
		PdfFile pdfFile = null;
		// The file is closed in the finally block whether or not the template was applied. An
		// exception from the constructor leaves pdfFile null, so close is skipped.
		try {
			// Check with PdfFile if the file can be modified, then apply the template
			pdfFile = new PdfFile(anInputOutputFile.getInputFile());
			
			// The output file is never written when the input does not allow changes.
			if (!pdfFile.allowChanges()) {
				throw new Exception("The input file " + anInputOutputFile.getInputFile().getName() + " does not allow the requested changes.");
			}
			
			pdfFile.applyTemplate(anInputOutputFile.getOutputFile(), this, aPagesSelection);
		} catch (Exception e) {
			throw e;
		} finally {
			if (pdfFile != null) {
				pdfFile.close();
			}
		}
	}
	
	/**
	 * Applies the template to a file, as illustrated in the example below. The template must be compatible, otherwise an exception will be thrown.
	 * 
	 * <pre>
	 * {@code 
		template.apply(new File(inputFilename), new File(outputFilename), "0-4");
	 * } 
	 * </pre>
	 * @param aPdfFile the file to apply the template to.
	 * @param anOutputFile the file in which the result is produced.
	 * @param aPagesSelection a string with a coded list of the pages to which the template must be applied. If null, empty or blank, all the pages are selected. 
	 * @exception Exception if its not possible to apply the template.
	 */
	public void apply(File aPdfFile, File anOutputFile, String aPagesSelection) throws Exception
	{
		PdfFile pdfFile = null;
		
		// Same steps as the InputOutputFile overload, but it takes the two files directly.
		try {
			pdfFile = new PdfFile(aPdfFile);
			
			if (!pdfFile.allowChanges()) {
				throw new Exception("The input file " + aPdfFile.getName() + " does not allow the requested changes.");
			}
			
			pdfFile.applyTemplate(anOutputFile, this, aPagesSelection);
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (pdfFile != null) {
				pdfFile.close();
			}
		}
		
	}
	
	/**
	 * Tests if the template can be applied to a given file. This test is done without modifying the file contents.
	 * 
	 * @param anInputOutputFile a pair of files (input and output)
	 * @param aPagesSelection a string containing the coded pages numbers (if null, empty or blank - all pages are selected).
	 * @return true if the template can be applied; false otherwise.
	 */
	public boolean canBeApplied(final InputOutputFile anInputOutputFile, String aPagesSelection)
	{
		return this.canBeApplied(anInputOutputFile.getInputFile(), aPagesSelection);
	}
	
	/**
	 * Tests if the template can be applied to a given file. This test is done without modifying the file contents.
	 * 
	 * @param aPdfFile the file to which the template would be applied.
	 * @param aPagesSelection a string containing the coded pages numbers (if null, empty or blank - all pages are selected).
	 * @return true if the template can be applied; false otherwise.
	 */
	public boolean canBeApplied(final File aPdfFile, String aPagesSelection)
	{		
		PdfFile pdfFile = null;
		// Any exception, including the one for a file that refuses changes, makes this return
		// false. The cause is not reported.
		try {
			pdfFile = new PdfFile(aPdfFile);
			
			if (!pdfFile.allowChanges()) {
				throw new Exception("The input file " + aPdfFile.getName() + " does not allow the requested changes.");
			}
			// This only checks compatibility and does not write an output file.
			pdfFile.validTemplateCompatibility(this, aPagesSelection);
		} catch (Exception e) {
			return false;
		} finally {
			if (pdfFile != null) {
				pdfFile.close();
			}
		}
		
		return true;
	}

	/**
     * Tests if the template contains form fields on different pages.
     * 
     * @return  true if the template has formfields on multiple pages, or false if all the form fields are on a same page
     *            
     */
	public boolean containsMultipleFormFieldsOnDifferentPages()
	{
		Set<Integer> pagesCoveredByTheFormFields = new HashSet<Integer>();
		
		for (PdfFormField formField : formFields) {
			pagesCoveredByTheFormFields.add(formField.getPageNumber());
		}
		
		// Returns true both for fields on two or more pages and for an empty set. The constructor
		// rules out the empty case.
		return !(pagesCoveredByTheFormFields.size() == 1);
	}
}
