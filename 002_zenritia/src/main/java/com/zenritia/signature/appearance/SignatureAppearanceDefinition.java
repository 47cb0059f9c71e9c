package com.zenritia.signature.appearance;

import java.io.Serializable;

/**
 * The layout definition of the custom appearance modes (4 to 9), a type of another part of the
 * product. Here the signature appearance only carries it: the signing code draws these modes with
 * OpenPDF's own layout.
 */
public class SignatureAppearanceDefinition implements Serializable {
	/**
	 * Fixed at 1, so serialized instances stay readable while the class declares no fields.
	 */
	private static final long serialVersionUID = 1L;
}
