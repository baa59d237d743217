/*
 * Checks P64 three ways. A fixed three-byte input must encode to known text. The streaming encoder
 * must match the one-shot encode for inputs of 0 to 7 bytes. Decode must give back the raw bytes.
 */
package com.meldevik.serverconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class P64Test {

    @Test
    public void encodesInTheModifiedAlphabetAndStreamingEncoderAgreesAndDecodeRoundTrips() {
        // 0xFF 0xEF 0xBE: the six-bit groups 63, 62, 62, 62 in that alphabet's order.
        assertEquals("-___", new String(P64.encode(new byte[] {(byte) 0xFF, (byte) 0xEF,
            (byte) 0xBE}), StandardCharsets.US_ASCII));
        // Lengths 0 through 7 give every remainder modulo 3 at least twice, so each tail case of
        // three-byte grouping is run.
        for (int length = 0; length < 8; length++) {
            byte[] raw = new byte[length];
            for (int i = 0; i < length; i++)
                raw[i] = (byte) (i * 97 - 3);
            byte[] encoded = P64.encode(raw);
            byte[] buffer = new byte[2 + encoded.length];
            // The encoder writes from offset 2, and getLength counts from the start of the buffer,
            // so it must equal 2 plus the encoded size.
            P64 streaming = new P64(buffer, 2);
            streaming.addBytes(raw, 0, raw.length);
            streaming.flush();
            assertEquals(2 + encoded.length, streaming.getLength());
            assertArrayEquals(encoded,
                java.util.Arrays.copyOfRange(buffer, 2, streaming.getLength()));
            assertArrayEquals(raw, P64.decode(encoded));
        }
    }
}
