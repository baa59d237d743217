package com.meldevik.serverconnection;

import java.util.Arrays;

/**
 * An encoder and decoder which uses a modified version of the "URL Safe"
 * alphabet defined in RFC 4648.  Lower case letters come first, then
 * upper case letters, then digits, then '_' and '-'.
 */
class P64 {

    /**
     * Encode the raw data, using the modified RFC 4648 alphabet.
     * @param toEncode The data we want to encoded.
     * @return The Base64 encoded data.
     */
    public static byte [] encode(byte [] toEncode) {
        // Output has no '=' padding. A trailing group of 1 or 2 bytes becomes 2 or 3 characters.
        // The streaming methods below produce the same characters.
        final int srcLength = toEncode.length;
        int inProgress = 0;
        int offset = 0;
        int srcIndex = 0;
        int resIndex = 0;
        // Example: 5 input bytes give one full group (4 chars) plus a remainder of 2, which needs
        // 3 chars, so 7 in all.
        final int fullGroups = srcLength / 3;
        final int remainder = srcLength % 3;
        int encodedLength = 4 * fullGroups;
        if (remainder > 0)
            encodedLength += remainder + 1;
        final byte [] encoded = new byte [encodedLength];
        // offset counts bits received but not yet written. Each byte adds 8 bits and one 6-bit
        // char goes out, so offset goes 2, 4, 6. At 6 a second char drains the group and offset
        // returns to 0.
        for (srcIndex = 0; srcIndex < srcLength; ++ srcIndex) {
            // Older bits shift out of the low 24 bits and are lost. This does no harm because only
            // the low bits selected by offset are ever read.
            inProgress <<= 8;
            // Masking stops a negative byte from sign-extending over the bits already held.
            inProgress |= toEncode [srcIndex] & 0xFF;
            offset += 2;      
            int index = ((inProgress >> offset) & 0x3F);
            encoded [resIndex++] = encodeAs [index];
            if (6 == offset) {
                index = inProgress & 0x3F;
                encoded [resIndex++] = encodeAs [index];
                offset = 0;
            }
        }
        // The leftover 2 or 4 bits move to the top of one final char, with zeros below. Example:
        // one trailing byte leaves offset 2, so it shifts left by 4.
        if (remainder > 0) {
            offset = 6 - offset;
            int index = (inProgress << offset) & 0x3F;
            encoded [resIndex++] = encodeAs [index];
        }
        return encoded;
    }
    
    /**
     * Decode an array of bytes.  Assumes that what went in originally
     * used the modified "URL Safe" alphabet from RFC 4648.
     * @param toDecode Base64 data we want to decipher.
     * @return The raw data that went into the encoding.
     */
    public static byte [] decode (final byte [] toDecode) {
        // Accepts unpadded input, as encode writes it. Each group of 4 chars yields 3 bytes. A
        // trailing 2 or 3 chars yield 1 or 2 bytes, and a single trailing char yields none. Spare
        // low bits are dropped.
        int srcIndex = 0;
        final int srcLength = toDecode.length;
        int nextDecodedByte = 0;
        
        if (0 == srcLength)
            return new byte [0];
        
        int decodedLength = 0;
        // Sized to the input length, which is never less than the decoded length. It is trimmed at
        // the end.
        final byte [] output = new byte [srcLength];

        // offset drops by 2 per char. After the drop it is how many low bits of the new char spill
        // into the following byte: 4, 2, then 0.
        int offset = 6;
        int inProgress = getCharIndex (toDecode [srcIndex]); 
        // The first char of a group fills the top 6 bits of the first byte.
        inProgress <<= 2;
        for (srcIndex = 1; srcIndex < srcLength; ++ srcIndex) {
            nextDecodedByte = getCharIndex (toDecode [srcIndex]);
            offset -= 2;            
            output [decodedLength ++] =
                (byte) (inProgress | (nextDecodedByte >> offset));
            // The byte cast keeps only the spilled bits, now at the top of the next byte.
            inProgress = (byte) (nextDecodedByte << (8 - offset));
            // At 0 the fourth char ended on a byte boundary, so the following char starts a new
            // group and is consumed here. That is why the index gets an extra increment.
            if (0 == offset) {
                ++ srcIndex;
                if (srcIndex < srcLength) {
                    inProgress = getCharIndex (toDecode [srcIndex]);
                    inProgress <<= 2;
                    offset = 6;
                } else
                    break;
            }
        }
        
        return Arrays.copyOf (output, decodedLength);
    }
    
    /**
     * Convert a Base64 encoded byte to its value.
     * @param toDecode This simple character is raw data taken from
     * a byte array that is believed to contain Base64 character.
     * @return A value ranged from zero to sixty three, which can be
     * used as an index into the array used during encoding.
     */
    private static byte getCharIndex(final byte toDecode) {
        // The range checks rely on ASCII order: digits, then upper case, then lower case. '_' and
        // '-' are tested first because '-' sorts below '9' and '_' falls between 'Z' and 'a'. Only
        // bytes above 'z' give -1.
        if (toDecode == '_') {
            return 62;
        } else if (toDecode == '-') {
            return 63;
        } else if (toDecode <= '9') {
            return (byte) (52 + (toDecode  - '0'));
        } else if (toDecode <= 'Z') {
            return (byte) (26 + (toDecode  - 'A'));
        } else if (toDecode <= 'z') {
            return (byte) (toDecode  - 'a');
        } else
            return -1;
    }
    
