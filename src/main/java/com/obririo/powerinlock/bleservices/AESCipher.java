/*
 * Encrypts and decrypts with AES in CBC mode without padding, creating a new Cipher on each call.
 * The data length must be a multiple of 16 bytes, the IV 16 bytes and the key a valid AES length,
 * or the cipher call throws.
 */
package com.obririo.powerinlock.bleservices;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

    public static byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),new IvParameterSpec(iv));
        // With no padding, the output has the same length as the input.
        return cipher.doFinal(plaintext);
    }

    public static byte[] decrypt(byte[] ciphertext, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),new IvParameterSpec(iv));
        return cipher.doFinal(ciphertext);

    }
}
