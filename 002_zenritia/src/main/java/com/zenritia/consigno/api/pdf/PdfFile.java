package com.zenritia.consigno.api.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppDataDict;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.SequenceList;
import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.zenritia.com.lowagie.text.pdf.PdfSignatureAppearanceMapper;
import com.zenritia.com.lowagie.text.pdf.PdfSignatureHandler;
import com.zenritia.com.lowagie.text.pdf.PdfSignatureHandlerFactory;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.SignatureAppearance;
import com.zenritia.consigno.api.signature.SignatureData;
import com.zenritia.consigno.api.templating.Template;
import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.DNUtils;
import com.zenritia.consigno.api.utils.IntuitiveStringComparator;
import com.zenritia.consigno.api.utils.PageOrientation;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * A PDF document opened for reading, signing, validating and templating. Signing goes through a
 * signature room: the document is prepared (space reserved, byte ranges hashed), the preparation is
 * handed to the room, then the signature container is built and written in its place.
 */
public class PdfFile implements Comparable<PdfFile> {

	/**
	 * Used both as handler type and as /SubFilter of the signature dictionary.
	 */
	private static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
	private static final String HASH_ALGORITHM = "SHA-256";

	private final File file;
	private final PdfReader reader;
	private final ISignatureRoom signatureRoom = new DirectSignatureRoom();
	private boolean embedRevocationInfoIntoSignature = false;

	public PdfFile(File aFile) throws IOException {
		file = aFile;
		reader = new PdfReader(aFile.getAbsolutePath());
	}

	public PdfFile(InputStream anInput) throws IOException {
		file = null;
		reader = new PdfReader(anInput);
	}

	/**
	 * The document's file, or null when it was read from a stream.
	 */
	public File getFile() {
		return file;
	}

	public PdfReader getPdfReader() {
		return reader;
	}

	/**
	 * A new view of the document's fields on each call, so that it reflects renamed fields.
	 */
	public AcroFields getAcroFields() {
		return reader.getAcroFields();
	}

	/**
	 * One of PdfSignatureAppearance's certification levels; NOT_CERTIFIED without certification.
	 */
	public int getCertificationLevel() {
		return reader.getCertificationLevel();
	}

	/**
	 * False when the document is certified with no changes allowed or is protected against changes.
	 */
	public boolean allowChanges() {
		// Both must hold: certification must allow changes and the document must be open with full
		// permissions.
		return getCertificationLevel() != PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED
				&& reader.isOpenedWithFullPermissions();
	}

	/**
	 * The signed fields, in the order the signatures were applied.
	 */
	public List<String> getSignedFieldsNames() {
		final AcroFields fields = getAcroFields();
		List<String> names = new ArrayList<String>(fields.getSignedFieldNames());
		// The sort is stable, so fields of equal revision keep the reader's order.
		Collections.sort(names, Comparator.comparingInt(fields::getRevision));
		return names;
	}

	public List<String> getBlankSignatureFieldsNames() {
		return new ArrayList<String>(getAcroFields().getFieldNamesWithBlankSignatures());
	}

	public boolean isSigned() {
		return !getSignedFieldsNames().isEmpty();
	}

	public void consolidateNamedDestinations() {
		reader.consolidateNamedDestinations();
	}

	public void setEmbedRevocationInfoIntoSignature(boolean anEmbedRevocationInfoIntoSignature) {
		embedRevocationInfoIntoSignature = anEmbedRevocationInfoIntoSignature;
	}

	/**
	 * Validates the signatures of the document at the given date (now when null).
	 */
	public PdfSignatureResult validSignature(Date aValidationDate) {
		return new PdfSignatureResultBuilder().build(this, aValidationDate);
	}

