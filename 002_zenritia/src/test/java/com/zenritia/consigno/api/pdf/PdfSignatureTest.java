package com.zenritia.consigno.api.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.signature.CertificateVerificationDataProvider;
import com.zenritia.consigno.api.signature.DigitalIdentity;
import com.zenritia.consigno.api.signature.EpfFileStoreLoader;
import com.zenritia.consigno.api.signature.LtvTimestampHandler;
import com.zenritia.consigno.api.signature.LtvVerificationInfoHandler;
import com.zenritia.consigno.api.signature.PAdESLevel;
import com.zenritia.consigno.api.signature.SignatureAppearance;
import com.zenritia.consigno.api.signature.SignatureData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * PDF signing, validation, LTV data and document time-stamps, with certificates, OCSP, CRL and TSA
 * of the stand-in server.
 */
class PdfSignatureTest {

	private static StandInServer server;
	private static Certificate certificate;
	private static Certificate epfCertificate;
	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		server = StandInServer.start(0);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509Certificate[] chain = server.issueCertificate("CN=Pdf Signer,O=Test,C=CA", pair.getPublic());
		certificate = new Certificate(new DigitalIdentity(new X509Certificate[] { chain[0] }, chain, pair.getPrivate()));
		// the same identity in an EPF profile, read as the API reads one (the "Entrust" provider signs)
		KeyStore profile = KeyStore.getInstance("PKCS12");
		profile.load(null, null);
		profile.setKeyEntry("signer", pair.getPrivate(), "secret".toCharArray(), chain);
		try (OutputStream out = Files.newOutputStream(dir.resolve("signer.epf"))) {
			profile.store(out, "secret".toCharArray());
		}
		epfCertificate = new Certificate(new EpfFileStoreLoader()
				.getDigitalIdentity(new Certificate(dir.resolve("signer.epf").toUri().toString(), "secret")));
		// The provider is one shared instance, so the root is trusted here and removed again in
		// tearDown.
		CertificateVerificationDataProvider.getInstance().addTrustedCertificateAuthority(server.getRootCertificate());
	}

	@AfterAll
	static void tearDown() {
		CertificateVerificationDataProvider.getInstance().removeTrustedCertificateAuthority(server.getRootCertificate());
		server.stop();
	}

	/** A one-page PDF, with the blank signature fields named. */
	static byte[] makePdf(String aText, String... someBlankFields) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(com.lowagie.text.PageSize.LETTER);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph(aText));
		for (int i = 0; i < someBlankFields.length; i++) {
			PdfFormField field = PdfFormField.createSignature(writer);
			field.setWidget(new Rectangle(100, 500 - 100 * i, 300, 560 - 100 * i), null);
			field.setFieldName(someBlankFields[i]);
			field.setFlags(PdfFormField.FLAGS_PRINT);
			writer.addAnnotation(field);
		}
		document.close();
		return out.toByteArray();
	}

	private static byte[] sign(byte[] aPdf, SignatureAppearance anAppearance, boolean anEmbedRevocationInfo, Certificate aCertificate)
			throws Exception {
		PdfFile pdfFile = new PdfFile(new ByteArrayInputStream(aPdf));
		pdfFile.setEmbedRevocationInfoIntoSignature(anEmbedRevocationInfo);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reason "Approved" is what validation reads back for each signature.
		pdfFile.sign(out, new SignatureData(aCertificate, "noCertification", "Approved", anAppearance));
		pdfFile.close();
		return out.toByteArray();
	}

	private static PdfSignatureResult validate(byte[] aPdf) throws Exception {
		PdfFile pdfFile = new PdfFile(new ByteArrayInputStream(aPdf));
		try {
			return pdfFile.validSignature(null);
		} finally {
			pdfFile.close();
		}
	}

	private static boolean containsText(byte[] aPdf, String aText) throws Exception {
		PdfReader reader = new PdfReader(aPdf);
		// The scan starts at 1 because object 0 is the head of the free list. Stream bytes come
		// back decoded, so text inside compressed content streams is found too.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream
					&& new String(PdfReader.getStreamBytes((PRStream) object), StandardCharsets.ISO_8859_1).contains(aText)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void signedThenValidatedGoodThenAltered() throws Exception {
		SignatureAppearance visible = new SignatureAppearance();
		visible.addSignatureFieldName("Sig1");
		// {cn} becomes the signer's common name, as the containsText check shows.
		visible.setCustomText("Signed by {cn}");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 by 20 PNG is enough to exercise the image path.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		visible.setCustomSignatureImg(png.toByteArray());
		byte[] signed = sign(makePdf("Hello signature", "Sig1", "Sig2"), visible, false, certificate);
		assertTrue(containsText(signed, "Signed by Pdf Signer"));

		// a second signature, with its revocation data: image mode without an image shows the description
		SignatureAppearance imageless = new SignatureAppearance();
		imageless.addSignatureFieldName("Sig2");
		imageless.setRenderingMode(3);
		// The already signed bytes are signed again, so Sig1 must still validate after Sig2 is
		// added.
		byte[] twice = sign(signed, imageless, true, certificate);

		PdfSignatureResult result = validate(twice);
		assertEquals(2, result.getPdfSingleSignatureResults().size());
		assertEquals("Sig1", result.getSignedFieldsNames().get(0));
		for (PdfSingleSignatureResult single : result.getPdfSingleSignatureResults()) {
			assertTrue(single.isDigestVerified());
			assertEquals(ValidationResult.SUCCESS, single.getValidationResult(), single.toString());
			assertEquals("Approved", single.getSignatureReason());
			// time-stamped by the TSA the certificate names
			assertEquals(PAdESLevel.T, single.getPAdESLevel());
		}
		assertEquals(ValidationResult.SUCCESS, result.getValidationResult());
		// Sig1 embedded no revocation data, so its status is checked online. Sig2 embedded its
		// own.
		assertEquals(RevocationInfo.Source.ONLINE, result.getPdfSingleSignatureResults().get(0).getSignerStatus().getRevocationInfo().getSource());
		assertEquals(RevocationInfo.Source.EMBEDDED, result.getPdfSingleSignatureResults().get(1).getSignerStatus().getRevocationInfo().getSource());

		// one byte of the signed document changed (the producer name)
		String text = new String(twice, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("OpenPDF");
		// "OpenPDF" lies inside the signed ranges of both signatures, so changing it breaks both
		// digests.
		twice[at] = 'X';
		result = validate(twice);
		for (PdfSingleSignatureResult single : result.getPdfSingleSignatureResults()) {
			assertFalse(single.isDigestVerified());
			assertNotEquals(ValidationResult.SUCCESS, single.getValidationResult());
		}
	}

	@Test
	void epfIdentitySignsThroughTheEntrustProvider() throws Exception {
		byte[] signed = sign(makePdf("Hello profile"), new SignatureAppearance(), false, epfCertificate);
		PdfSingleSignatureResult single = validate(signed).getPdfSingleSignatureResults().get(0);
		assertTrue(single.isDigestVerified());
		assertEquals(ValidationResult.SUCCESS, single.getValidationResult(), single.toString());
	}

	@Test
	void ltvDataThenDocumentTimestamp() throws Exception {
		byte[] signed = sign(makePdf("Hello LTV"), new SignatureAppearance(), false, certificate);

		ByteArrayOutputStream withDss = new ByteArrayOutputStream();
		// This adds the DSS with validation data, which lifts the signature to LT.
		new LtvVerificationInfoHandler(new ByteArrayInputStream(signed), withDss).update();
		PdfSignatureResult result = validate(withDss.toByteArray());
		assertTrue(result.hasDSS());
		assertEquals(PAdESLevel.LT, result.getPdfSingleSignatureResults().get(0).getPAdESLevel());

		ByteArrayOutputStream stamped = new ByteArrayOutputStream();
		new LtvTimestampHandler(new ByteArrayInputStream(withDss.toByteArray()), stamped,
				new TSAClientBouncyCastle(server.getBaseUrl() + "/tsa", null, null, 8192)).applyDocTimestamp();
		byte[] timestamped = stamped.toByteArray();
		result = validate(timestamped);
		List<PdfSingleSignatureResult> results = result.getPdfSingleSignatureResults();
		assertEquals(2, results.size());
		// The document time-stamp was added last, so it comes last in the results.
		PdfSingleSignatureResult docTimestamp = results.get(1);
		assertTrue(docTimestamp.isDocTimestampType());
		assertTrue(docTimestamp.isDigestVerified());
		assertTrue(docTimestamp.getSignatureTimestamp().isValid());
		assertNotNull(docTimestamp.getSignerStatus());
		// The time-stamp over the DSS lifts the first signature to LTA.
		assertEquals(PAdESLevel.LTA, results.get(0).getPAdESLevel());

		// a byte covered by the document time-stamp only (padding of the first signature's contents)
		PdfReader reader = new PdfReader(timestamped);
		// The first signature is the one that does not cover the whole document. The time-stamp
		// does cover it.
		String first = reader.getAcroFields().getSignedFieldNames().stream()
				.filter(name -> !reader.getAcroFields().signatureCoversWholeDocument(name)).findFirst().get();
		PdfArray byteRange = reader.getAcroFields().getSignatureDictionary(first).getAsArray(PdfName.BYTERANGE);
		// Element 2 of the byte range is where the second signed range starts, just after the '>'
		// that closes /Contents. Minus 2 lands on the last hex digit of that padding: outside the
		// first signature's ranges, but inside the time-stamp's.
		timestamped[byteRange.getAsNumber(2).intValue() - 2] = '1';
		results = validate(timestamped).getPdfSingleSignatureResults();
		assertTrue(results.get(0).isDigestVerified());
		assertFalse(results.get(1).isDigestVerified());
	}
}
