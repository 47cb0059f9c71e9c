/*
 * Adds long-term validation data to a signed PDF: it loads the document, starts from its existing
 * DSS or an empty one, and for each signed field adds certificates, CRLs and OCSP responses.
 * update() writes the result as an incremental update to a temporary file, copies it to the output
 * and closes everything, so one handler serves one update.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStamper;
import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfSignatureInfo;
import com.zenritia.consigno.api.pdf.PdfSingleSignatureResult;
import com.zenritia.consigno.api.utils.ApiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LtvVerificationInfoHandler
{
	private static final Logger logger = LoggerFactory.getLogger(LtvVerificationInfoHandler.class.getName());

	private final PdfFile pdfFile;
	private final OutputStream out;
	/**
	 * Holds the existing DSS entries, so new data is added after them and duplicates are skipped
	 * through the contains checks below.
	 */
	private PdfLtvDss dss;
	private boolean closed = false;
	/**
	 * Random name in the working directory, so concurrent handlers don't collide; deleted by
	 * close.
	 */
	private final File tmpFile;

	public LtvVerificationInfoHandler(File aPdfFile, OutputStream anOutput) throws Exception
	{
		this(new FileInputStream(aPdfFile), anOutput);
	}

	public LtvVerificationInfoHandler(InputStream anInput, OutputStream anOutput) throws Exception
	{
		pdfFile = new PdfFile(anInput);
		out = anOutput;

		PdfDictionary existingDss = pdfFile.getPdfReader().getCatalog().getAsDict(PdfName.DSS);
		if (existingDss != null)
			dss = new PdfLtvDss(existingDss);
		else
			dss = new PdfLtvDss();

		tmpFile = new File(ApiUtils.getWorkingDirectory(), UUID.randomUUID().toString() + ".pdf");
	}

	public void update() throws Exception
	{
		updateDss();

		PdfStamper stamper;
		FileOutputStream fos = new FileOutputStream(tmpFile);
		// Version character 0 keeps the PDF version and append true writes an incremental update,
		// leaving the bytes covered by existing signatures unchanged.
		stamper = new PdfStamper(pdfFile.getPdfReader(), fos, (char) 0, true);
		dss.writeToPdf(stamper);
		// The stamper must be closed before the copy so the temporary file is complete.
		stamper.close();
		IOUtils.closeQuietly(fos);

		// This copy and the close below run only if every step above succeeded; if one throws,
		// close has not run.
		FileUtils.copyFile(tmpFile, out);

		close();
	}

	private void updateDss() throws Exception
	{
		for (String signedFieldName : pdfFile.getSignedFieldsNames())
		{
			// first verification with the actual validation info of the DSS
			PdfSignatureInfo infoDss = new PdfSignatureInfo(pdfFile, signedFieldName, dss);
			// First check, using only the DSS data. A signature counts as valid on SUCCESS, or on
			// WARNING with EVALUATION_PURPOSE validity; valid signatures need nothing more.
			PdfSingleSignatureResult srDss = new SingleSignatureResultBuilder().build(infoDss, null, true);
			if (!ValidationResult.SUCCESS.equals(srDss.getSignerStatus().getValidationResult()) &&
					!(ValidationResult.WARNING.equals(srDss.getSignerStatus().getValidationResult()) &&
							CertificateStatus.Validity.EVALUATION_PURPOSE.equals(srDss.getSignerStatus().getValidity())))
			{
				// second verification using the other verification info
				PdfSignatureInfo info = new PdfSignatureInfo(pdfFile, signedFieldName);
				// Second check, with the other verification data; a signature that fails it too,
				// for example WARNING with another validity, is skipped and adds nothing.
				PdfSingleSignatureResult sr = new SingleSignatureResultBuilder().build(info, null);
				if (!ValidationResult.SUCCESS.equals(sr.getSignerStatus().getValidationResult()) &&
						!(ValidationResult.WARNING.equals(sr.getSignerStatus().getValidationResult()) &&
								CertificateStatus.Validity.EVALUATION_PURPOSE.equals(sr.getSignerStatus().getValidity())))
				{
					continue;
				}

				CertificateVerificationDataProvider revocationInfoProvider = CertificateVerificationDataProvider.getInstance();
				List<X509Certificate> certChain = info.getCertificateChain();
				X509Certificate[] certChainArray = new X509Certificate[certChain.size()];
				certChainArray = certChain.toArray(certChainArray);
				// Revocation data for the signing certificate and its chain at the signature date,
				// taken from the cache first.
				Map<X509Certificate, RevocationInfo> revocationInfos = revocationInfoProvider.getRevocationInfos(info.getSigningCertificate(), certChainArray,
						info.getSignatureDate(), CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);

				// The chain's certificates are added before the revocation data, so a CRL or OCSP
				// chain that repeats them adds no duplicates.
				addCertsToDss(certChain);

				for (RevocationInfo ri : revocationInfos.values())
				{
					if (ri instanceof CRLRevocationInfo)
					{
						CRLRevocationInfo cri = (CRLRevocationInfo) ri;
						addCrlToDss(cri);
					}
					else if (ri instanceof OCSPRevocationInfo)
					{
						OCSPRevocationInfo ori = (OCSPRevocationInfo) ri;
						addOcspToDss(ori);
					}
					else
					{
						// Any other kind of revocation info is only logged and not stored.
						logger.warn("Unkown revocation info " + ri);
					}
				}
			}
		}
	}

	/**
	 * Returns whether anything was added to the DSS.
	 */
	private boolean addOcspToDss(OCSPRevocationInfo aRevocInfo)
	{
		boolean dirty = false;
		BasicOCSPResp ocspResponse = aRevocInfo.getOcspResponse();
		if (!dss.getOcsps().contains(ocspResponse))
		{
			dss.getOcsps().add(ocspResponse);
			dirty = true;
		}

		// The add call comes first so it always runs; written as dirty || add, it would be skipped
		// once dirty is true.
		dirty = addCertsToDss(aRevocInfo.getCertificateChain()) || dirty;

		Boolean needRevocationInfo = aRevocInfo.needsRevocationInfo();
		logger.debug(String.format("Does OCSP response needs to have revocation info: %b", needRevocationInfo));

		if (needRevocationInfo)
		{
			// When the OCSP response needs its own revocation data, the CRL found while checking
			// the responder's signature is added too.
			CRLRevocationInfo ocspRevInfo = (CRLRevocationInfo) aRevocInfo.getSignatureResult().getSignerStatus().getRevocationInfo();
			if (ocspRevInfo != null)
				dirty = addCrlToDss(ocspRevInfo) || dirty;
			else
				logger.warn(String.format("OCSP response should have revocation info, but no revocation info has been found"));
		}

		return dirty;
	}

	private boolean addCrlToDss(CRLRevocationInfo aRevocInfo)
	{
		boolean dirty = false;
		CRL crl = aRevocInfo.getCrl();
		// The CRL is added only if it is not already present, by the CRL's equals.
		if (!dss.getCrls().contains(crl))
		{
			dss.getCrls().add(crl);
			dirty = true;
		}

		dirty = addCertsToDss(aRevocInfo.getCertificateChain()) || dirty;

		return dirty;
	}

	private boolean addCertsToDss(List<X509Certificate> someCerts)
	{
		boolean dirty = false;
		for (java.security.cert.Certificate cert : someCerts)
		{
			// Adds each certificate only once, so running the handler on a PDF twice adds no
			// copies.
			if (!dss.getCerts().contains(cert))
			{
				dss.getCerts().add(cert);
				dirty = true;
			}
		}
		return dirty;
	}

	public void close()
	{
		// delete tmp file
		FileUtils.deleteQuietly(tmpFile);

		// close output stream
		IOUtils.closeQuietly(out);

		// close pdf file
		pdfFile.close();

		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}

}
