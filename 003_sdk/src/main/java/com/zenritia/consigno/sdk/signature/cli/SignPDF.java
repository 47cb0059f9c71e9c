/*
 * Signs a PDF with a key held by a device, run either as the signpdf command or as the signPDF
 * daemon action. The options live in annotated fields. The command line fills them, or handleInput
 * fills them from a map, and execute reads them only from those fields. The document is signed
 * into a temporary file. When pades is set, a second pass writes a DSS-updated copy into another
 * temporary file. The result is then published to the requested output and deleted. The injected
 * PDFSignature is configured before each operation, and the device is released after signing,
 * whether signing succeeded or failed.
 */
package com.zenritia.consigno.sdk.signature.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.credentials.NullSecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.StringSecureCredentials;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.CLIUtils;
import com.zenritia.consigno.sdk.core.utils.CustomFileInputStream;
import com.zenritia.consigno.sdk.provider.entrust.credentials.UALSecureCredentials;
import com.zenritia.consigno.sdk.signature.pdf.HorizontalAlignment;
import com.zenritia.consigno.sdk.signature.pdf.PDFCertificationLevel;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignature;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureAppearance;
import com.zenritia.consigno.sdk.signature.pdf.VerticalAlignment;
import com.zenritia.consigno.sdk.signature.utils.ImageUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "signpdf", args = false,
        desc = "Signs a PDF.")
