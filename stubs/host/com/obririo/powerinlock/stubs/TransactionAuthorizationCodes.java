/*
 * Part of the stand-ins for the web service and the lock (no real ones can be had here): the one
 * rule both use for a transaction authorization code (TAC). The web service computes it from the
 * TAC token the lock handed out and the lock's device key; the lock stand-in checks an unlock
 * against it. It is a number of at most six digits (TransactionAuthorizationCodeFragment takes
 * exactly six characters, so it is told as "%06d"), so the same code serves when a user types it in
 * by hand and the app packs it into four bytes, zero-padded in front to the 16-byte unlock block.
 */
package com.obririo.powerinlock.stubs;

import java.nio.ByteBuffer;

public final class TransactionAuthorizationCodes {
    private TransactionAuthorizationCodes() {
    }

    /** The code for a token: SHA-256 over key and token, its first four bytes modulo 10^6. */
    public static int compute(byte[] deviceKey, byte[] tacToken) {
        int head = ByteBuffer.wrap(LockStandIn.sha256(deviceKey, tacToken)).getInt();
        return (head & 0x7fffffff) % 1_000_000;
    }

    /** The 16-byte block the app writes to unlock: the code's four bytes, zero-padded in front. */
    public static byte[] unlockBlock(int code) {
        return ByteBuffer.allocate(16).putInt(12, code).array();
    }
}
