/*
 * Wraps one AES key and passes streams through a CBC cipher. encryptPartFile writes ciphertext to
 * the caller's stream, and decryptPartFile collects plaintext in memory. Both use the private run
 * loop, which makes a fresh Cipher on each call, so calls never share cipher state.
 */
package com.bravano.vvportal.viewer.push.crypt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-byte key and an all-zero IV; encrypts or decrypts whole streams.
 */
public class AESEncrypter {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv = new IvParameterSpec(new byte[16]);

	public AESEncrypter(byte[] key) {
		mKey = new SecretKeySpec(key, "AES");
	}

	/**
	 * Encrypts everything left in in and writes it to out; neither stream is closed. A failure
	 * is logged and leaves out incomplete.
	 */
	public void encryptPartFile(InputStream in, OutputStream out) {
		try {
			run(Cipher.ENCRYPT_MODE, in, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the plain bytes of everything left in in, or null when it cannot be read or
	 * decrypted (wrong key, damaged file). The stream is not closed.
	 */
	public byte[] decryptPartFile(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			run(Cipher.DECRYPT_MODE, in, out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Reached only after run has finished, so partial plaintext is never returned.
		return out.toByteArray();
	}

	private void run(int mode, InputStream in, OutputStream out) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, mKey, mIv);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			byte[] part = cipher.update(buf, 0, n);
			// update returns null while it holds back an incomplete 16-byte block, so nothing is
			// written for that chunk.
			if (part != null)
				out.write(part);
		}
		// On encrypt, doFinal adds the PKCS5 padding to the last block; on decrypt it checks and
		// strips it. A wrong key or truncated input usually fails here with an exception.
		out.write(cipher.doFinal());
		out.flush();
	}
}
