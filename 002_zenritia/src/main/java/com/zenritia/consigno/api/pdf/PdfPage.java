/*
 * Describes one page's geometry: the raw media and crop boxes, versions of both adjusted for the
 * page rotation, and a paper format name and orientation taken from the rotated media box. All
 * values are fixed in the constructor.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.Rectangle;
import com.zenritia.consigno.api.utils.PageOrientation;
import com.zenritia.consigno.api.utils.PageSize;

public class PdfPage {

	private final int index;

	// Not affected by page rotation
	private final Rectangle mediaBox;

	private final Rectangle mediaBoxWithRotation;

	// Not affected by page rotation
	private final Rectangle cropBox;

	private final Rectangle cropBoxWithRotation;

	private final int rotation;

	private final String format;

	private PageOrientation orientation;

	public PdfPage(int aPageNumber, Rectangle aMediaBox, Rectangle aCropBox,
			int aRotation) {
		index = aPageNumber;
		mediaBox = aMediaBox;
		cropBox = aCropBox;
		rotation = aRotation;

		// The rotated media box must exist before the crop box is rotated, because the 90, 180 and
		// 270 cases read its width and height.
		mediaBoxWithRotation = internalGetMediaBoxWithRotation();
		cropBoxWithRotation = internalGetCropBoxWithRotation();

		// Format and orientation both use the rotated media box, so a portrait page rotated by 90
		// reports landscape. Example: a 595 by 842 box at the origin rotated 90 becomes 842 wide
		// and 595 tall, and right 842 exceeds top 595.
		format = PageSize.getInstance().getKeyValue(mediaBoxWithRotation);

		if (mediaBoxWithRotation.getRight() > mediaBoxWithRotation.getTop()) {
			orientation = PageOrientation.LANDSCAPE;
		} else {
			orientation = PageOrientation.PORTRAIT;
		}
	}

	public int getIndex() {
		return index;
	}

	public Rectangle getMediaBox() {
		return mediaBox;
	}
	
	// Coordinates are the media box, without rotation
	public Rectangle getCoords() {
		return mediaBox;
	}

	/**
	 * For 90 and 270 the upper-right corner is set to (height, width), which swaps the dimensions.
	 * Every other value, 0 and 180 included, returns the unrotated box itself.
	 */
	private Rectangle internalGetMediaBoxWithRotation() {
		switch (rotation) {
		case 90:
		case 270: {
			Rectangle r = new Rectangle(mediaBox.getLeft(), mediaBox.getBottom(),
					mediaBox.getHeight(), mediaBox.getWidth());
			return r;
		}
		default:
			return mediaBox;
		}
	}

	public Rectangle getCropBox() {
		return cropBox;
	}

	/**
	 * Maps the crop box into the coordinate space of the rotated media box. Example at 90, with
	 * rotated media height 595 and a crop box of left 10, bottom 20, width 500 and height 800: llx
	 * is 20, lly is 595-10-500=85, and the upper right is (820, 585). Unlisted rotations return
	 * the unrotated crop box.
	 */
	private Rectangle internalGetCropBoxWithRotation() {
		switch (rotation) {
		case 90: {
			float llx = cropBox.getBottom();
			float lly = mediaBoxWithRotation.getHeight() - cropBox.getLeft()
					- cropBox.getWidth();
			float urx = llx + cropBox.getHeight();
			float ury = lly + cropBox.getWidth();
			Rectangle r90 = new Rectangle(llx, lly, urx, ury);
			return r90;
		}
		case 180: {
			float llx = mediaBoxWithRotation.getWidth() - cropBox.getLeft()
					- cropBox.getWidth();
			float lly = mediaBoxWithRotation.getHeight() - cropBox.getBottom()
					- cropBox.getHeight();
			float urx = llx + cropBox.getWidth();
			float ury = lly + cropBox.getHeight();
			Rectangle r180 = new Rectangle(llx, lly, urx, ury);
			return r180;
		}
		case 270: {
			float llx = mediaBoxWithRotation.getWidth() - cropBox.getBottom()
					- cropBox.getHeight();
			float lly = cropBox.getLeft();
			float urx = llx + cropBox.getHeight();
			float ury = lly + cropBox.getWidth();
			Rectangle r270 = new Rectangle(llx, lly, urx, ury);
			return r270;
		}
		default:
			return cropBox;
		}
	}

	public int getRotation() {
		return rotation;
	}

	public String getFormat() {
		return format;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public Rectangle getMediaBoxWithRotation() {
		return mediaBoxWithRotation;
	}
	
	public Rectangle getCropBoxWithRotation() {
		return cropBoxWithRotation;
	}

	@Override
	public String toString() {
		return "Page [index=" + index + ", format=" + format + ", mediaBox="
				+ mediaBox + ", cropBox=" + cropBox + ", rotation=" + rotation
				+ ", orientation=" + orientation + "]";
	}
}
