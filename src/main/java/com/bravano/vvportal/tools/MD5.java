/*
 * Hashes a string's UTF-8 bytes with MessageDigest and writes the 16-byte digest as hex.
 */
package com.bravano.vvportal.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string (UTF-8) as 32 lower-case hex digits: device tokens, cache keys, file names and
 * the password hashes sent to the server.
 */
public class MD5 {
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                // The high nibble comes first and each nibble becomes one lower-case digit, so
                // every byte gives two characters and leading zeros stay: 0x0A gives "0a".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
