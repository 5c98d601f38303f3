/*
 * Checks that Utils.getMD5 gives a 32-digit hex digest whose leading zero is kept.
 */
package com.valrotec.sueca.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void md5KeepsTheLeadingZero() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.getMD5("a"));
    }
}