    /**
     * This is used by the streaming encoder below!
     * @param asInt A number which should have a value from 0 to 63.
     * For other values, this method will return unpredictable results.
     * @return A character from the modified RFC 4648 alphabet.
     */
    private byte getEncoding (int asInt) {
        // Must stay the inverse of getCharIndex and match encodeAs. Example: 26 becomes 'A' and 52
        // becomes '0'.
        if (asInt < 26) {
            return (byte) (asInt + 'a');
        } else if (asInt < 52) {
            return (byte) (asInt + ('A' - 26));
        } else if (asInt < 62) {
            return (byte) (asInt + ('0' - 52));
        } else if (asInt == 62) {
            return  '_';
        } else
            return '-';
    }
    
    /**
     * For keeping track of where we are as we
     * build a byte array, a few bytes at a time.
     */
    private int outputIndex;
    
    /**
     * This method is for accesses from outside.  It allows the caller
     * to determine how much of the buffer really contains
     * valid data.
     * @return The number of consecutive bytes of data.
     */
    public int getLength() {
        // This is the next write position, so it includes the starting offset given to the
        // constructor.
        return outputIndex;
    }
    
    /**
     * Where we are as we process data from a stream.
     * This goes from 0 to 2.  When it is time to flush,
     * this value is set to -1.
     */
    private int position;

    /**
     * Position 0 keeps 2 bits, 1 keeps 4, and 2 writes two chars and keeps none. After flush sets
     * position to -1, no case matches and bytes are ignored. The buffer must hold offset plus 4
     * chars per full 3 bytes plus up to 3 for a tail, or ArrayIndexOutOfBoundsException is thrown.
     */
    private void addByte (final byte toAdd) {
        final int toAddAsInt = toAdd & 0xFF;
        switch (position) {
            case 0:
                // Assigning rather than shifting resets the accumulator, so it never holds more
                // than 24 bits.
                inProgress = toAddAsInt;
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress >> 2) & 0x3F);
                position = 1;
                break;
            case 1:
                inProgress <<= 8;
                inProgress |= toAddAsInt;
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress >> 4) & 0x3F);
                position = 2;
                break;
            case 2:
                inProgress <<= 8;
                inProgress |= toAddAsInt;
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress >> 6) & 0x3F);
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress) & 0x3F);
                position = 0;
                break;
        }
    }
    
    /**
     * Where the encoded output is written.
     */
    private final byte [] outputBuffer;
    
    /**
     * Bits read from the stream which have not been fully encoded yet.
     */
    private int inProgress;
    
    /**
     * Writes the pending 2 or 4 bits as one last char, zero-filled below. At position 0 nothing is
     * pending and nothing is written.
     */
    public void flush() {
        switch (position) {
            case 1:        
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress << 4) & 0x3F);
                break;
            case 2:
                outputBuffer [outputIndex ++] =
                    getEncoding ((inProgress << 2) & 0x3F);
                break;
        }
        position = -1;
    }
    
    /**
     * Encodes msg[offset] through msg[offset + remaining - 1]. A remaining of zero or less adds
     * nothing.
     */
    public void addBytes (final byte[] msg, int offset, int remaining) {
        while (0 < remaining) {
            addByte (msg [offset]);
            ++ offset;
            -- remaining;
        }
    }
    
    /**
     * Constructor.  Sets some internal variables, but does not
     * mess with our buffer.
     * @param buffer Where we want the encoded data to be stored.
     * @param offset Where we start to write data into the buffer.
     */
    public P64 (
        final byte [] buffer,
        final int offset
    ) {
        // position starts at 0, so the first byte opens a new 3-byte group.
        outputBuffer = buffer;
        outputIndex = offset;
    }
    
    /**
     * For looking up the Base64 encoding for a number between zero
     * and 63.
     */
    private static final byte [] encodeAs = new byte [64];
    
    /**
     * Initialize the array we use for looking up an encoded character.
     */
    static {
        // The order must match getEncoding and getCharIndex: 26 lower case, 26 upper case, 10
        // digits, '_' at 62 and '-' at 63.
        int i = 0;
        for (byte ll = 'a'; ll <= 'z'; ++ ll)
            encodeAs [i ++] = ll;
        for (byte ll = 'A'; ll <= 'Z'; ++ ll)
            encodeAs [i ++] = ll;
        for (byte d = '0'; d <= '9'; ++ d)
            encodeAs [i ++] = d;
        encodeAs [i ++] = '_';
        encodeAs [i ++] = '-';
    }
}
