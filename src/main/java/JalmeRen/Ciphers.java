package JalmeRen;

import java.security.GeneralSecurityException;

/**
 * Decryption of protected values shipped in the code. No decoder is provided: every call fails,
 * so a protected value stays unread.
 */
public class Ciphers {
    public static byte[] decrypt(String key, String value) throws GeneralSecurityException {
        throw new GeneralSecurityException("Protected values cannot be decrypted: no decoder is available.");
    }
}
