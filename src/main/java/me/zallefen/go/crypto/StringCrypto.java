/*
 * Encrypts a string into one Base64 text and decrypts it again. Both directions derive the AES key
 * from the password and a salt in cipher. encrypt draws a new random salt and IV and writes them
 * in front of the GCM output, so decrypt can read them back from fixed offsets. The same password
 * must be given to both. In decrypt, every failure, including a wrong password, becomes null
 * rather than an exception.
 */
package me.zallefen.go.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from the password (PBKDF2). The text form is Base64 of salt, IV and
 * cipher text.
 */
public class StringCrypto {
    private static final int SALT = 16;
    private static final int IV = 12;

    public static String encrypt(String text, String password) {
        try {
            byte[] salt = new byte[SALT];
            byte[] iv = new byte[IV];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            // doFinal returns the cipher text with the 16-byte GCM tag appended, so a 5-byte UTF-8
            // text gives a 21-byte body and out is 16 + 12 + 21 = 49 bytes.
            byte[] body = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
                    .doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[SALT + IV + body.length];
            System.arraycopy(salt, 0, out, 0, SALT);
            System.arraycopy(iv, 0, out, SALT, IV);
            System.arraycopy(body, 0, out, SALT + IV, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text is not ours or the password is wrong.
     */
    public static String decrypt(String text, String password) {
        try {
            // Bad Base64 makes decode throw, and fewer than 28 decoded bytes make arraycopy throw;
            // both go to the catch and return null.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            byte[] salt = new byte[SALT];
            byte[] iv = new byte[IV];
            System.arraycopy(in, 0, salt, 0, SALT);
            System.arraycopy(in, SALT, iv, 0, IV);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                    .doFinal(in, SALT + IV, in.length - SALT - IV);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits. In decrypt mode, doFinal checks the tag and throws on a
        // wrong key or changed bytes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
