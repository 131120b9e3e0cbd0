/*
 * Turns a text key of any length into an AESEncrypter; hashing fixes the key at 16 bytes, so
 * AES-128 is used whatever the text.
 */
package com.bravano.vvportal.viewer.push.crypt;

import java.security.NoSuchAlgorithmException;

/**
 * Builds the AES encrypter for a text key: the key bytes are the raw MD5 digest of the key (UTF-8).
 */
public class CryptoUtil {

	public static AESEncrypter getEncrypter(String key) {
		try {
			return new AESEncrypter(MD5.digest(key));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD5.
			throw new IllegalStateException(e);
		}
	}
}