	/**
	 * Signs the document (ETSI.CAdES.detached, SHA-256) with the certificate of the signature data,
	 * in the field its appearance names (an invisible signature without one), and writes the signed
	 * document to the output. The signature gets a time-stamp when the certificate names a
	 * time-stamping server, and the revocation data of the chain when it is to be embedded.
	 */
	public void sign(OutputStream anOutput, SignatureData aSignatureData) throws Exception {
		final IDigitalIdentity identity = aSignatureData.getCertificate().getDigitalIdentity();
		final X509Certificate signingCertificate = identity.getSigningCertificate();
		final X509Certificate[] chain = identity.getCertificateChain();
		final Calendar signingTime = Calendar.getInstance();

		X509CRL[] crls = null;
		byte[] ocsp = null;
		if (embedRevocationInfoIntoSignature) {
			crls = identity.getCRLs();
			// With embedding on, handler and crypto always get an array, empty without CRLs; with
			// it off they get null.
			crls = crls != null ? crls : new X509CRL[0];
			BasicOCSPResp ocspResponse = identity.getOCSPResponse(signingTime.getTime());
			ocsp = ocspResponse != null ? ocspResponse.getEncoded() : null;
		}
		final PdfSignatureHandler handler = new PdfSignatureHandlerFactory(signingCertificate, identity.getPrivateKey(),
				chain, crls, HASH_ALGORITHM, identity.getSecurityProviderName()).create(ETSI_CADES_DETACHED);

		String processId = null;
		try {
			// The null output and temporary file make the stamper write to a file; append keeps
			// earlier signatures valid.
			final PdfStamper stamper = PdfStamper.createSignature(reader, null, '\0', signatureRoom.getTmpFile(), true);
			final PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			signatureRoom.prepare(appearance);
			appearance.setSignDate(signingTime);
			// SignatureData counts 0 for no certification, OpenPDF -1
			final int certificationLevel = aSignatureData.getCertificationLevelValue();
			appearance.setCertificationLevel(certificationLevel == 0 ? PdfSignatureAppearance.NOT_CERTIFIED : certificationLevel);
			appearance.setAcro6Layers(true);
			if (StringUtils.isNotBlank(aSignatureData.getSignatureReason())) {
				appearance.setReason(aSignatureData.getSignatureReason());
			}
			if (StringUtils.isNotBlank(aSignatureData.getSignatureLocation())) {
				appearance.setLocation(aSignatureData.getSignatureLocation());
			}
			final SignatureAppearance signatureAppearance = aSignatureData.getSignatureAppearance();
			if (signatureAppearance != null) {
				if (signatureAppearance.getSignatureFieldName() != null) {
					appearance.setVisibleSignature(signatureAppearance.getSignatureFieldName());
				}
				PdfSignatureAppearanceMapper.apply(appearance, signatureAppearance, aSignatureData.getResolvedCustomText());
			}
			// The filter given here is not used: the crypto dictionary set below takes its place.
			appearance.setCrypto(null, chain, crls, PdfSignatureAppearance.WINCER_SIGNED);

			final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, ETSI_CADES_DETACHED);
			dic.setDate(new PdfDate(signingTime));
			dic.setName(DNUtils.extractCommonName(signingCertificate.getSubjectX500Principal()));
			if (appearance.getReason() != null) {
				dic.setReason(appearance.getReason());
			}
			if (appearance.getLocation() != null) {
				dic.setLocation(appearance.getLocation());
			}
			final String product = ApiInitializer.INSTANCE.getProduct();
			if (StringUtils.isNotBlank(product)) {
				final PdfSignatureAppDataDict app = dic.getPdfSignatureBuildProperties().getPdfSignatureAppProperty();
				app.setName(product);
				app.setOs(System.getProperty("os.name"));
				if (StringUtils.isNotBlank(ApiInitializer.INSTANCE.getVersion())) {
					app.setrEx(ApiInitializer.INSTANCE.getVersion());
				}
			}
			appearance.setCryptoDictionary(dic);

			// 8 KB for the container, plus the revocation data and a time-stamp token
			final String tsaUrl = CertificateUtils.getTimeStampAuthorityURL(signingCertificate);
			// E.g. with a time-stamping server and no OCSP: 8192 + 4096 = 12288 bytes.
			int contentEstimated = 8192 + (ocsp != null ? ocsp.length : 0) + (StringUtils.isNotBlank(tsaUrl) ? 4096 : 0);
			if (crls != null) {
				for (X509CRL crl : crls) {
					contentEstimated += 2 * crl.getEncoded().length; // signed attribute and SignedData
				}
			}
			final Map<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
			// Hex doubles the bytes, plus 2 for the angle brackets: 12288 reserves 24578.
			exclusions.put(PdfName.CONTENTS, contentEstimated * 2 + 2);
			// After preClose only the /Contents hole of the file may still change.
			appearance.preClose(exclusions);

			final MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM);
			try (InputStream rangeStream = appearance.getRangeStream()) {
				final byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at the end; 0 cannot occur with a non-empty buffer.
				while ((read = rangeStream.read(buffer)) > 0) {
					messageDigest.update(buffer, 0, read);
				}
			}
			final byte[] digest = messageDigest.digest();
			// These attributes hold the signing time and OCSP response, so the same values must
			// reach getEncodedPKCS7.
			final byte[] authenticatedAttributes = handler.getAuthenticatedAttributeBytes(digest, signingTime, ocsp);

