/*
 * Turns text into the lowercase hex SHA-256 digest of its UTF-8 bytes.
 */
package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class CatalogUtils {

	/**
	 * @return SHA-256 des Textes als Hex-String
	 */
	public static String getHash(String text) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		StringBuffer buf = new StringBuffer();
		for (byte b : digest) {
			// %02x keeps leading zeros and prints a negative byte as unsigned, e.g. -1 gives ff,
			// so the result is always 64 characters.
			buf.append(String.format("%02x", b));
		}
		return buf.toString();
	}
}
