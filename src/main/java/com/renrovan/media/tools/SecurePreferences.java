package com.renrovan.media.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String preferences kept encrypted in their own file. Each value is AES-encrypted (CBC, a random
 * IV per value) with a key derived from the package name and the device's ANDROID_ID, so the
 * file cannot be read on another device; key names are stored as their SHA-256 hashes.
 */
public class SecurePreferences {

    private static final String PREFS_FILE = "secure_preferences";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mKey = new SecretKeySpec(sha256(context.getPackageName() + ":" + (androidId == null ? "" : androidId)), "AES");
    }

    /**
     * The decrypted value, or def when the key is absent or its value cannot be decrypted (for
     * example after ANDROID_ID changed).
     */
    public String getString(String key, String def) {
        String stored = mPrefs.getString(hashKey(key), null);
        if (stored == null)
            return def;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, "UTF-8");
        } catch (Exception ex) {
            Logger.debug(this, ex);
            return def;
        }
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Collects changes; nothing is stored until commit.
     */
    public class Editor {

        private final SharedPreferences.Editor mEditor = mPrefs.edit();

        /**
         * A null value removes the key.
         */
        public Editor putString(String key, String value) {
            if (value == null)
                mEditor.remove(hashKey(key));
            else
                mEditor.putString(hashKey(key), encrypt(value));
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException ex) {
            // AES/CBC is always present on Android, so this is not expected.
            throw new IllegalStateException("Cannot encrypt preference value", ex);
        }
    }

    private static String hashKey(String key) {
        return Base64.encodeToString(sha256(key), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
