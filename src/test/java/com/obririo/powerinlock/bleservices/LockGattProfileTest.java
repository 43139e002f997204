package com.obririo.powerinlock.bleservices;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class LockGattProfileTest {
    private static final String DEVICE_KEY = "00112233445566778899aabbccddeeff";
    private static final long SESSION_START = 1_700_000_000L;

    /**
     * The session key is the first 16 bytes of SHA-256 over the device key's bytes followed by the
     * session start as 8 big-endian bytes; blocks are AES-CBC without padding.
     */
    @Test
    public void encryptsWithTheSessionKeyAndDecryptsBack() throws Exception {
        LockGattProfile profile = new LockGattProfile(null);
        profile.connect("AA:BB:CC:DD:EE:01", "1001", DEVICE_KEY, null, null);
        profile.setSessionStartTime(SESSION_START);
        byte[] plain = "sixteen byte msg".getBytes("US-ASCII");
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);

        byte[] encrypted = profile.encrypt(plain, iv);

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(Convert.hexToBytes(DEVICE_KEY));
        sha256.update(ByteBuffer.allocate(8).putLong(SESSION_START).array());
        byte[] sessionKey = Arrays.copyOf(sha256.digest(), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(cipher.doFinal(plain), encrypted);
        assertArrayEquals(plain, profile.decrypt(encrypted, iv));
    }
}
