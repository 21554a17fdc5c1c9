/*
 * Computes a 20-byte SHA-1 digest in plain Java. calcSHA1 packs the message big-endian into 32-bit
 * words and appends the padding and bit length. It then runs the 80-round compression over each
 * 16-word block and writes the five state words out through copyIntToByteArray.
 */
package com.selrira.secovid;

// hash a byte array with the SHA-1 Algorithm
public class SecOVIDsha1Algorithm {
    public byte[] calcSHA1(byte message[]) {
        int h0 = 0x67452301;
        int h1 = 0xEFCDAB89;
        int h2 = 0x98BADCFE;
        int h3 = 0x10325476;
        int h4 = 0xC3D2E1F0;

        int st = 0;
        // Sizes the buffer in whole 16-int blocks, leaving room for the 0x80 marker and the
        // length. For example, 8 bytes gives (((16>>6)+1)<<4) = 16 ints, while 56 bytes gives 32.
        int[] msgWrk = new int[(((message.length + 8) >> 6) + 1) << 4];
        int i;
        int j;

        for (i = 0; i < message.length; i++)
            msgWrk[i >> 2] |= (message[i] << (24 - (i % 4 * 8)));

        msgWrk[(i >> 2)] |= (0x80 << (24 - (i % 4 * 8)));
        // Only the low 32 bits of the bit length are placed, in the last word; the word before it
        // stays zero.
        msgWrk[msgWrk.length - 1] = 8 * message.length;

        int[] w = new int[80];
        int a;
        int b;
        int c;
        int d;
        int e;
        int t;

        while (st < msgWrk.length) {
            a = h0;
            b = h1;
            c = h2;
            d = h3;
            e = h4;

            for (j = 0; j < 80; j++) {
                // The first 16 words come from the current block, and each later one is the XOR of
                // four earlier words rotated left by one.
                w[j] = (j < 16) ? msgWrk[st + j] : rol(w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16], 1);
                t = rol(a, 5) + e + w[j] + ((j < 20) ? 0x5A827999 + ((b & c) | ((~b) & d)) : ((j < 40) ? 0x6ED9EBA1 + (b ^ c ^ d) : ((j < 60) ? 0x8F1BBCDC + ((b & c) | (b & d) | (c & d)) : 0xCA62C1D6 + (b ^ c ^ d))));
                e = d;
                d = c;
                c = rol(b, 30);
                b = a;
                a = t;
            }

            h0 = h0 + a;
            h1 = h1 + b;
            h2 = h2 + c;
            h3 = h3 + d;
            h4 = h4 + e;
            st += 16;
        }


        byte[] digest;
        digest = new byte[20];
        copyIntToByteArray(digest, (byte) 0, h0);
        copyIntToByteArray(digest, (byte) 4, h1);
        copyIntToByteArray(digest, (byte) 8, h2);
        copyIntToByteArray(digest, (byte) 12, h3);
        copyIntToByteArray(digest, (byte) 16, h4);
        return digest;
    }

    private static void copyIntToByteArray(byte dst[], byte offset, int v) {
        dst[offset] = (byte) ((v & 0xFF000000) >>> 24);
        dst[offset + 1] = (byte) ((v & 0x00FF0000) >>> 16);
        dst[offset + 2] = (byte) ((v & 0x0000FF00) >>> 8);
        dst[offset + 3] = (byte) (v & 0x000000FF);
    }

    private int rol(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }
}
