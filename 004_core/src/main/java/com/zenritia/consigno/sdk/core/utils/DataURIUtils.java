/*
 * Converts between data URIs or plain base64 and images or raw bytes. Encoding always writes PNG
 * with the data:image/png;base64, prefix. Decoding ignores the media type and base64-decodes
 * whatever follows the first comma.
 */
package com.zenritia.consigno.sdk.core.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class DataURIUtils {
	
	private DataURIUtils() {
		
	}
	
	/**
	 * Case-sensitive prefix test; the argument must not be null.
	 */
	public static boolean isDataURI(String aDataURI) {
		return aDataURI.startsWith("data:");
	}

	/**
	 * ImageIO.read gives null when no installed reader recognises the decoded bytes.
	 */
	public static BufferedImage fromDataURI(String aDataURI) {
		byte[] decoded = toByteArray(aDataURI);
		try (ByteArrayInputStream in = new ByteArrayInputStream(decoded)) {
			return ImageIO.read(in);
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reads the stream to its end without closing it, and labels the bytes as PNG without
	 * inspecting them.
	 */
	public static String toDataImageURI(InputStream input) {
		try {
			final byte[] bytes = IOUtils.toByteArray(input);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public static String toDataImageURI(BufferedImage image) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", baos);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
	}
	
	public static String imageToBase64(BufferedImage image){
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", baos);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return Base64.getEncoder().encodeToString(baos.toByteArray());
	}
	
	public static byte[] toByteArray(String aDataURI) {
        // For data:image/png;base64,... the comma sits at index 21, so decoding starts at index
        // 22.
        int dataStartIndex = aDataURI.indexOf(',') + 1;
        if(dataStartIndex < 0) {
        	throw new IllegalStateException("Wrong data uri format: " + aDataURI);
        }
        String data = aDataURI.substring(dataStartIndex);
        // The basic decoder throws IllegalArgumentException on characters outside the standard
        // base64 alphabet.
        byte[] result = Base64.getDecoder().decode(data);
        return result;
	}
}
