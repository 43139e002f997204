/*
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns the digest as hex text from
 * Convert.bytesToHex, or an empty string when hashing fails.
 */
package com.obririo.powerinlock.common;

import com.obririo.powerinlock.bleservices.Convert;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sha256Helper {
    private static final Logger LOG = LoggerFactory.getLogger("Sha256Helper");

    public static String sha256String(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes(Charset.forName("UTF-8")));

            return Convert.bytesToHex(hash);
        } catch (Exception ex) {
            LOG.debug("Error performing SHA256" + ex.getMessage());
            // Any failure, including a null base throwing inside the try, is only logged, so
            // callers get "" instead of an exception.
            return "";
        }
    }
}
