/*
 * Computes MD5 over the UTF-8 bytes of a string; crypt builds on digest and writes each byte as
 * two hex digits.
 */
package com.bravano.vvportal.viewer.push.crypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests: the raw 16 bytes (AES keys) or 32 lower-case hex digits (device id).
 */
public class MD5 {

	public static byte[] digest(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			return md.digest(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of text.
	 */
	public static String crypt(String text) throws NoSuchAlgorithmException {
		byte[] d = digest(text);
		StringBuilder sb = new StringBuilder(d.length * 2);
		for (byte b : d) {
			// High nibble first. Byte 0xAB (-85 as a Java byte) gives (-85 >> 4) & 0xF = 10, which
			// is 'a', then -85 & 0xF = 11, which is 'b'; the mask undoes sign extension.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
