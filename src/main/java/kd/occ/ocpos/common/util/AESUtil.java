/*
 * Encrypts a text with AES under a text key in one call and returns the result as Base64, the form
 * in which the invoice cloud's request bodies are sent.
 */
package kd.occ.ocpos.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the invoice cloud's request bodies.
 */
public class AESUtil {

    /**
     * The UTF-8 text encrypted with AES/ECB/PKCS5Padding under the key (its UTF-8 bytes, 16, 24
     * or 32 of them), as Base64 text ready to post.
     */
    public static String encrypt(String content, String key) throws Exception {
        // A key whose UTF-8 bytes are not 16, 24 or 32 long makes cipher.init throw
        // InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
