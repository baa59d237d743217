/*
 * Checks ServerFormats. Server times given as seconds since 1970 must decode, with or without a
 * fraction. Absent or unparseable text must give null. Numbers must be written without exponent
 * notation.
 */
package com.meldevik.serverconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class ServerFormatsTest {

    @Test
    public void decodeServerTimeReadsSecondsSince1970WithOrWithoutAFraction() {
        assertEquals(new Date(1700000000000L), ServerFormats.decodeServerTime("1700000000"));
        // The 0.25 s fraction adds 250 ms, so 1700000000.25 becomes 1700000000250 ms.
        assertEquals(new Date(1700000000250L), ServerFormats.decodeServerTime("1700000000.25"));
    }

    @Test
    public void decodeServerTimeGivesNullForMissingOrBadText() {
        assertNull(ServerFormats.decodeServerTime(null));
        assertNull(ServerFormats.decodeServerTime(""));
        assertNull(ServerFormats.decodeServerTime("12:30"));
        assertNull(ServerFormats.decodeServerTime("NaN"));
    }

    @Test
    public void toStringNeverUsesAnExponent() {
        // Double.toString gives 1.0E-7 and 1.2E10 for these values; the expected forms spell out
        // every digit.
        assertEquals("0.0000001", ServerFormats.toString(1e-7));
        assertEquals("12000000000", ServerFormats.toString(1.2e10));
        assertEquals("2.5", ServerFormats.toString(2.5));
    }
}
