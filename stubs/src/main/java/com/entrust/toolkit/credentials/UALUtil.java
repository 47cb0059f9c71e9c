// Stand-in for com.entrust.toolkit.credentials.UALUtil of the Entrust Java Toolkit (not served).
// A UAL seals a password with AES-GCM under a per-user key kept in a file readable only by its
// owner: ${user.home}/.standin/ual.key, or the file named by the system property standin.ual.key.
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UALException;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Binds a password to this user on this machine (a UAL, written as one line of ASCII text) and
 * opens it again.
 */
public final class UALUtil {

	private static final String HEADER = "UAL1:";
	private static final SecureRandom RANDOM = new SecureRandom();

	private UALUtil() {
	}

	/**
	 * Seals the password for this user and writes the UAL to the stream (left open).
	 */
	public static void bind(SecureStringBuffer password, OutputStream out) throws UALException {
		char[] chars = password.toCharArray();
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] plain = new byte[encoded.remaining()];
		encoded.get(plain);
		try {
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, userKey(true), iv);
			byte[] sealed = cipher.doFinal(plain);
			Base64.Encoder b64 = Base64.getEncoder();
			out.write((HEADER + b64.encodeToString(iv) + ":" + b64.encodeToString(sealed)).getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException | GeneralSecurityException e) {
			throw new UALException("The UAL cannot be written: " + e.getMessage(), e);
		} finally {
			Arrays.fill(chars, '\0');
			Arrays.fill(plain, (byte) 0);
			Arrays.fill(encoded.array(), (byte) 0);
		}
	}

	/**
	 * Reads a UAL and opens it with this user's key.
	 *
	 * @throws UALException when the UAL is unreadable, was made by another user or elsewhere, or
	 *             was altered
	 */
	public static ExtractedUALData extractPassword(InputStream in) throws UALException {
		byte[] plain = null;
		try {
			String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
			String[] parts = text.startsWith(HEADER) ? text.substring(HEADER.length()).split(":") : new String[0];
			if (parts.length != 2) {
				throw new UALException("Not a UAL", null);
			}
			Base64.Decoder b64 = Base64.getDecoder();
			plain = cipher(Cipher.DECRYPT_MODE, userKey(false), b64.decode(parts[0])).doFinal(b64.decode(parts[1]));
			CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
			char[] chars = new char[decoded.remaining()];
			decoded.get(chars);
			SecureStringBuffer password = new SecureStringBuffer(chars);
			Arrays.fill(chars, '\0');
			Arrays.fill(decoded.array(), '\0');
			return new ExtractedUALData(password);
		} catch (NoSuchFileException e) {
			throw new UALException("This user has no UAL key: the UAL was made by another user or machine", e);
		} catch (GeneralSecurityException e) {
			throw new UALException("The UAL was made by another user or machine, or was altered", e);
		} catch (IOException | IllegalArgumentException e) {
			throw new UALException("The UAL cannot be read: " + e.getMessage(), e);
		} finally {
			if (plain != null) {
				Arrays.fill(plain, (byte) 0);
			}
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		cipher.updateAAD(HEADER.getBytes(StandardCharsets.US_ASCII));
		Arrays.fill(key, (byte) 0);
		return cipher;
	}

	/**
	 * @param create whether to make the key file (owner-only) when it is missing
	 * @return this user's 256-bit key
	 */
	private static byte[] userKey(boolean create) throws IOException {
		String setting = System.getProperty("standin.ual.key");
		Path path = setting != null ? Paths.get(setting) : Paths.get(System.getProperty("user.home"), ".standin", "ual.key");
		if (create && !Files.exists(path)) {
			byte[] key = new byte[32];
			RANDOM.nextBytes(key);
			boolean posix = path.getFileSystem().supportedFileAttributeViews().contains("posix");
			Path parent = path.toAbsolutePath().getParent();
			try {
				if (!Files.isDirectory(parent)) {
					if (posix) {
						Files.createDirectories(parent, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
					} else {
						Files.createDirectories(parent);
					}
				}
				if (posix) {
					Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				} else {
					Files.createFile(path);
					File file = path.toFile();
					file.setReadable(false, false);
					file.setWritable(false, false);
					file.setReadable(true, true);
					file.setWritable(true, true);
				}
				Files.write(path, key);
			} catch (FileAlreadyExistsException e) {
				// made meanwhile by another process: use that one
			} finally {
				Arrays.fill(key, (byte) 0);
			}
		}
		byte[] key = Files.readAllBytes(path);
		if (key.length != 32) {
			throw new IOException("The UAL key file " + path + " is damaged");
		}
		return key;
	}
}