			// The factory's handler must be a PdfPKCS7, or this cast fails.
			processId = signatureRoom.startProcess(new PdfSignaturePreparation(appearance, contentEstimated,
					digest, authenticatedAttributes, crls, ocsp, signingTime, (PdfPKCS7) handler));
			// The container is built from what the room holds for this process.
			final PdfSignaturePreparation prep = signatureRoom.getProcess(processId);
			final byte[] encoded = ((PdfSignatureHandler) prep.getPdfPKCS7()).getEncodedPKCS7(prep.getRangeDigest(),
					prep.getSigningTime(), StringUtils.isNotBlank(tsaUrl) ? new TSAClientBouncyCastle(tsaUrl) : null,
					prep.getOcspResponse());
			// A larger container would not fit the hole reserved by preClose.
			if (encoded.length > prep.getContentEstimated()) {
				throw new IllegalStateException("Signature too large: " + encoded.length + " vs. " + prep.getContentEstimated());
			}
			// Zero-padded to exactly contentEstimated bytes, so the hex string fills the hole.
			final byte[] contents = new byte[prep.getContentEstimated()];
			System.arraycopy(encoded, 0, contents, 0, encoded.length);
			final PdfDictionary update = new PdfDictionary();
			update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
			prep.getAppearance().close(update, signatureRoom.getOutputStream(anOutput));
			signatureRoom.endProcess(processId, anOutput);
		} finally {
			// Runs on every path; processId is still null when failing before startProcess.
			signatureRoom.close(processId);
		}
	}

	/**
	 * Adds the template's signature fields to the document and writes it to aDocument (as an
	 * incremental update when the document is signed). See validTemplateCompatibility for where the
	 * fields go.
	 */
	public List<PdfFormField> applyTemplate(File aDocument, final Template aTemplate, final String aFilter) throws Exception {
		final List<PdfFormField> fields = getTemplateFields(aTemplate, aFilter);
		try (FileOutputStream output = new FileOutputStream(aDocument)) {
			// Appending when signed keeps the existing signatures valid.
			final PdfStamper stamper = new PdfStamper(reader, output, '\0', isSigned());
			for (PdfFormField field : fields) {
				final Rectangle2D r = field.getRectangle();
				final com.lowagie.text.pdf.PdfFormField signatureField = com.lowagie.text.pdf.PdfFormField.createSignature(stamper.getWriter());
				// The template's y is the top edge: x 100, y 700, width 200, height 50 give (100,
				// 650, 300, 700).
				signatureField.setWidget(new Rectangle((float) r.getX(), (float) (r.getY() - r.getHeight()),
						(float) (r.getX() + r.getWidth()), (float) r.getY()), null);
				signatureField.setFieldName(field.getName());
				signatureField.setFlags(PdfAnnotation.FLAGS_PRINT);
				if (field.getRotation() != 0) {
					signatureField.setMKRotation(field.getRotation());
				}
				stamper.addAnnotation(signatureField, field.getPageNumber());
			}
			// Closed inside the try so everything is written before the stream closes.
			stamper.close();
		}
		return fields;
	}

	/**
	 * Throws when the template cannot be applied; nothing is modified. Without a page filter, each
	 * field goes on its own page; with one (e.g. "1-3,5"), each field goes on every selected page,
	 * named with a "_page" suffix when there are several. Each page must exist, have the format and
	 * orientation the template gives for the field's page, and hold the field within its crop box;
	 * no field may take the name of an existing one.
	 */
	public void validTemplateCompatibility(final Template aTemplate, final String aFilter) throws Exception {
		getTemplateFields(aTemplate, aFilter);
	}

	private List<PdfFormField> getTemplateFields(final Template aTemplate, final String aFilter) throws Exception {
		final int numberOfPages = reader.getNumberOfPages();
		final List<Integer> selection = StringUtils.isBlank(aFilter) ? null : SequenceList.expand(aFilter, numberOfPages);
		if (selection != null && selection.isEmpty()) {
			throw new Exception("No page of the document is selected by: " + aFilter);
		}
		// Holds existing and newly added names, so duplicates within the template are caught too.
		final Set<String> names = new HashSet<String>(getAcroFields().getAllFields().keySet());
		final List<PdfFormField> fields = new ArrayList<PdfFormField>();
		for (PdfFormField templateField : aTemplate.getFormFields()) {
			final List<Integer> pages = selection != null ? selection : Collections.singletonList(templateField.getPageNumber());
			for (int page : pages) {
				if (page < 1 || page > numberOfPages) {
					throw new Exception("The document has no page " + page + " for the field " + templateField.getName());
				}
				final PdfPage pdfPage = new PdfPage(page, reader.getPageSize(page), reader.getCropBox(page), reader.getPageRotation(page));
				// Format and orientation are looked up by the template's page number, not the
				// target page.
				final String format = aTemplate.getPagesFormats() != null ? aTemplate.getPagesFormats().get(templateField.getPageNumber()) : null;
				if (StringUtils.isNotBlank(format) && !format.equalsIgnoreCase(pdfPage.getFormat())) {
					throw new Exception("Page " + page + " is not of the format " + format);
				}
				final PageOrientation orientation = aTemplate.getPagesOrientations() != null
						? aTemplate.getPagesOrientations().get(templateField.getPageNumber()) : null;
				if (orientation != null && orientation != pdfPage.getOrientation()) {
					throw new Exception("Page " + page + " is not in " + orientation + " orientation");
				}
				final PdfFormField field = templateField.clone();
				field.setPageNumber(page);
				if (pages.size() > 1) {
					// E.g. field "sig" on page 3 becomes "sig_3".
					field.setName(templateField.getName() + "_" + page);
				}
				if (!field.isInside(pdfPage.getCropBox())) {
					throw new Exception("The field " + field.getName() + " is outside of page " + page);
				}
				if (!names.add(field.getName())) {
					throw new Exception("The document already has a field named " + field.getName());
				}
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * By file name, in natural order ("doc2" before "doc10"); documents read from a stream first.
	 */
	@Override
	public int compareTo(PdfFile anOther) {
		// Null names, from stream-read documents, sort first.
		return Comparator.nullsFirst(new IntuitiveStringComparator()).compare(getName(), anOther.getName());
	}

	private String getName() {
		return file != null ? file.getName() : null;
	}

	public void close() {
		reader.close();
	}
}
