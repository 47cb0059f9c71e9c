package com.zenritia.consigno.api.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.templating.Template;
import com.zenritia.consigno.api.utils.PageOrientation;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Templates of signature fields applied to PDFs, and PDF collections merged.
 */
class PdfTemplateTest {

	@TempDir
	File dir;

	private File write(String aName, byte[] aContent) throws Exception {
		File file = new File(dir, aName);
		Files.write(file.toPath(), aContent);
		return file;
	}

	/**
	 * One field "Sig" at x 100 and the given y, 150 wide and 50 high. Its format and orientation
	 * are keyed by the same page number.
	 */
	private static Template template(String aFormat, float aY, int aPage) {
		PdfFormField field = new PdfFormField();
		field.setName("Sig");
		field.setPageNumber(aPage);
		field.setRectangle(new Rectangle2D.Float(100, aY, 150, 50));
		Map<Integer, String> formats = new HashMap<>();
		formats.put(aPage, aFormat);
		Map<Integer, PageOrientation> orientations = new HashMap<>();
		orientations.put(aPage, PageOrientation.PORTRAIT);
		return new Template(Collections.singletonList(field), formats, orientations);
	}

	@Test
	void templateApplied() throws Exception {
		File input = write("in.pdf", PdfSignatureTest.makePdf("Hello template"));
		File output = new File(dir, "out.pdf");
		template("LETTER", 200, 1).apply(input, output, null);
		PdfFile result = new PdfFile(output);
		assertEquals(Collections.singletonList("Sig"), result.getBlankSignatureFieldsNames());
		// getFieldPositions starts with the page number, so element 0 is the page the field landed
		// on.
		assertEquals(1, (int) result.getAcroFields().getFieldPositions("Sig")[0]);
		result.close();

		// a page selection places the field on each selected page (here the only one)
		assertTrue(template("LETTER", 200, 1).canBeApplied(input, "1"));
		// another format, a field off the page, a page the document lacks: refused, nothing written
		assertFalse(template("A4", 200, 1).canBeApplied(input, null));
		// At y 900 the field's top is at 950, above the 792-point height of a LETTER page.
		assertFalse(template("LETTER", 900, 1).canBeApplied(input, null));
		assertFalse(template("LETTER", 200, 2).canBeApplied(input, null));
		// the field exists already
		assertThrows(Exception.class, () -> template("LETTER", 200, 1).apply(output, new File(dir, "again.pdf"), null));
	}

	@Test
	void collectionMergedInNaturalOrder() throws Exception {
		PdfFilesCollection collection = new PdfFilesCollection();
		collection.addFiles(Arrays.asList(write("doc10.pdf", PdfSignatureTest.makePdf("ten")),
				write("doc2.pdf", PdfSignatureTest.makePdf("two")), write("doc1.pdf", PdfSignatureTest.makePdf("one"))));
		// The sort is natural: doc1, doc2, doc10. Plain string order would give doc1, doc10, doc2,
		// and the page checks below would fail.
		collection.sort();
		File merged = collection.merge();
		collection.closeAll();
		PdfReader reader = new PdfReader(merged.getAbsolutePath());
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		assertEquals(3, reader.getNumberOfPages());
		assertEquals("one", extractor.getTextFromPage(1).trim());
		assertEquals("two", extractor.getTextFromPage(2).trim());
		assertEquals("ten", extractor.getTextFromPage(3).trim());
		reader.close();

		// unsigned documents with the same signature field name are not merged
		PdfFilesCollection clash = new PdfFilesCollection();
		clash.addFiles(Arrays.asList(write("a.pdf", PdfSignatureTest.makePdf("a", "Sig")), write("b.pdf", PdfSignatureTest.makePdf("b", "Sig"))));
		ApiException e = assertThrows(ApiException.class, clash::merge);
		assertEquals(ApiError.SIGNATURE_FIELD_NAME_IN_DUPLICATE, e.getError());
		clash.closeAll();
	}
}
