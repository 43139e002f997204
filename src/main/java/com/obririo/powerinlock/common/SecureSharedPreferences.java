package com.obririo.powerinlock.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.security.KeyPair;

/**
 * SharedPreferences whose string values are stored encrypted with a key pair kept in the Scytale
 * Store under the alias the caller names. Encrypt and decrypt must use the same alias.
 */
public class SecureSharedPreferences {
    private final SharedPreferences sharedPreferences;
    private final Store store;

    public SecureSharedPreferences(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        store = new Store(context);
    }

    public void putString(String key, String keyAlias, String value) {
        String encryptedValue = new Crypto(Options.TRANSFORMATION_ASYMMETRIC).encrypt(value, getKeyPair(keyAlias));
        sharedPreferences.edit().putString(key, encryptedValue).apply();
    }

    /**
     * Returns the decrypted value, or null when none is stored under the key.
     */
    public String getString(String key, String keyAlias) {
        String encryptedValue = sharedPreferences.getString(key, null);
        if (encryptedValue == null) {
            return null;
        }
        return new Crypto(Options.TRANSFORMATION_ASYMMETRIC).decrypt(encryptedValue, getKeyPair(keyAlias));
    }

    private KeyPair getKeyPair(String keyAlias) {
        // Generated on first use and reused afterwards.
        if (!store.hasKey(keyAlias)) {
            return store.generateAsymmetricKey(keyAlias, null);
        }
        return store.getAsymmetricKey(keyAlias, null);
    }
}
