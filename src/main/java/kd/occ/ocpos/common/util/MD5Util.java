/*
 * Hashes a text with MD5 and writes the 16-byte digest as lower-case hex.
 */
package kd.occ.ocpos.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, as signatures of the invoice cloud's requests.
 */
public class MD5Util {

    /**
     * The MD5 digest of the text's bytes in the given charset (the platform's default charset
     * when none is given), as 32 lower-case hex digits.
     */
    public static String MD5Encode(String text, String charsetName) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Without a charset the bytes depend on the JVM's default, so the same text can hash
            // differently on two servers.
            byte[] bytes = charsetName == null || charsetName.isEmpty()
                    ? text.getBytes() : text.getBytes(charsetName);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(bytes)) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two digits:
                // byte 10 gives "0a", and byte -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