@Daemon(uri = "consigno-pdf", action = "signPDF", exchangeType = Map.class)
public class SignPDF implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger(SignPDF.class);

    private static final String H_ALIGN_TEXT = "hAlignText";
    private static final String V_ALIGN_TEXT = "vAlignText";

    /**
     * These lower-case forms serve as the command-line option names below, while handleInput reads
     * the camel-case keys vAlignText and hAlignText as literals.
     */
    private static final String HALIGNTEXT = "haligntext";
    private static final String VALIGNTEXT = "valigntext";

    @Autowired
    PDFSignature pdfSignature;

    @Autowired
    DeviceFactoryRegistry deviceRegistryFactory;

    /**
     * The device identifier is passed to the factory that the registry returns for deviceType;
     * both options are required.
     */
    @CLIOption(name = "device", required = true)
    String device;

    @CLIOption(name = "devicetype", required = true)
    String deviceType;

    /**
     * A blank value means no credentials and the literal "ask" opens a password dialog. Any other
     * value, such as "creds.ual", is opened as a file and loaded into UALSecureCredentials.
     */
    @CLIOption(name = "password")
    String password;

    @CLIOption(name = "in", required = true)
    String in;

    @CLIOption(name = "out", required = true)
    String out;

    @CLIOption(name = "reason")
    String reason;

    @CLIOption(name = "fieldname")
    String fieldname;

    @CLIOption(name = "img")
    String img;

    @CLIOption(name = "customtext")
    String customText;

    @CLIOption(name = "certificationlevel")
    String certificationLevel;

    /**
     * When true, execute clears embedRevInfo and, after signing, runs a DSS update pass over the
     * signed file.
     */
    @CLIOption(name = "pades")
    boolean useDss = false;

    @CLIOption(name = "embedrevocationinfo")
    boolean embedRevInfo = true;

    /**
     * Optional. execute upper-cases it and maps it onto VerticalAlignment, using TOP when it is
     * blank.
     */
    @CLIOption(name = VALIGNTEXT)
    String vAlignText;

    @CLIOption(name = HALIGNTEXT)
    String hAlignText;

    /**
     * Returns code 0 with "OK" on success. Every failure is logged and returned as an
     * ActionResponse wrapping an SdkException instead of being thrown.
     */
    public ActionResponse execute() {
        File wrk = null;
        InputStream input = null;
        OutputStream output = null;
        IDevice actualDevice = null;

        // PAdES (DSS update) takes precedence over embedding revocation info
        if (useDss) {
            // This overwrites the field, so the value passed to configure below is false whenever
            // pades is set, whatever embedrevocationinfo said.
            embedRevInfo = false;
        }

        try {
            // Init tmp work file that receives the signed document.
            wrk = File.createTempFile("csa_tmp_output_" + getClass().getName(), ".pdf");
            // Paths that return early, such as a device or credential error, leave the file to
            // this exit-time cleanup.
            wrk.deleteOnExit();

            // Init input stream
            input = CLIUtils.getInputStream(in);

            // Init output stream
            output = new FileOutputStream(wrk);

            // Init device factory
            IDeviceFactory deviceFactory = deviceRegistryFactory.getFactory(this.deviceType);

            // Open device
            try {
                // On failure this returns at once. The finally block still closes both streams,
                // and actualDevice stays null, so no release is attempted.
                actualDevice = deviceFactory.createDevice(this.device);
            } catch (SdkException e) {
                logger.error("Error occured while creating device.", e);
                return new ActionResponse(e);
            }

            // Configure signature
            SecureCredentials creds = null;
            // For example, null or "  " gives NullSecureCredentials, "ask" prompts with
            // askForPassword, and a file path is read as UAL credentials. A failure to open or
            // read that file returns UAL_CREATE_ERROR.
            if (StringUtils.isBlank(password)) {
                creds = new NullSecureCredentials();
            } else if ("ask".equals(password)) {
                creds = new StringSecureCredentials(askForPassword());
            } else {
                try {
                    creds = new UALSecureCredentials(new FileInputStream(new File(password)));
                } catch (Exception e) {
                    logger.error("Error occured while creating ual from file {}.", password, e);
                    return new ActionResponse(new SdkException(SdkError.UAL_CREATE_ERROR, e));
                }
            }
            // The streams, device, credentials, reason and revocation flag go to the shared
            // PDFSignature here, before the optional appearance and certification settings and the
            // sign call.
            pdfSignature.configure(input, output, actualDevice, creds, reason, embedRevInfo);

            // An appearance is built only when a field name is given; otherwise img, customText
            // and both alignments are ignored.
            if (StringUtils.isNotBlank(fieldname)) {
                PDFSignatureAppearance appearance = new PDFSignatureAppearance(fieldname);
                appearance.setImage(ImageUtils.getImageFromDataURI(img));
                appearance.setCustomText(customText);
                // For example, a null vAlignText makes firstNonBlank return "TOP", giving
                // VerticalAlignment.TOP, and "bottom" becomes "BOTTOM". A name that matches no
                // constant makes valueOf throw IllegalArgumentException, which the outer catch
                // turns into an error response.
                appearance.setvAlignText(VerticalAlignment.valueOf(
                        StringUtils.firstNonBlank(vAlignText, VerticalAlignment.TOP.name()).toUpperCase()));
                appearance.sethAlignText(HorizontalAlignment.valueOf(
                        StringUtils.firstNonBlank(hAlignText, HorizontalAlignment.LEFT.name()).toUpperCase()));
                pdfSignature.setSignatureAppearance(appearance);
            }

            // When this is blank, setCertificationLevel is not called; otherwise the string goes
            // to PDFCertificationLevel.fromEnumName.
            if (StringUtils.isNotBlank(certificationLevel)) {
                pdfSignature.setCertificationLevel(PDFCertificationLevel.fromEnumName(certificationLevel));
            }

            // Sign document
            pdfSignature.sign();
        } catch (Exception e) {
            logger.error("Error occured while signing PDF.", e);
            // The partial signed file is removed now instead of waiting for JVM exit.
            FileUtils.deleteQuietly(wrk);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // Closing output here, on every path, finishes writing wrk before the DSS pass below
            // reopens it as input.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            if (actualDevice != null) {
                try {
                    actualDevice.release();
                } catch (SdkException e) {
                    logger.error("Problem while releasing device", e);
                }
            }
        }

        // This second pass runs only with pades. It reads the signed file back and writes a
        // DSS-updated copy to a new temp file, which then replaces wrk as the file to publish.
        File upgradedTmpFile = null;
        if (useDss) {
            try {
                upgradedTmpFile = File.createTempFile("csa_tmp_output_" + getClass().getName(), ".pdf");
                upgradedTmpFile.deleteOnExit();

                //Init input stream
                input = new CustomFileInputStream(wrk);

                //Init output stream
                output = new FileOutputStream(upgradedTmpFile);

                //Cofigure pdf signature
                pdfSignature.configure(input, output);

                // Update DSS
                pdfSignature.updateDss();

                // Point temp file to the upgraded file
                wrk = upgradedTmpFile;
            } catch (Exception e) {
                logger.error("An error occured while updating DSS.", e);
                FileUtils.deleteQuietly(upgradedTmpFile);
                return new ActionResponse(SdkException.fromException(e));
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }

        // Copy result file to CLI output
        try {
            // wrk holds either the signed file or, with pades, the DSS-updated copy. It is deleted
            // in finally whether publishing succeeds or fails.
            CLIUtils.publishResponse(wrk, out);
        } catch (Exception e) {
            logger.error("Error occured while copying work file to output " + out, e);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // Delete temp file
            FileUtils.deleteQuietly(wrk);
        }
        
        return new ActionResponse(0, "OK");
    }

    /**
     * Shows an OK/Cancel dialog holding a password field and returns the typed characters.
     * JOptionPane.createDialog builds a modal dialog, so setVisible blocks until the user closes
     * it.
     */
    private char[] askForPassword() {
        JPasswordField jpf = new JPasswordField();
        JOptionPane jop = new JOptionPane(jpf, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = jop.createDialog("Password:");
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Focus is requested through invokeLater once the dialog is shown, so the field
                // gets keyboard focus after the window appears and the user can type at once.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        jpf.requestFocusInWindow();
                    }
                });
            }
        });
        dialog.setVisible(true);
        int result = (Integer) jop.getValue();
        dialog.dispose();
        char[] password = null;
        // Any choice other than OK, such as Cancel, leaves the returned array null.
        if (result == JOptionPane.OK_OPTION) {
            password = jpf.getPassword();
        }
        return password;
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        device = (String) DaemonUtils.getRequiredProperty(anInput, "device");
        deviceType = (String) DaemonUtils.getRequiredProperty(anInput, "deviceType");
        password = (String) DaemonUtils.getProperty(anInput, "password");
        in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
        reason = (String) anInput.get("reason");
        fieldname = (String) anInput.get("fieldname");
        img = (String) anInput.get("img");
        customText = (String) anInput.get("customText");

        vAlignText = (String) anInput.get("vAlignText");
        hAlignText = (String) anInput.get("hAlignText");

        certificationLevel = (String) anInput.get("certificationLevel");

        if (anInput.get("pades") != null) {
            useDss = (Boolean) anInput.get("pades");
        }
        if (anInput.get("embedrevocationinfo") != null) {
            embedRevInfo = (Boolean) anInput.get("embedrevocationinfo");
        }

        return execute();
    }

}
