/*
 * Turns a URI string into readable bytes and sends produced output to a destination URI.
 * getInputStream handles three kinds of input: it decodes data URIs in memory, downloads http and
 * https addresses through ProxyFriendlyHttpClient into a named in-memory stream, and opens
 * anything else as a local file. Decode and download failures are logged and give null. The
 * publishResponse overloads copy or write to a local path, or POST to an HTTP address; there a
 * non-2xx status reaches the caller as a ClientProtocolException. Each HTTP call opens and closes
 * its own client.
 */
package com.zenritia.consigno.sdk.core.utils;

import com.zenritia.consigno.api.utils.ProxyFriendlyHttpClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(CLIUtils.class);

	private CLIUtils() {
		
	}
	
	public static final InputStream getInputStream(final String aUri) throws Exception {

		if (StringUtils.isBlank(aUri))
			throw new IllegalArgumentException("Argument required");
		
		// Any value starting with "http" takes the HTTP branch; anything else is read as either a
		// data URI or a file path.
		if (!aUri.startsWith("http") && !aUri.startsWith("https")) {
			
			if(DataURIUtils.isDataURI(aUri)) {
				try {
					return new ByteArrayInputStream(DataURIUtils.toByteArray(aUri));
				} catch(Exception e) {
					// Only the first 20 characters are logged, so a large base64 payload does not
					// flood the log; the caller then receives null.
					logger.error("An error occurred while decoding base64 Input : " + aUri.substring(0, Math.min(20, aUri.length())) + "...", e);
				}
				return null;
				
			}
			// A missing or unreadable file throws FileNotFoundException out of this method instead
			// of returning null.
			return new CustomFileInputStream(new File(aUri));
		}

		try (ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient()) {

			final HttpGet httpget = new HttpGet(aUri);

			ResponseHandler<InputStream> responseHandler = new ResponseHandler<InputStream>() {
				@Override
				public InputStream handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					int status = response.getStatusLine().getStatusCode();
					if (status >= 200 && status < 300) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							// The body is copied into memory so the returned stream stays readable
							// after the client is closed at the end of the try block.
							byte[] content = EntityUtils.toByteArray(entity);
							FileByteArrayInputStream stream = new FileByteArrayInputStream(content);
							
							// Take the quoted file name from the Content-Disposition header, if any
							Header contentDisposition = response.getFirstHeader("Content-Disposition");
							if (contentDisposition != null && contentDisposition.getValue() != null) {
								if (contentDisposition.getValue().indexOf("filename=") >= 0) {
									// For attachment; filename="report.pdf" the capture group
									// yields report.pdf.
									String fileName = contentDisposition.getValue().replaceFirst("(?i)^.*filename=\"([^\"]+)\".*$", "$1");
									if (StringUtils.isNotBlank(fileName)) {
										stream.setFileName(fileName);
									}
								}
							}
							return stream;
						}
						throw new IOException("No entity found: " + status);
					} else {
						throw new ClientProtocolException("Unexpected response status: " + status);
					}
				}
			};

			return httpClient.execute(httpget, responseHandler);
		} catch (Exception e) {
			// Non-2xx statuses, an empty body and connection errors all end here, so the method
			// returns null for each of them.
			logger.error("An error occurred while fetching http response from: " + aUri, e);
		}
		return null;
	}

	public static final void publishResponse(final File aFile, final String anOutputUri) throws Exception {
		
		if (StringUtils.isBlank(anOutputUri))
			throw new IllegalArgumentException("Argument required");

		if (!anOutputUri.startsWith("http") && !anOutputUri.startsWith("https")) {
			
			File destination = new File(anOutputUri);
			// An existing directory receives a copy under the source file's own name; any other
			// path is taken as the target file and overwritten.
			if (destination.exists() && destination.isDirectory()) {
				FileUtils.copyFileToDirectory(aFile, destination);
			} else {
				FileUtils.copyFile(aFile, destination);
			}
		} else {

			try (ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient()) {

				final HttpPost httppost = new HttpPost(anOutputUri);

				final FileBody file = new FileBody(aFile);
				// The upload is a multipart body with a single part named "file", which carries
				// the file's name.
				final HttpEntity entity = MultipartEntityBuilder.create().addPart("file", file).build();

				httppost.setEntity(entity);

				ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
					@Override
					public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status >= 200 && status < 300) {
							return status;
						} else {
							throw new ClientProtocolException("Unexpected response status: " + status);
						}
					}
				};

				// The returned status is discarded; only the handler's exception for a non-2xx
				// status matters, and it is not caught here.
				httpClient.execute(httppost, responseHandler);
			}
		}
	} 
	
	/**
	 * Encodes the image with ImageIO in the given format, such as "png", and hands the bytes to
	 * the byte-array overload; if no writer supports the format, ImageIO.write returns false and
	 * an empty array is published.
	 */
	public static final void publishResponse(final BufferedImage aContent, String outputFormat, final String anOutputUri) throws Exception {

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ImageIO.write(aContent, outputFormat, baos);
			publishResponse(baos.toByteArray(), anOutputUri);
		}
		
	}
	
	public static final void publishResponse(final byte[] aContent, final String anOutputUri) throws Exception {
		
		if (StringUtils.isBlank(anOutputUri))
			throw new IllegalArgumentException("Argument required");
		
		if (!anOutputUri.startsWith("http") && !anOutputUri.startsWith("https")) {
			// Writes the bytes to the path, creating missing parent directories and replacing any
			// existing file.
			FileUtils.writeByteArrayToFile(new File(anOutputUri), aContent);
		} else {
			
			try (ProxyFriendlyHttpClient httpClient = new ProxyFriendlyHttpClient()) {

				final HttpPost httppost = new HttpPost(anOutputUri);

				// The raw bytes form the whole request body, unlike the multipart upload used for
				// files.
				final HttpEntity entity = new ByteArrayEntity(aContent);
				
				httppost.setEntity(entity);

				ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
					@Override
					public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status >= 200 && status < 300) {
							return status;
						} else {
							throw new ClientProtocolException("Unexpected response status: " + status);
						}
					}
				};

				// As with the file upload, a non-2xx status throws to the caller.
				httpClient.execute(httppost, responseHandler);
			}
		}
	}


}
