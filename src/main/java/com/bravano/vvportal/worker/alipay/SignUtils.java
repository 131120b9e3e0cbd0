/*
 * Makes the base64 signature of an order string with an RSA private key.
 */
package com.bravano.vvportal.worker.alipay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs the Alipay order string: SHA1withRSA with the PKCS8 private key the server gives (base64),
 * the signature base64 encoded.
 */
public class SignUtils {

    public static String sign(String content, String privateKey) throws GeneralSecurityException {
        // The key must be base64 PKCS8; a key that does not parse throws GeneralSecurityException
        // from generatePrivate.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        // The content is signed as UTF-8 bytes, so the server must check it over the same bytes.
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps line breaks out of the signature, so it can sit in the order string as one
        // value.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
