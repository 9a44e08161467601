package com.obrolio.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding of the credentials kept in the local user table and settings (Base64 of the UTF-8
 * text: reversible and stable, so encoded values can be looked up), masking for log output and
 * the credential hash used for offline login.
 */
public class StringEncoder {

    // null stays null (empty columns)
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    // One '*' per character, so a log shows whether a secret was set without showing it.
    public static String mask(String secret) {
        if (secret == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < secret.length(); i++) {
            builder.append('*');
        }
        return builder.toString();
    }

    // SHA-256 of the text as lower-case hex; one-way.
    public static String encrypt(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
