package com.zenritia.consigno.sdk.signature.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.zenritia.com.lowagie.text.pdf.PdfCadesSignatureHandler;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfSingleSignatureResult;
import com.zenritia.consigno.api.signature.CertificateVerificationDataProvider;
import com.zenritia.consigno.api.signature.PAdESLevel;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.process.IProcessStore;
import com.zenritia.consigno.sdk.core.process.OnDiskProcessStore;
import com.zenritia.consigno.sdk.core.process.ProcessConfiguration;
import com.zenritia.consigno.sdk.core.process.ProcessStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.StandInServer;

/**
 * A PDF signature whose key is outside: prepared and stored on disk, then finished by a fresh
 * process store and signature room, as two runs of the SDK do.
 */
class PdfExternalSignatureTest {

	@TempDir
	File store;

	private static AnnotationConfigApplicationContext context() {
		return new AnnotationConfigApplicationContext(ProcessConfiguration.class, OnDiskProcessStore.class,
				ProcessStoreFactory.class, PDFSignatureRoom.class);
	}

	@Test
	void preparedStoredThenFinishedFromFreshStore() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty("CSA_PROCESS_STORE", store.getAbsolutePath());
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X509Certificate[] chain = server.issueCertificate("CN=External Signer,O=Test,C=CA", pair.getPublic());
			CertificateVerificationDataProvider.getInstance().addTrustedCertificateAuthority(server.getRootCertificate());

			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			Document document = new Document();
			PdfWriter.getInstance(document, pdf);
			document.open();
			document.add(new Paragraph("Hello external signature"));
			document.close();

			String processId = UUID.randomUUID().toString();
			byte[] digestInfo;
			try (AnnotationConfigApplicationContext first = context()) {
				// the room builds the chain from the certificate authorities of the licence, which is refused here
				assertThrows(SdkException.class, () -> first.getBean(PDFSignatureRoom.class)
						.startProcess(new ByteArrayInputStream(pdf.toByteArray()), chain[0]));

				// what startProcess does past that point
				IProcessStore processStore = first.getBean(OnDiskProcessStore.class);
				Calendar signingTime = Calendar.getInstance();
				PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf.toByteArray()), null, '\0',
						processStore.createWorkFile(processId, ".pdf"), true);
				PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
				appearance.setSignDate(signingTime);
				PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
				dictionary.setDate(new PdfDate(signingTime));
				appearance.setCryptoDictionary(dictionary);
				appearance.setCrypto(null, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
				int contentEstimated = 8192 + 4096;
				appearance.preClose(Collections.singletonMap(PdfName.CONTENTS, contentEstimated * 2 + 2));
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				try (InputStream range = appearance.getRangeStream()) {
					messageDigest.update(range.readAllBytes());
				}
				PDFExternalSignatureProcess process = new PDFExternalSignatureProcess(signingTime, null, contentEstimated,
						appearance, messageDigest.digest(), null,
						new PdfCadesSignatureHandler(chain[0], null, chain, null, "SHA-256", ""));
				processStore.store(processId, process);
				digestInfo = process.getDigestInfo();
			}

			// the device signs the digest info
			Signature device = Signature.getInstance("NONEwithRSA");
			device.initSign(pair.getPrivate());
			device.update(digestInfo);
			byte[] rawSignature = device.sign();

			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			try (AnnotationConfigApplicationContext second = context()) {
				second.getBean(PDFSignatureRoom.class).endProcess(processId, rawSignature, signed);
			}
			assertEquals(0, store.list().length);

			PdfFile pdfFile = new PdfFile(new ByteArrayInputStream(signed.toByteArray()));
			PdfSingleSignatureResult result = pdfFile.validSignature(null).getPdfSingleSignatureResults().get(0);
			pdfFile.close();
			assertTrue(result.isDigestVerified());
			assertEquals(ValidationResult.SUCCESS, result.getValidationResult(), result.toString());
			assertEquals(PAdESLevel.T, result.getPAdESLevel());
		} finally {
			CertificateVerificationDataProvider.getInstance().removeTrustedCertificateAuthority(server.getRootCertificate());
			System.clearProperty("CSA_PROCESS_STORE");
			server.stop();
		}
	}
}
