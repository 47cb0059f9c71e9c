/*
 * Data holder for a form field's name, page, rotation, subject and rectangle, with a containment
 * test against a page area and a clone that copies the rectangle.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.Rectangle;

import java.awt.geom.Rectangle2D;

public class PdfFormField {

	private String name;

	private int pageNumber;

	private int rotation;

	private Rectangle2D rectangle;

	private String subject;

	/**
	 * Treats the rectangle's Y as its top edge and Y minus height as its bottom, as in PDF space
	 * where y grows upward. Edges lying exactly on the area's border still count as inside.
	 * Example: Y=700 and height=50 span 650 to 700, which fits an area from 36 to 806. The
	 * rectangle must be set first.
	 */
	public boolean isInside(Rectangle aPageArea) {
		if (rectangle.getY() - rectangle.getHeight() < aPageArea.getBottom()) {
			return false;
		}
		if (rectangle.getY() > aPageArea.getTop()) {
			return false;
		}
		if (rectangle.getX() < aPageArea.getLeft()) {
			return false;
		}
		if (rectangle.getX() + rectangle.getWidth() > aPageArea.getRight()) {
			return false;
		}

		return true;
	}

	@Override
	public PdfFormField clone() {
		PdfFormField clone = new PdfFormField();

		clone.setName(name);
		clone.setPageNumber(pageNumber);
		// The rectangle is cloned so the copy can be moved without changing this field; the other
		// fields are primitives or strings.
		Rectangle2D r = (Rectangle2D) rectangle.clone();
		clone.setRectangle(r);
		clone.setRotation(rotation);
		clone.setSubject(subject);

		return clone;
	}

	@Override
	public String toString() {
		return "PdfFormField [name=" + name + ", pageNumber=" + pageNumber
				+ ", rotation=" + rotation + ", rectangle=" + rectangle + "]";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Rectangle2D getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle2D rectangle) {
		this.rectangle = rectangle;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
