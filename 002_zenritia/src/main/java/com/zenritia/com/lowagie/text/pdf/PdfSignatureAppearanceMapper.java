package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.consigno.api.signature.SignatureAppearance;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts a SignatureAppearance on OpenPDF's signature appearance, which knows the render modes 0 to 3
 * only. The text, the signature image and the logo of every mode are kept, on OpenPDF's own layout:
 * <ul>
 * <li>0 description, 1 signer name and description: as in OpenPDF, the text replacing the
 * description when there is one;</li>
 * <li>2 image and description, 3 image alone: as in OpenPDF, the description alone when there is
 * no image;</li>
 * <li>4 to 9 (layouts of a custom appearance definition): the name and the description as text,
 * beside the image when there is one;</li>
 * <li>10 custom text: the text, beside the image when there is one.</li>
 * </ul>
 * The logo (custom signature image) is the background of the text layer.
 */
public class PdfSignatureAppearanceMapper {

	/**
	 * Holds static methods only.
	 */
	private PdfSignatureAppearanceMapper() {
	}

	/**
	 * @param aText the text to show (e.g. the resolved custom text); null for the mode's default
	 */
	public static void apply(PdfSignatureAppearance anAppearance, SignatureAppearance aSignatureAppearance, String aText) {
		int mode = aSignatureAppearance.getRenderingMode();
		Image graphic = aSignatureAppearance.getSignatureGraphic();
		String text = aText;
		int render;
		// Mode 1 keeps its mode; no image is set for it further down.
		if (mode == PdfSignatureAppearance.SignatureRenderNameAndDescription) {
			render = mode;
		} else if (mode == PdfSignatureAppearance.SignatureRenderGraphic) {
			// Mode 3 without an image shows the description instead of an empty field.
			render = graphic != null ? mode : PdfSignatureAppearance.SignatureRenderDescription;
		} else if (mode == PdfSignatureAppearance.SignatureRenderGraphicAndDescription || mode >= 4) {
			render = graphic != null ? PdfSignatureAppearance.SignatureRenderGraphicAndDescription
					: PdfSignatureAppearance.SignatureRenderDescription;
		} else {
			// Mode 0 and any negative mode render the description.
			render = PdfSignatureAppearance.SignatureRenderDescription;
		}
		if (mode >= 4 && mode <= 9) {
			// Blank parts are dropped: name "A" with no description joins to "A\n" and trims to
			// "A"; both blank give null.
			String nameAndDescription = StringUtils.trimToNull(StringUtils.join(new String[] {
					StringUtils.trimToNull(aSignatureAppearance.getName()),
					StringUtils.trimToNull(aSignatureAppearance.getDescription()) }, '\n'));
			// With neither name nor description, the given text or OpenPDF's default stays.
			if (nameAndDescription != null) {
				text = nameAndDescription;
			}
			// The description font wins over the name font.
			Font font = aSignatureAppearance.getDescriptionFont() != null ? aSignatureAppearance.getDescriptionFont()
					: aSignatureAppearance.getNameFont();
			if (font != null) {
				anAppearance.setLayer2Font(font);
			}
		}
		anAppearance.setRender(render);
		// Only modes 2 and 3 receive the signature image.
		if (render != PdfSignatureAppearance.SignatureRenderDescription
				&& render != PdfSignatureAppearance.SignatureRenderNameAndDescription) {
			anAppearance.setSignatureGraphic(graphic);
		}
		if (text != null) {
			anAppearance.setLayer2Text(text);
		}
		Image logo = aSignatureAppearance.getCustomSignatureImgGraphic();
		if (logo != null) {
			anAppearance.setImage(logo);
		}
	}
}
