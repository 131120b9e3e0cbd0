// Part of the stand-in for the DRM SDK (com.SafetyFile, native, not served): the keys and file
// parts of the page format it shares with the stand-in server (stubs/stubserver/BookFiles.java):
// auth part "STPA" + iv + AES(MD5("STUB-DRM-PUBLISHER"), {"key", "book", "page"});
// device-bound part (.repa) "STRA" + iv + AES(MD5("STUB-DRM-DEVICE:" + token), {"key", "device",
// "users", ...}); merged page "STPG" + repa length (4 bytes, big-endian) + repa + the body part
// ("STPB" + iv + AES(page key, plain page)).
package com.SafetyFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DrmParts {
	static final String PUBLISHER_KEY = "STUB-DRM-PUBLISHER";
	static final String DEVICE_KEY_PREFIX = "STUB-DRM-DEVICE:";
	public static final byte[] AUTH_MAGIC = "STPA".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] BODY_MAGIC = "STPB".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] REAUTH_MAGIC = "STRA".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] PAGE_MAGIC = "STPG".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();

	private DrmParts() {
	}

	static byte[] publisherKey() throws GeneralSecurityException {
		return md5(PUBLISHER_KEY);
	}

	/** The key a page bound to this device token is wrapped with (null token = ""). */
	public static byte[] deviceKey(String token) throws GeneralSecurityException {
		return md5(DEVICE_KEY_PREFIX + (token == null ? "" : token));
	}

	private static byte[] md5(String s) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/** magic + iv + AES/CBC/PKCS5(key, iv, plain) with a fresh iv. */
	static byte[] seal(byte[] magic, byte[] key, byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] cipher = c.doFinal(plain);
		byte[] out = new byte[magic.length + 16 + cipher.length];
		System.arraycopy(magic, 0, out, 0, magic.length);
		System.arraycopy(iv, 0, out, magic.length, 16);
		System.arraycopy(cipher, 0, out, magic.length + 16, cipher.length);
		return out;
	}

	/** The plain bytes of magic + iv + cipher text; throws when the magic or the key is wrong. */
	public static byte[] open(byte[] magic, byte[] key, byte[] data, int from, int to) throws GeneralSecurityException {
		if (to - from < magic.length + 16 + 16 || !Arrays.equals(Arrays.copyOfRange(data, from, from + magic.length), magic)) {
			throw new GeneralSecurityException("not a " + new String(magic, StandardCharsets.US_ASCII) + " part");
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(data, from + magic.length, 16));
		return c.doFinal(data, from + magic.length + 16, to - from - magic.length - 16);
	}

	static byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
