/*
 * End-to-end tests of the signature commands on the fixture's PDFs, CMS files and EPF profile.
 * Each test runs a command through the launcher's part after the licence step (CommandFixture.run)
 * or through a bean's handleInput. It then checks the result independently with BouncyCastle and
 * the com.lowagie PDF reader, not with the SDK's own validators. The private helpers share this
 * work: sign runs the sign command for the external-signing tests, and the assert helpers verify
 * PDF signatures, document time-stamps and CMS signers. The external-signing tests build and store
 * the prepared process by hand, because preparation is refused when the licence trusts no issuer,
 * and then run the finalize command on it.
 */
package com.zenritia.consigno.sdk.core.cli;

import static com.zenritia.consigno.sdk.core.cli.CommandFixture.CERTIFICATE;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.CHAIN;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.CMS;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.DATA;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.DATA_FILE;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.DETACHED;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.DIR;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.EPF;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.KEYS;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.PDF;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.ISSUER;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.SERVER;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.SIGNED_PDF;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.UAL;
import static com.zenritia.consigno.sdk.core.cli.CommandFixture.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.SignatureType;
import com.zenritia.com.lowagie.text.pdf.PdfCadesSignatureHandler;
import com.zenritia.consigno.sdk.core.SDK;
import com.zenritia.consigno.sdk.core.cli.CommandFixture.Output;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.process.IProcessStore;
import com.zenritia.consigno.sdk.core.process.ProcessStoreFactory;
import com.zenritia.consigno.sdk.signature.Result;
import com.zenritia.consigno.sdk.signature.SignatureResult;
import com.zenritia.consigno.sdk.signature.cli.SignPDF;
import com.zenritia.consigno.sdk.signature.cli.UpgradeLTV;
import com.zenritia.consigno.sdk.signature.cli.ValidateCMSSignature;
import com.zenritia.consigno.sdk.signature.cli.ValidatePdfSignature;
import com.zenritia.consigno.sdk.signature.cms.CMSExternalSignatureProcess;
import com.zenritia.consigno.sdk.signature.cms.ExternalSignatureCMSSignedDataGenerator;
import com.zenritia.consigno.sdk.signature.cms.ExternalSignatureSignerInfoGenerator;
import com.zenritia.consigno.sdk.signature.pdf.PDFExternalSignatureProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

/**
 * The signature commands through the launcher's part after the licence check (and through
 * handleInput), on the fixture's inputs: each checks the response and the command's real output.
 */
class SignatureCommandTest {

    /**
     * Time-stamp endpoint served by the fixture's local server, passed as -tsaendpoint or
     * tsaEndpoint.
     */
    private static final String TSA = SERVER.getBaseUrl() + "/tsa";

    /**
     * SubFilter value that marks a document time-stamp rather than a signer's signature.
     */
    private static final PdfName DOC_TIMESTAMP = new PdfName("ETSI.RFC3161");

    /**
     * Every output file goes into the fixture's temporary folder, which the fixture deletes when
     * the JVM exits.
     */
    private static String out(String aName) {
        return DIR.resolve(aName).toString();
    }

    /** Every signature of the PDF verifies, document time-stamps included; their names. */
    private static List<String> assertPdfVerifies(String aPdf) throws Exception {
        // The names are returned so callers can also count the signatures, for example two after
        // an LTV upgrade.
        AcroFields fields = new PdfReader(aPdf).getAcroFields();
        for (String name : fields.getSignedFieldNames()) {
            // A document time-stamp is checked through its token and byte range by
            // assertTimestampCovers; every other signature goes through
            // AcroFields.verifySignature.
            if (DOC_TIMESTAMP.equals(fields.getSignatureDictionary(name).get(PdfName.SUBFILTER))) {
                assertTimestampCovers(aPdf, fields.getSignatureDictionary(name));
            } else {
                assertTrue(fields.verifySignature(name).verify(), name);
            }
        }
        return fields.getSignedFieldNames();
    }

