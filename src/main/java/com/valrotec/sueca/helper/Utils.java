/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.valrotec.sueca.helper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    public static String getMD5(String s) {
        MessageDigest m;

        try {
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            // Signum 1 keeps the value non-negative. toString drops leading zero digits, so a
            // digest starting with byte 0x0a gives 31 characters and needs one zero. getBytes uses
            // the platform default charset.
            String hash = new BigInteger(1, m.digest()).toString(16);
            // pad with leading zeros to the full 32 hex digits
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
