/*
 * Reads PDF files from disk to collect page annotations or the signature form fields. Each method
 * throws IllegalArgumentException when the file is null or does not exist. Otherwise it opens a
 * reader on the absolute path and closes that reader in a finally block, whether or not reading
 * succeeds.
 */
package com.zenritia.consigno.api.utils;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PdfUtils {

    private PdfUtils() {
    }

    public static PdfArray getAnnotations(final File aPdfFile) throws IOException {
        if (aPdfFile != null && aPdfFile.exists()) {
            final PdfArray annotations = new PdfArray();
            PdfReader reader = null;
            try {
                reader = new PdfReader(aPdfFile.getAbsolutePath());

                final int numberOfPages = reader.getNumberOfPages();
                // Pages are numbered from 1, so the loop runs from 1 to the page count inclusive;
                // a PDF with no pages yields an empty array.
                for (int i = 1; i <= numberOfPages; i++) {
                    final PdfDictionary pageDictionnary = reader.getPageN(i);
                    if (pageDictionnary.get(PdfName.ANNOTS) != null) {
                        final PdfArray annotationsByPage = (PdfArray) PdfReader.getPdfObject(pageDictionnary
                                .get(PdfName.ANNOTS));
                        // The page's whole annotation array is added as one element, so the result
                        // holds one nested array per annotated page rather than a flat list of
                        // annotations.
                        annotations.add(annotationsByPage);
                    }
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return annotations;
        } else {
            throw new IllegalArgumentException("The pdf file is null or does not exist.");
        }
    }

    /**
     * @param aPdfFile
     * @return An Acroform which contain only fields of type signature.
     * @throws IOException
     */
    public static AcroFields getSignatureFields(final File aPdfFile) throws IOException {
        if (aPdfFile != null && aPdfFile.exists()) {
            AcroFields signatureFields = null;
            PdfReader reader = null;
            try {
                reader = new PdfReader(aPdfFile.getAbsolutePath());

                signatureFields = reader.getAcroFields();
                // The field map is copied before the loop so that removeField can change the
                // form's own fields without disturbing this iteration.
                final Map<String, AcroFields.Item> acroFieldsItems = new HashMap<>(signatureFields.getAllFields());
                for (final Map.Entry<String, AcroFields.Item> entry : acroFieldsItems.entrySet()) {
                    final String fieldName = entry.getKey();
                    final int fieldType = signatureFields.getFieldType(fieldName);
                    // Every field whose type is not signature is removed, so only signature fields
                    // remain in the returned form; a form with no fields comes back empty.
                    if (fieldType != AcroFields.FIELD_TYPE_SIGNATURE) {
                        signatureFields.removeField(fieldName);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return signatureFields;
        } else {
            throw new IllegalArgumentException("The pdf file is null or does not exist.");
        }
    }

}