    /** The time-stamp token is signed by the TSA, over the hash of the bytes the signature covers. */
    private static void assertTimestampCovers(String aPdf, PdfDictionary aSignature) throws Exception {
        // The Contents string's original bytes are the token's CMS SignedData.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(aSignature.getAsString(PdfName.CONTENTS).getOriginalBytes()));
        // The hash algorithm is taken from the token's message imprint, so the check follows
        // whatever algorithm the TSA used.
        MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), "BC");
        byte[] pdf = Files.readAllBytes(Paths.get(aPdf));
        PdfArray range = aSignature.getAsArray(PdfName.BYTERANGE);
        // ByteRange holds offset and length pairs; [0, 1000, 25000, 500] hashes bytes 0 to 999 and
        // 25000 to 25499, skipping the Contents gap between them.
        for (int i = 0; i < range.size(); i += 2) {
            digest.update(pdf, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
        }
        assertArrayEquals(token.getTimeStampInfo().getMessageImprintDigest(), digest.digest());
        // The TSA's certificate is picked from the token's own certificates by its signer ID;
        // validate throws if the token's signature does not verify with it.
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa));
    }

    /** The signer's signature verifies over the (detached or enveloped) content. */
    private static void assertCmsVerifies(CMSSignedData aSignedData) throws Exception {
        // Only the first signer is checked, since every CMS in these tests has one. It is verified
        // against the fixture's leaf certificate, not a certificate taken from the CMS.
        SignerInformation signer = aSignedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(CHAIN[0])));
    }

    /** The external device's part: the prepared bytes signed by the sign command. */
    private static String sign(byte[] someBytes, String anAlgorithm) throws Exception {
        // The bytes travel as Base64 in -in. The UAL file serves as the profile's password, and
        // the response is the Base64 signature.
        Output signed = run("sign", "-in", Base64.getEncoder().encodeToString(someBytes), "-device", EPF, "-devicetype", "epf",
                "-password", UAL, "-algorithm", anAlgorithm);
        assertEquals(0, signed.code(), signed.text());
        return signed.json().get("response").asText();
    }

    @Test
    void signSignsBase64DataWithTheProfile() throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(DATA);
        // Verifying with plain JCA against the fixture's public key proves that the sign command
        // hashed and signed the input itself under SHA256withRSA.
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign(DATA, "SHA256withRSA"))));
    }

    @Test
    void signpdfSignsThePdf() throws Exception {
        // NO_CHANGES_ALLOWED must appear in the file as a certification signature that allows no
        // changes; -pades true must add the DSS.
        Output r = run("signpdf", "-device", EPF, "-devicetype", "epf", "-password", UAL, "-in", PDF, "-out", out("signpdf.pdf"),
                "-reason", "Approved", "-fieldname", "Signature1", "-customtext", "Approved by the signer", "-certificationlevel",
                "NO_CHANGES_ALLOWED", "-pades", "true");
        assertEquals(0, r.code(), r.text());
        assertEquals(List.of("Signature1"), assertPdfVerifies(out("signpdf.pdf")));
        PdfReader reader = new PdfReader(out("signpdf.pdf"));
        assertEquals(SignatureType.CERTIFICATION_NO_CHANGES, reader.getAcroFields().getSignatureTypes().get("Signature1"));
        // PAdES: the DSS is written (empty here: the licence trusts no issuer).
        assertNotNull(reader.getCatalog().getAsDict(PdfName.DSS));
        StringBuilder streams = new StringBuilder();
        // Object numbers run from 1 to the xref size minus one. Each stream is decoded and read as
        // ISO-8859-1, so each byte maps to one char and the appearance's text-show operator can be
        // found as text.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            if (reader.getPdfObject(i) instanceof PRStream) {
                streams.append(new String(PdfReader.getStreamBytes((PRStream) reader.getPdfObject(i)), StandardCharsets.ISO_8859_1));
            }
        }
        assertTrue(streams.toString().contains("(Approved by the signer)Tj"), "custom text in the appearance");
    }

    @Test
    void applytimestampAddsADocumentTimestamp() throws Exception {
        // The input is the unsigned PDF, so the only signed field afterwards is the document
        // time-stamp.
        Output r = run("applytimestamp", "-in", PDF, "-out", out("timestamped.pdf"), "-tsaendpoint", TSA);
        assertEquals(0, r.code(), r.text());
        AcroFields fields = new PdfReader(out("timestamped.pdf")).getAcroFields();
        assertEquals(DOC_TIMESTAMP, fields.getSignatureDictionary(fields.getSignedFieldNames().get(0)).get(PdfName.SUBFILTER));
        assertPdfVerifies(out("timestamped.pdf"));
    }

    @Test
    void upgradeltvAddsValidationDataAndATimestamp() throws Exception {
        // SIGNED_PDF holds one signature; after the upgrade the document time-stamp brings the
        // count to two.
        Output r = run("upgradeltv", "-in", SIGNED_PDF, "-out", out("ltv.pdf"), "-tsaendpoint", TSA);
        assertEquals(0, r.code(), r.text());
        // The DSS is written; it holds data only for signers whose issuers the licence trusts.
        assertNotNull(new PdfReader(out("ltv.pdf")).getCatalog().getAsDict(PdfName.DSS));
        assertEquals(2, assertPdfVerifies(out("ltv.pdf")).size());
    }

    @Test
    void validatepdfReportsTheSignatures() throws Exception {
        // The response code is 0 whatever the validation finds; the verdict is in the response
        // body.
        Output r = run("validatepdf", "-in", SIGNED_PDF);
        assertEquals(0, r.code(), r.text());
        assertTrue(r.json().at("/response/singleSignatureResults/0/integrity").asBoolean(), r.text());
        assertEquals("Command Signer", r.json().at("/response/singleSignatureResults/0/signerStatus/certificateInfo/commonName").asText(), r.text());
        // At a date before the certificates' validity the signer is not yet valid.
        r = run("validatepdf", "-in", SIGNED_PDF, "-date", "2000-01-01T00:00:00Z");
        assertEquals("NOT_YET_VALID", r.json().at("/response/singleSignatureResults/0/signerStatus/validity").asText(), r.text());
        assertEquals("FAILURE", r.json().at("/response/result").asText(), r.text());
    }

    @Test
    void validatecmsReportsTheSignature() throws Exception {
        // Enveloped, then detached (-sig) beside its content.
        for (String[] args : new String[][] { { "validatecms", "-in", CMS, "-trustanchors", ISSUER },
                { "validatecms", "-in", DATA_FILE, "-sig", DETACHED, "-trustanchors", ISSUER } }) {
            Output r = run(args);
            assertEquals(0, r.code(), r.text());
            assertEquals("SUCCESS", r.json().at("/response/result").asText(), r.text());
        }
    }

    @Test
    void handleInputRunsTheCommandsForAJavaCaller() throws Exception {
        // The keys each handleInput reads, values typed as a daemon request gives them.
        ActionResponse r = SDK.INSTANCE.getBean(SignPDF.class).handleInput(Map.of("device", EPF, "deviceType", "epf", "password", UAL,
                "in", PDF, "out", out("input.pdf"), "pades", true));
        assertEquals(0, r.getCode(), r.toString());
        assertEquals(1, assertPdfVerifies(out("input.pdf")).size());
        r = SDK.INSTANCE.getBean(UpgradeLTV.class).handleInput(Map.of("in", SIGNED_PDF, "out", out("input-ltv.pdf"), "tsaEndpoint", TSA));
        assertEquals(0, r.getCode(), r.toString());
        assertEquals(2, assertPdfVerifies(out("input-ltv.pdf")).size());
        r = SDK.INSTANCE.getBean(ValidatePdfSignature.class).handleInput(Map.of("in", SIGNED_PDF));
        assertEquals(0, r.getCode(), r.toString());
        // The detailed response is the SignatureResult object itself, not its JSON form.
        assertTrue(((SignatureResult) r.getDetailedResponse()).getSingleSignatureResults()[0].getIntegrity());
        r = SDK.INSTANCE.getBean(ValidateCMSSignature.class).handleInput(Map.of("in", DATA_FILE, "sig", new Object[] { DETACHED },
                "trustanchors", ISSUER));
        assertEquals(0, r.getCode(), r.toString());
        assertEquals(Result.SUCCESS, ((SignatureResult) r.getDetailedResponse()).getResult());
    }

    @Test
    void signcmsdetachedSignsTheFile() throws Exception {
        Output r = run("signcmsdetached", "-device", EPF, "-devicetype", "epf", "-password", UAL, "-in", DATA_FILE, "-out", out("data.p7s"));
        assertEquals(0, r.code(), r.text());
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(DATA), Files.readAllBytes(Paths.get(out("data.p7s"))));
        // Parsed without its content, the detached file carries no signed content; to verify it,
        // DATA is supplied beside it.
        assertNull(new CMSSignedData(Files.readAllBytes(Paths.get(out("data.p7s")))).getSignedContent());
        assertCmsVerifies(detached);
    }

    @Test
    void signcmsenvelopedSignsTheFile() throws Exception {
        Output r = run("signcmsenveloped", "-device", EPF, "-devicetype", "epf", "-password", UAL, "-in", DATA_FILE, "-out", out("data.p7m"));
        assertEquals(0, r.code(), r.text());
        CMSSignedData enveloped = new CMSSignedData(Files.readAllBytes(Paths.get(out("data.p7m"))));
        // The enveloped file must carry exactly the fixture's data.
        assertArrayEquals(DATA, (byte[]) enveloped.getSignedContent().getContent());
        assertCmsVerifies(enveloped);
    }

    @Test
    void extractcmsdataWritesTheSignedContent() throws Exception {
        // The input is the fixture's enveloped CMS, whose content is DATA.
        Output r = run("extractcmsdata", "-in", CMS, "-out", out("extracted.txt"));
        assertEquals(0, r.code(), r.text());
        assertArrayEquals(DATA, Files.readAllBytes(Paths.get(out("extracted.txt"))));
    }

    @Test
    void prepareextsignpdfNeedsTheLicenceAndFinalizeextsignpdfCompletesAStoredProcess() throws Exception {
        // The signer's chain is looked up among the CAs that the licence trusts: refused here.
        Output prepared = run("prepareextsignpdf", "-in", PDF, "-certificate", CERTIFICATE, "-reason", "Approved");
        assertEquals(SdkError.INVALID_ARGUMENTS.getCode(), prepared.code());
        assertTrue(prepared.json().get("msg").asText().contains("Certificate Chain not available"), prepared.text());

        // The process as the preparation leaves it in the disk store, with the chain it would use.
        IProcessStore store = SDK.INSTANCE.getBean(ProcessStoreFactory.class).getDefaultProcessStore();
        Calendar now = Calendar.getInstance();
        // The appearance writes to a work file of the store (the final true argument), as a stored
        // process needs, with no output stream.
        PdfSignatureAppearance appearance = PdfStamper.createSignature(new PdfReader(PDF), null, '\0', store.createWorkFile("pdf-process", ".pdf"),
                true).getSignatureAppearance();
        appearance.setSignDate(now);
        PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
        dictionary.setDate(new PdfDate(now));
        appearance.setCryptoDictionary(dictionary);
        // A null private key with the chain sets up an external signature: the key never reaches
        // the appearance.
        appearance.setCrypto(null, CHAIN, null, PdfSignatureAppearance.WINCER_SIGNED);
        // 8192 + 4096 = 12288 bytes are reserved for the signature.
        int size = 8192 + 4096; // the CMS and the time-stamp of the certificate's TSA
        // Contents is written as a hex string between angle brackets, so it needs two chars per
        // byte plus two: 12288 * 2 + 2 = 24578.
        appearance.preClose(Map.of(PdfName.CONTENTS, size * 2 + 2));
        // The digest is SHA-256 over the bytes outside Contents, the same bytes the PDF signature
        // will cover.
        PDFExternalSignatureProcess process = new PDFExternalSignatureProcess(now, null, size, appearance,
                MessageDigest.getInstance("SHA-256").digest(appearance.getRangeStream().readAllBytes()), null,
                new PdfCadesSignatureHandler(CHAIN[0], null, CHAIN, null, "SHA-256", ""));
        store.store("pdf-process", process);

        // NONEwithRSA pads the getDigestInfo bytes without hashing them again, so the device signs
        // the prepared value as it is.
        Output r = run("finalizeextsignpdf", "-processid", "pdf-process", "-in", sign(process.getDigestInfo(), "NONEwithRSA"), "-out",
                out("external.pdf"));
        assertEquals(0, r.code(), r.text());
        AcroFields fields = new PdfReader(out("external.pdf")).getAcroFields();
        assertEquals(1, assertPdfVerifies(out("external.pdf")).size());
        // The finalize step must have time-stamped the signature.
        assertNotNull(fields.verifySignature(fields.getSignedFieldNames().get(0)).getTimeStampToken(), "time-stamped by the certificate's TSA");
        // The PDF process is removed from the store once finalized.
        assertFalse(Files.exists(DIR.resolve("store").resolve("pdf-process")), "the finished process leaves the store");
    }

    @Test
    void prepareextsigncmsNeedsTheLicenceAndFinalizeextsigncmsCompletesAStoredProcess() throws Exception {
        Output prepared = run("prepareextsigncms", "-in", DATA_FILE, "-certificate", CERTIFICATE);
        // Unlike the PDF preparation, the CMS preparation reports the missing chain as an internal
        // error.
        assertEquals(SdkError.INTERNAL_ERROR.getCode(), prepared.code());
        assertTrue(prepared.json().get("msg").asText().contains("Certificate Chain not available"), prepared.text());

        // The process as the preparation leaves it in the disk store, with the chain it would use.
        ExternalSignatureCMSSignedDataGenerator signedData = new ExternalSignatureCMSSignedDataGenerator();
        // The chain's certificates go into the SignedData that the finalize step will complete.
        signedData.addCertificatesAndCRLs(new JcaCertStoreBuilder().addCertificates(new JcaCertStore(Arrays.asList(CHAIN))).build());
        ExternalSignatureSignerInfoGenerator signer = new ExternalSignatureSignerInfoGenerator(NISTObjectIdentifiers.id_sha256.getId(),
                CMSSignedGenerator.ENCRYPTION_RSA);
        signer.setCertificate(CHAIN[0]);
        // getBytesToSign needs the certificate set first. It returns what the device must sign,
        // which SHA256withRSA then hashes and signs.
        byte[] bytesToSign = signer.getBytesToSign(PKCSObjectIdentifiers.data, new CMSProcessableByteArray(DATA), "BC");
        CMSExternalSignatureProcess process = new CMSExternalSignatureProcess();
        process.setSignedDataGen(signedData);
        process.setSignerGen(signer);
        process.setOriginalData(DATA);
        SDK.INSTANCE.getBean(ProcessStoreFactory.class).getDefaultProcessStore().store("stored-process", process);

        String signature = sign(bytesToSign, "SHA256withRSA");
        // The same process id and signature are reused below, so the test relies on the CMS
        // process staying in the store after a finalize.
        Output r = run("finalizeextsigncms", "-processid", "stored-process", "-in", signature, "-out", out("external.p7m"), "-encapsulate", "true");
        assertEquals(0, r.code(), r.text());
        CMSSignedData enveloped = new CMSSignedData(Files.readAllBytes(Paths.get(out("external.p7m"))));
        assertArrayEquals(DATA, (byte[]) enveloped.getSignedContent().getContent());
        assertCmsVerifies(enveloped);
        // A boolean option given as false: detached.
        r = run("finalizeextsigncms", "-processid", "stored-process", "-in", signature, "-out", out("external.p7s"), "-encapsulate", "false");
        assertEquals(0, r.code(), r.text());
        assertNull(new CMSSignedData(Files.readAllBytes(Paths.get(out("external.p7s")))).getSignedContent());
        assertCmsVerifies(new CMSSignedData(new CMSProcessableByteArray(DATA), Files.readAllBytes(Paths.get(out("external.p7s")))));
    }
}
