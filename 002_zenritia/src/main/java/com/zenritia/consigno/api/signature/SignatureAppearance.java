/*
 * Holds the settings for drawing a visible signature: the target field names, a main image and an
 * optional extra image stored as bytes, custom text and alignment, fonts and sizing limits for the
 * signer name, and an optional appearance definition. Images given as files are decoded and
 * re-encoded through ImageIO into bytes. The graphic getters turn those bytes back into an Image
 * on each call, returning null rather than throwing. Field names live in a list that is created
 * lazily, and the single-name setter appends rather than replaces. Equality and hashing look only
 * at the two image arrays, the rotation and the field names.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.zenritia.consigno.api.PDFSignatureAppearance;
import com.zenritia.signature.appearance.SignatureAppearanceDefinition;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureAppearance {

  private static final Logger LOGGER = LoggerFactory.getLogger(SignatureAppearance.class);

  /**
   * Created lazily; a constructor that takes a field name puts it first, and the first entry is
   * the name getSignatureFieldName returns.
   */
  private List<String> signatureFieldNames;
  private byte[] image;
  private byte[] customSignatureImg;
  /**
   * Final and zero, so getRotation always returns 0 and rotation never makes two instances differ
   * in equals.
   */
  private final int rotation = 0;
  private String customText;

  // txt alignment
  private String vAlignText = "Top";
  private String hAlignText = "Left";
  /**
   * -1 marks "not set", which makes getRenderingMode pick a value based on customText instead.
   */
  private int renderingMode = -1;

  private float signatureImgWidth;
  private Dimension dimension;

  // name font informations
  private String name;
  private String description;
  private Font descriptionFont;
  private Font nameFont;
  private SimpleDateFormat dateFormat;
  private int maxNameLength;
  private float signerNameWidthPercentage = .7f;
  private float signerNameHeightPercentage = .5f;
  /**
   * Default font size bounds of 5.5 and 12, returned unchanged until a setter replaces them.
   */
  private float fontMinSize = 5.5f;
  private float fontMaxSize = 12f;

  private SignatureAppearanceDefinition signatureAppearanceDefinition;

  public SignatureAppearance() {}

  public SignatureAppearance(final String aFieldName, final byte[] anImage) {
    addSignatureFieldName(aFieldName);
    image = anImage;
  }

  /**
   * Rejects null with an IllegalArgumentException. The image is read after converting the
   * appearance's image URL to a File, so a URL that is not a file location gives a null File and
   * leaves the image null.
   */
  public SignatureAppearance(final PDFSignatureAppearance app) {
    if (app == null) {
      throw new IllegalArgumentException();
    }
    addSignatureFieldName(app.getFieldName());
    final File imageFile = FileUtils.toFile(app.getImage());
    image = getImage(imageFile);
  }

  public SignatureAppearance(final String aFieldName, final File anImageFile) {
    addSignatureFieldName(aFieldName);
    image = getImage(anImageFile);
  }

  public void setImage(final File anImageFile) {
    image = getImage(anImageFile);
  }

  /**
   * Re-encodes the decoded pixels rather than copying the file's raw bytes. Returns null for a
   * null or absent file, and for any exception while reading or writing, after logging it.
   */
  private byte[] getImage(final File anImageFile) {
    if (anImageFile == null || !anImageFile.exists()) {
      return null;
    }
    try {
      try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        final BufferedImage bufferedImage = ImageIO.read(anImageFile);
        // Non-opaque images go to PNG so the alpha channel survives. Opaque ones are written in
        // the format named by the file extension, e.g. "Logo.JPG" is written as "jpg". If ImageIO
        // has no writer for that extension it writes nothing, and an empty array comes back.
        if (bufferedImage.getTransparency() != Transparency.OPAQUE) {
          // Images with transparency are written as PNG to keep it
          ImageIO.write(bufferedImage, "png", baos);
        } else {
          final String fileExtension = FilenameUtils.getExtension(anImageFile.getName());
          ImageIO.write(bufferedImage, fileExtension.toLowerCase(), baos);
        }
        baos.flush();
        return baos.toByteArray();
      }
    } catch (final Exception e) {
      LOGGER.error("An error occurred while reading the image", e);
      return null;
    }
  }

  public byte[] getCustomSignatureImg() {
    return this.customSignatureImg;
  }

  public void setCustomSignatureImg(final byte[] aCustomSignatureImg) {
    customSignatureImg = aCustomSignatureImg;
  }
  
  /**
   * Decodes standard Base64, not the URL-safe or MIME variants, and a blank string clears the
   * image. Input that is not valid Base64 throws IllegalArgumentException, which this method does
   * not catch.
   */
  public void setCustomSignatureImg(final String aBase64Logo) {
    if (StringUtils.isNotBlank(aBase64Logo)) {
      try {
        customSignatureImg = Base64.getDecoder().decode(aBase64Logo.getBytes("UTF-8"));
      } catch (final UnsupportedEncodingException e) {
        LOGGER.error("An error occurred while reading the custom image", e);
        customSignatureImg = null;
      }
    } else {
      customSignatureImg = null;
    }
  }

  @Override
  public String toString() {
    return "SignatureAppearance [signatureFieldNames=" + this.signatureFieldNames + "]";
  }

  /**
   * Uses the same four members as equals, so equal instances hash alike, and the arrays are hashed
   * by content. Text, fonts, dimension and the other settings play no part in the result.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(image);
    result = prime * result + Arrays.hashCode(customSignatureImg);
    result = prime * result + this.rotation;
    result = prime * result + ((signatureFieldNames == null) ? 0 : signatureFieldNames.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SignatureAppearance other = (SignatureAppearance) obj;
    if (!Arrays.equals(image, other.image)) {
      return false;
    }
    if (!Arrays.equals(customSignatureImg, other.customSignatureImg)) {
      return false;
    }
    if (rotation != other.getRotation()) {
      return false;
    }
    if (signatureFieldNames == null) {
      if (other.signatureFieldNames != null) {
        return false;
      }
    } else if (!signatureFieldNames.equals(other.signatureFieldNames)) {
      return false;
    }
    return true;
  }

  /**
   * Never returns null: on the first call it creates and stores an empty list, so callers may add
   * to the returned list directly.
   */
  public List<String> getSignatureFieldNames() {
    if (signatureFieldNames == null) {
      signatureFieldNames = new ArrayList<>();
    }
    return signatureFieldNames;
  }

  public void setSignatureFieldNames(final List<String> signatureFieldNames) {
    this.signatureFieldNames = signatureFieldNames;
  }

  /**
   * Duplicates and null values are appended as given.
   */
  public void addSignatureFieldName(final String value) {
    if (signatureFieldNames == null) {
      signatureFieldNames = new ArrayList<>();
    }
    signatureFieldNames.add(value);
  }

  public String getSignatureFieldName() {
    if (signatureFieldNames != null && !signatureFieldNames.isEmpty()) {
      return signatureFieldNames.get(0);
    }
    return null;
  }

  /**
   * Appends rather than replaces, so calling it twice leaves two names and getSignatureFieldName
   * still returns the first one.
   */
  public void setSignatureFieldName(final String value) {
    addSignatureFieldName(value);
  }

  public void setRenderingMode(final int aRenderingMode) {
    renderingMode = aRenderingMode;
  }

  /**
   * An explicit setting wins. Otherwise non-blank custom text yields 10, and anything else yields
   * 3.
   */
  public int getRenderingMode() {
    if (renderingMode != -1) {
      return renderingMode;
    }
    if (StringUtils.isNotBlank(customText)) {
      return 10;
    }
    return 3;
  }

  public String gethAlignText() {
    return hAlignText;
  }

  public void sethAlignText(final String hAlignText) {
    this.hAlignText = hAlignText;
  }

  public String getvAlignText() {
    return vAlignText;
  }

  public void setvAlignText(final String vAlignText) {
    this.vAlignText = vAlignText;
  }

  /**
   * Builds a fresh Image from the stored bytes on every call. Bytes the library cannot read are
   * logged as a warning and yield null.
   */
  public Image getSignatureGraphic() {
    if (image == null) {
      return null;
    }
    try {
      return Image.getInstance(image);
    } catch (final Exception e) {
      LOGGER.warn("An error occurred while trying to read the image", e);
      return null;
    }
  }

  /**
   * Handles the extra image set through setCustomSignatureImg the same way: null when absent or
   * unreadable.
   */
  public Image getCustomSignatureImgGraphic() {
    try {
      if (getCustomSignatureImg() == null) {
        return null;
      }
      return Image.getInstance(getCustomSignatureImg());
    } catch (final Exception e) {
      LOGGER.warn("An error occurred while trying to read the image", e);
      return null;
    }
  }

  public int getRotation() {
    return this.rotation;
  }

  public String getCustomText() {
    return customText;
  }

  public void setCustomText(final String customText) {
    this.customText = customText;
  }

  public Dimension getDimension() {
    return dimension;
  }

  public SimpleDateFormat getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(final SimpleDateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  public String getName() {
    return name;
  }

  public void setName(final String aName) {
    this.name = aName;
  }

  public Font getNameFont() {
    return nameFont;
  }

  public void setNameFont(final Font nameFont) {
    this.nameFont = nameFont;
  }

  public float getSignatureImgWidth() {
    return signatureImgWidth;
  }

  public void setSignatureImgWidth(final float signatureImgWidth) {
    this.signatureImgWidth = signatureImgWidth;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public Font getDescriptionFont() {
    return descriptionFont;
  }

  public void setDescriptionFont(final Font descriptionFont) {
    this.descriptionFont = descriptionFont;
  }

  public int getMaxNameLength() {
    return maxNameLength;
  }

  public void setMaxNameLength(final int maxNameLength) {
    this.maxNameLength = maxNameLength;
  }

  public float getSignerNameWidthPercentage() {
    return signerNameWidthPercentage;
  }

  public void setSignerNameWidthPercentage(final float aSignerNameWidthPercentage) {
    this.signerNameWidthPercentage = aSignerNameWidthPercentage;
  }

  public float getSignerNameHeightPercentage() {
    return signerNameHeightPercentage;
  }

  public void setSignerNameHeightPercentage(final float aSignerNameHeightPercentage) {
    this.signerNameHeightPercentage = aSignerNameHeightPercentage;
  }

  public float getFontMinSize() {
    return fontMinSize;
  }

  public void setFontMinSize(final float aFontMinSize) {
    this.fontMinSize = aFontMinSize;
  }

  public float getFontMaxSize() {
    return fontMaxSize;
  }

  public void setFontMaxSize(final float aFontMaxSize) {
    this.fontMaxSize = aFontMaxSize;
  }

  public SignatureAppearanceDefinition getSignatureAppearanceDefinition() {
    return signatureAppearanceDefinition;
  }

  public void setSignatureAppearanceDefinition(
      final SignatureAppearanceDefinition aSignatureAppearanceDefinition) {
    signatureAppearanceDefinition = aSignatureAppearanceDefinition;
  }
}
