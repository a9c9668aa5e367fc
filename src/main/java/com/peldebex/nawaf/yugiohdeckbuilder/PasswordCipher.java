/*
 * Turns a password into Base64 text of its AES/ECB/PKCS5 encryption under the class's constant
 * key, and back again. encrypt throws IllegalStateException if the cipher fails; decrypt returns
 * null for null input, malformed Base64 or a failed decryption.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password that is saved in the preferences (AES).
 */
public class PasswordCipher {
    private static final SecretKeySpec KEY = new SecretKeySpec("YgoDeckPassword!".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            // NO_WRAP keeps the output on one line, and decrypt decodes with the same flag.
            return Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
