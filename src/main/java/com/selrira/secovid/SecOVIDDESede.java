/*
 * Encrypts and decrypts 8-byte blocks with three-key Triple DES in encrypt-decrypt-encrypt order,
 * holding each block as a Java long. A caller first passes a 24-byte key to initEncrypt or
 * initDecrypt. That call expands the key into round subkeys in the shared keys array, which every
 * block method then reads. The mode methods cut their byte arrays into 8-byte blocks and hand each
 * one to singleBlockEncrypt or singleBlockDecrypt. Those methods pack the bytes into a long, apply
 * the initial permutation, three 16-round DES passes and the final permutation, then unpack the
 * result. The CBC methods work on exactly four blocks, 32 bytes, and the first block is never
 * XORed with a chaining value.
 */
package com.selrira.secovid;

/**
 * An instance holds one key schedule, and a later init call replaces it for every call after it.
 */
public class SecOVIDDESede {

    /**
     * Read as eight consecutive 64-entry sections: the round function indexes section n at offset
     * 64 * n with a 6-bit value and ORs the eight ints it finds into the 32-bit round output, so
     * indices run from 0 to 511.
     */
    private static final int[] SBOXES = new int[]{8421888, 0, 32768, 8421890, 8421378, 33282, 2, 32768, 512, 8421888,
            8421890, 512, 8389122, 8421378, 8388608, 2, 514, 8389120, 8389120, 33280, 33280, 8421376, 8421376,
            8389122, 32770, 8388610, 8388610, 32770, 0, 514, 33282, 8388608, 32768, 8421890, 2, 8421376, 8421888,
            8388608, 8388608, 512, 8421378, 32768, 33280, 8388610, 512, 2, 8389122, 33282, 8421890, 32770, 8421376,
            8389122, 8388610, 514, 33282, 8421888, 514, 8389120, 8389120, 0, 32770, 33280, 0, 8421378, 1074282512,
            1073758208, 16384, 540688, 524288, 16, 1074266128, 1073758224, 1073741840, 1074282512, 1074282496,
            1073741824, 1073758208, 524288, 16, 1074266128, 540672, 524304, 1073758224, 0, 1073741824, 16384, 540688,
            1074266112, 524304, 1073741840, 0, 540672, 16400, 1074282496, 1074266112, 16400, 0, 540688, 1074266128,
            524288, 1073758224, 1074266112, 1074282496, 16384, 1074266112, 1073758208, 16, 1074282512, 540688, 16,
            16384, 1073741824, 16400, 1074282496, 524288, 1073741840, 524304, 1073758224, 1073741840, 524304, 540672,
            0, 1073758208, 16400, 1073741824, 1074266128, 1074282512, 540672, 260, 67174656, 0, 67174404, 67109120, 0,
            65796, 67109120, 65540, 67108868, 67108868, 65536, 67174660, 65540, 67174400, 260, 67108864, 4, 67174656,
            256, 65792, 67174400, 67174404, 65796, 67109124, 65792, 65536, 67109124, 4, 67174660, 256, 67108864,
            67174656, 67108864, 65540, 260, 65536, 67174656, 67109120, 0, 256, 65540, 67174660, 67109120, 67108868,
            256, 0, 67174404, 67109124, 65536, 67108864, 67174660, 4, 65796, 65792, 67108868, 67174400, 67109124, 260,
            67174400, 65796, 4, 67174404, 65792, -2143285248, -2147479488, -2147479488, 64, 4198464, -2143289280,
            -2143289344, -2147479552, 0, 4198400, 4198400, -2143285184, -2147483584, 0, 4194368, -2143289344,
            Integer.MIN_VALUE, 4096, 4194304, -2143285248, 64, 4194304, -2147479552, 4160, -2143289280, Integer.MIN_VALUE,
            4160, 4194368, 4096, 4198464, -2143285184, -2147483584, 4194368, -2143289344, 4198400, -2143285184, -2147483584, 0,
            0, 4198400, 4160, 4194368, -2143289280, Integer.MIN_VALUE, -2143285248, -2147479488, -2147479488, 64,
            -2143285184, -2147483584, Integer.MIN_VALUE, 4096, -2143289344, -2147479552, 4198464, -2143289280,
            -2147479552, 4160, 4194304, -2143285248, 64, 4194304, 4096, 4198464, 128, 17039488, 17039360, 553648256, 262144, 128, 536870912, 17039360,
            537133184, 262144, 16777344, 537133184, 553648256, 553910272, 262272, 536870912, 16777216, 537133056,
            537133056, 0, 536871040, 553910400, 553910400, 16777344, 553910272, 536871040, 0, 553648128, 17039488,
            16777216, 553648128, 262272, 262144, 553648256, 128, 16777216, 536870912, 17039360, 553648256, 537133184, 16777344, 536870912,
            553910272, 17039488, 537133184, 128, 16777216, 553910272, 553910400, 262272, 553648128, 553910400, 17039360, 0, 537133056, 553648128,
            262272, 16777344, 536871040, 262144, 0, 537133056, 17039488, 536871040, 268435464, 270532608, 8192,
            270540808, 270532608, 8, 270540808, 2097152, 268443648, 2105352, 2097152, 268435464, 2097160, 268443648,
            268435456, 8200, 0, 2097160, 268443656, 8192, 2105344, 268443656, 8, 270532616, 270532616, 0, 2105352,
            270540800, 8200, 2105344, 270540800, 268435456, 268443648, 8, 270532616, 2105344, 270540808, 2097152,
            8200, 268435464, 2097152, 268443648, 268435456, 8200, 268435464, 270540808, 2105344, 270532608, 2105352,
            270540800, 0, 270532616, 8, 8192, 270532608, 2105352, 8192, 2097160, 268443656, 0, 270540800, 268435456,
            2097160, 268443656, 1048576, 34603009, 33555457, 0, 1024, 33555457, 1049601, 34604032, 34604033, 1048576,
            0, 33554433, 1, 33554432, 34603009, 1025, 33555456, 1049601, 1048577, 33555456, 33554433, 34603008, 34604032,
            1048577, 34603008, 1024, 1025, 34604033, 1049600, 1, 33554432, 1049600, 33554432, 1049600, 1048576,
            33555457, 33555457, 34603009, 34603009, 1, 1048577, 33554432, 33555456, 1048576, 34604032, 1025, 1049601,
            34604032, 1025, 33554433, 34604033, 34603008, 1049600, 0, 1, 34604033, 0, 1049601, 34603008, 1024,
            33554433, 33555456, 1024, 1048577, 134219808, 2048, 131072, 134350880, 134217728, 134219808, 32, 134217728,
            131104, 134348800, 134350880, 133120, 134350848, 133152, 2048, 32, 134348800, 134217760, 134219776, 2080,
            133120, 131104, 134348832, 134350848, 2080, 0, 0, 134348832, 134217760, 134219776, 133152, 131072, 133152,
            131072, 134350848, 2048, 32, 134348832, 2048, 133152, 134219776, 32, 134217760, 134348800, 134348832,
            134217728, 131072, 134219808, 0, 134350880, 131104, 134217760, 134348800, 134219776, 134219808, 0,
            134350880, 133120, 133120, 2080, 2080, 131104, 134217728, 134350848};
    /**
     * keys[k] holds the 16 round subkeys for the k-th 8-byte part of the key, two ints per round.
     * Index 2 * round carries 24 bits taken from the C register and 2 * round + 1 carries 24 bits
     * from the D register, each in bits 0 to 23 as four 6-bit groups.
     */
    private int[][] keys = new int[3][32];

    /**
     * Builds no key schedule; initEncrypt or initDecrypt must run before any block method.
     */
    public SecOVIDDESede() {
    }

    /**
     * Key must hold at least 24 bytes, read as three 8-byte DES keys. Both init methods build the
     * same schedule because direction is chosen later: decryptDES walks the same subkeys from
     * round 15 down to 0.
     */
    protected void initEncrypt(byte[] Key) {
        this.keySchedule(Key);
    }

    /**
     * Because the schedule is shared, one init call serves both encrypt_CBC and decrypt_CBC on the
     * same instance.
     */
    protected void initDecrypt(byte[] Key) {
        this.keySchedule(Key);
    }

    /**
     * Decrypts exactly 32 bytes of in as four chained blocks and writes 32 bytes to out. For i
     * from 1 to 3, plaintext block i is decrypted block i XORed with ciphertext block i - 1. Block
     * 0 is left as decrypted, which matches encrypt_CBC, since that method never XORs its first
     * block.
     */
    protected void decrypt_CBC(byte[] in, byte[] out) {
        // Results collect here and out is written only after the loop, so in is read unchanged
        // throughout even when both arguments name one array.
        byte[] in_tmp = new byte[32];
        byte[] IV0 = new byte[8];
        byte[] IV1 = new byte[8];
        byte[] IV2 = new byte[8];
        // Ciphertext blocks 0 to 2 are the chaining values for blocks 1 to 3; the ciphertext of
        // block 3 is never needed.
        System.arraycopy(in, 0, IV0, 0, IV0.length);
        System.arraycopy(in, 8, IV1, 0, IV1.length);
        System.arraycopy(in, 16, IV2, 0, IV2.length);

        int i;
        for (i = 0; i < 4; ++i) {
            int offset = i * 8;
            this.singleBlockDecrypt(in, offset, in_tmp, offset);

            int j;
            int pos;
            // Example: for i == 1, in_tmp[8..15] is XORed byte by byte with the saved in[0..7],
            // with j counting 0 to 7 while pos walks 8 to 15.
            if (i == 1) {
                j = 0;

                for (pos = 8; j < 8; ++pos) {
                    in_tmp[pos] = (byte) (IV0[j] ^ in_tmp[pos]);
                    ++j;
                }
            }

            if (i == 2) {
                j = 0;

                for (pos = 16; j < 8; ++pos) {
                    in_tmp[pos] = (byte) (IV1[j] ^ in_tmp[pos]);
                    ++j;
                }
            }

            if (i == 3) {
                j = 0;

                for (pos = 24; j < 8; ++pos) {
                    in_tmp[pos] = (byte) (IV2[j] ^ in_tmp[pos]);
                    ++j;
                }
            }
        }

        // Copies all 32 bytes, so out needs room for at least 32.
        for (i = 0; i < in_tmp.length; ++i) {
            out[i] = in_tmp[i];
        }
    }

    /**
     * Encrypts 32 bytes of in as four chained blocks into out. Block 0 is encrypted as it stands,
     * and each later block is XORed with the previous ciphertext block before it is encrypted.
     */
    protected void encrypt_CBC(byte[] in, byte[] out) {
        byte[] in_tmp = new byte[32];
        byte[] IV = new byte[8];

        int i;
        // The chaining XORs work on this private copy, so in is left unchanged; in must hold at
        // least 32 bytes.
        for (i = 0; i < 32; ++i) {
            in_tmp[i] = in[i];
        }

        // Block 0 goes in with no XOR, the counterpart of decrypt_CBC skipping the XOR for block
        // 0.
        this.singleBlockEncrypt(in_tmp, 0, out, 0);
        // The ciphertext just written to out becomes the next chaining value, so each block must
        // be encrypted before the next one is XORed.
        System.arraycopy(out, 0, IV, 0, IV.length);

        int j;
        int pos;
        for (j = 0; j < 8; ++j) {
            pos = 8 + j;
            in_tmp[pos] = (byte) (IV[j] ^ in_tmp[pos]);
        }

        this.singleBlockEncrypt(in_tmp, 8, out, 8);
        System.arraycopy(out, 8, IV, 0, IV.length);

        for (j = 0; j < 8; ++j) {
            pos = 16 + j;
            in_tmp[pos] = (byte) (IV[j] ^ in_tmp[pos]);
        }

        this.singleBlockEncrypt(in_tmp, 16, out, 16);
        System.arraycopy(out, 16, IV, 0, IV.length);

        // Here i counts bytes and j is reused as the buffer position, the reverse of the two loops
        // above.
        for (i = 0; i < 8; ++i) {
            j = 24 + i;
            in_tmp[j] = (byte) (IV[i] ^ in_tmp[j]);
        }

        this.singleBlockEncrypt(in_tmp, 24, out, 24);
    }

    /**
     * Encrypts only in[0..7] into out[0..7]; any further bytes are ignored.
     */
    protected void encrypt_ECB(byte[] in, byte[] out) {
        this.singleBlockEncrypt(in, 0, out, 0);
    }

    /**
     * Encrypts one block from in[inOfs..inOfs+7] into out[outOfs..outOfs+7]. It runs keys[0]
     * forward, keys[1] backward and keys[2] forward, applying the two permutations once around all
     * three passes.
     */
    private void singleBlockEncrypt(byte[] in, int inOfs, byte[] out, int outOfs) {
        // Bytes pack big-endian, with in[inOfs] as the top 8 bits. The & 255L drops the sign
        // extension from the byte cast: byte 0x80 widens to 0xFFFFFFFFFFFFFF80 and masks to 0x80.
        long block = ((long) in[inOfs + 0] & 255L) << 56;
        block += ((long) in[inOfs + 1] & 255L) << 48;
        block += ((long) in[inOfs + 2] & 255L) << 40;
        block += ((long) in[inOfs + 3] & 255L) << 32;
        block += ((long) in[inOfs + 4] & 255L) << 24;
        block += ((long) in[inOfs + 5] & 255L) << 16;
        block += ((long) in[inOfs + 6] & 255L) << 8;
        block += 255L & (long) in[inOfs + 7];
        // With all three 8-byte key parts equal, the backward middle pass undoes the first, so the
        // result equals single DES under that key.
        long result = encryptDES(0, initialPermutation(block));
        result = decryptDES(1, result);
        result = encryptDES(2, result);
        result = finalPermutation(result);
        // Unpacks big-endian; the (byte) cast keeps only the low 8 bits of each shifted value, so
        // sign bits brought in by >> do not matter.
        out[outOfs + 0] = (byte) ((int) (result >> 56));
        out[outOfs + 1] = (byte) ((int) (result >> 48));
        out[outOfs + 2] = (byte) ((int) (result >> 40));
        out[outOfs + 3] = (byte) ((int) (result >> 32));
        out[outOfs + 4] = (byte) ((int) (result >> 24));
        out[outOfs + 5] = (byte) ((int) (result >> 16));
        out[outOfs + 6] = (byte) ((int) (result >> 8));
        out[outOfs + 7] = (byte) ((int) result);
    }

    /**
     * Inverts singleBlockEncrypt by undoing its three passes in reverse order: keys[2] backward,
     * keys[1] forward, then keys[0] backward, with the same packing and permutations.
     */
    private void singleBlockDecrypt(byte[] in, int inOfs, byte[] out, int outOfs) {
        long block = ((long) in[inOfs + 0] & 255L) << 56;
        block += ((long) in[inOfs + 1] & 255L) << 48;
        block += ((long) in[inOfs + 2] & 255L) << 40;
        block += ((long) in[inOfs + 3] & 255L) << 32;
        block += ((long) in[inOfs + 4] & 255L) << 24;
        block += ((long) in[inOfs + 5] & 255L) << 16;
        block += ((long) in[inOfs + 6] & 255L) << 8;
        block += 255L & (long) in[inOfs + 7];
        long result = decryptDES(2, initialPermutation(block));
        result = encryptDES(1, result);
        result = decryptDES(0, result);
        result = finalPermutation(result);
        out[outOfs + 0] = (byte) ((int) (result >> 56));
        out[outOfs + 1] = (byte) ((int) (result >> 48));
        out[outOfs + 2] = (byte) ((int) (result >> 40));
        out[outOfs + 3] = (byte) ((int) (result >> 32));
        out[outOfs + 4] = (byte) ((int) (result >> 24));
        out[outOfs + 5] = (byte) ((int) (result >> 16));
        out[outOfs + 6] = (byte) ((int) (result >> 8));
        out[outOfs + 7] = (byte) ((int) result);
    }

    /**
     * Builds keys[off] from key bytes off * 8 to off * 8 + 7 for off 0, 1 and 2. The lowest bit of
     * each key byte appears in none of the masks below, so flipping it, for example 0x01 to 0x00,
     * leaves every subkey unchanged.
     */
    private void keySchedule(byte[] key) {
        int[] key_tmp = new int[2];

        for (int off = 0; off < 3; ++off) {
            int r = off * 8;
            // Each 8-byte part is read big-endian into two ints; & 255 stops a negative byte from
            // spreading ones into the higher bits.
            key_tmp[0] = ((key[r + 0] & 255) << 24) + ((key[r + 1] & 255) << 16) + ((key[r + 2] & 255) << 8)
                    + (key[r + 3] & 255);
            key_tmp[1] = ((key[r + 4] & 255) << 24) + ((key[r + 5] & 255) << 16) + ((key[r + 6] & 255) << 8)
                    + (key[r + 7] & 255);
            // permuted choice 1: split the 56 key bits into the C and D halves
            int c = (key_tmp[1] & 0x80) << 24 | (key_tmp[1] & 0x8000) << 15 | (key_tmp[1] & 0x800000) << 6
                    | (key_tmp[1] & 0x80000000) >>> 3 | (key_tmp[0] & 0x80) << 20 | (key_tmp[0] & 0x8000) << 11
                    | (key_tmp[0] & 0x800000) << 2 | (key_tmp[0] & 0x80000000) >>> 7 | (key_tmp[1] & 0x40) << 17
                    | (key_tmp[1] & 0x4000) << 8 | (key_tmp[1] & 0x400000) >>> 1 | (key_tmp[1] & 0x40000000) >>> 10
                    | (key_tmp[0] & 0x40) << 13 | (key_tmp[0] & 0x4000) << 4 | (key_tmp[0] & 0x400000) >>> 5
                    | (key_tmp[0] & 0x40000000) >>> 14 | (key_tmp[1] & 0x20) << 10 | (key_tmp[1] & 0x2000) << 1
                    | (key_tmp[1] & 0x200000) >>> 8 | (key_tmp[1] & 0x20000000) >>> 17 | (key_tmp[0] & 0x20) << 6
                    | (key_tmp[0] & 0x2000) >>> 3 | (key_tmp[0] & 0x200000) >>> 12 | (key_tmp[0] & 0x20000000) >>> 21
                    | (key_tmp[1] & 0x10) << 3 | (key_tmp[1] & 0x1000) >>> 6 | (key_tmp[1] & 0x100000) >>> 15
                    | (key_tmp[1] & 0x10000000) >>> 24;
            // Like c, d holds its 28 bits in bits 4 to 31 with bits 0 to 3 zero, the layout the
            // rotations below depend on.
            int d = (key_tmp[1] & 2) << 30 | (key_tmp[1] & 0x204) << 21 | (key_tmp[1] & 0x20408) << 12
                    | (key_tmp[1] & 0x2040800) << 3 | (key_tmp[0] & 2) << 26 | (key_tmp[0] & 0x204) << 17
                    | (key_tmp[0] & 0x20408) << 8 | (key_tmp[0] & 0x2040800) >>> 1 | (key_tmp[1] & 0x4080000) >>> 6
                    | (key_tmp[0] & 0x4080000) >>> 10 | (key_tmp[1] & 0x8000000) >>> 15 | (key_tmp[0] & 0x8000000) >>> 19
                    | (key_tmp[0] & 0x10) << 3 | (key_tmp[0] & 0x1000) >>> 6 | (key_tmp[0] & 0x100000) >>> 15
                    | (key_tmp[0] & 0x10000000) >>> 24;

            // The rotations add up to 4 single and 12 double shifts, 28 bits in all, so C and D
            // end each key part where they began.
            for (int round = 0; round < 16; ++round) {
                int even = round << 1;
                int odd = even + 1;
                // rounds 1, 2, 9 and 16 rotate by one bit, all others by two
                if (round != 0 && round != 1 && round != 8 && round != 15) {
                    // Rotates the 28-bit value in bits 4 to 31 left by two. The top two bits,
                    // 0xc0000000, move down 26 places to 0x30, and the mask keeps bits 0 to 5 free
                    // for them.
                    c = (c & 0xc0000000) >>> 26 | c << 2 & ~0x3f;
                    d = (d & 0xc0000000) >>> 26 | d << 2 & ~0x3f;
                } else {
                    // Single-bit rotation on the same layout: bit 31 wraps round to bit 4, 0x10.
                    c = (c & 0x80000000) >>> 27 | c << 1 & ~0x1f;
                    d = (d & 0x80000000) >>> 27 | d << 1 & ~0x1f;
                }

                // Selects 24 of the 28 bits of C into bits 0 to 23 of the even subkey; the highest
                // term, (c & 0x40000) << 5, lands on bit 23.
                this.keys[off][even] = (c & 0x40000) << 5;
                this.keys[off][even] |= (c & 0x8000) << 7;
                this.keys[off][even] |= c & 0x200000;
                this.keys[off][even] |= (c & 0x110) << 12;
                this.keys[off][even] |= (c & 0xa4000000) >>> 12;
                this.keys[off][even] |= (c & 0x8000000) >>> 9;
                this.keys[off][even] |= (c & 0x20020) >>> 2;
                this.keys[off][even] |= (c & 0xa00) << 2;
                this.keys[off][even] |= (c & 0x401000) >>> 10;
                this.keys[off][even] |= (c & 0x2000) >>> 3;
                this.keys[off][even] |= (c & 0x110000) >>> 11;
                this.keys[off][even] |= (c & 0x10000000) >>> 20;
                this.keys[off][even] |= (c & 0x40) << 1;
                this.keys[off][even] |= (c & 0x1080000) >>> 18;
                this.keys[off][even] |= (c & 0x2000000) >>> 21;
                this.keys[off][even] |= (c & 0x40000000) >>> 30;
                // The same kind of selection for D, again 24 bits ending in bits 0 to 23, fills
                // the odd subkey.
                this.keys[off][odd] = (d & 0x80010) << 4;
                this.keys[off][odd] |= (d & 0x100) << 14;
                this.keys[off][odd] |= (d & 0x20000000) >>> 8;
                this.keys[off][odd] |= (d & 0x800000) >>> 3;
                this.keys[off][odd] |= (d & 0x2200) << 6;
                this.keys[off][odd] |= (d & 0x20) << 13;
                this.keys[off][odd] |= (d & 0x40000000) >>> 13;
                this.keys[off][odd] |= (d & 0x100000) >>> 4;
                this.keys[off][odd] |= (d & 0x8880) >>> 1;
                this.keys[off][odd] |= (d & 0x8040000) >>> 14;
                this.keys[off][odd] |= d & 0x1000;
                this.keys[off][odd] |= (d & 0x10000) >>> 5;
                this.keys[off][odd] |= (d & 0x200000) >>> 12;
                this.keys[off][odd] |= (d & 0x4000000) >>> 19;
                this.keys[off][odd] |= (d & 0x4000) >>> 9;
                this.keys[off][odd] |= (d & 0x400) >>> 7;
                this.keys[off][odd] |= (d & 0x1000000) >>> 22;
                this.keys[off][odd] |= (d & 0x80000000) >>> 30;
                this.keys[off][odd] |= (d & 0x10000000) >>> 28;
            }
        }
    }

    /**
     * Runs 16 DES rounds on a block that has already gone through initialPermutation, using
     * keys[k] from round 0 to 15. The left half l is the high 32 bits and the right half r is the
     * low 32.
     */
    private long encryptDES(int k, long b) {
        int l = (int) (b >>> 32);
        int r = (int) b;

        for (int i = 0; i < 16; ++i) {
            int ib1 = this.keys[k][i << 1];
            int ib2 = this.keys[k][(i << 1) + 1];
            int work = r;
            // Expands r into two 24-bit values, each holding four 6-bit groups. This one forms the
            // first four groups, with bit 0 wrapped round to bit 23 at the top of the first group,
            // and is XORed with the even subkey.
            r = ((work & 1) << 23 | (work & 0xf8000000) >>> 9 | (work & 0x1f800000) >>> 11 | (work & 0x1f80000) >>> 13
                    | (work & 0x1f8000) >>> 15) ^ ib1;
            // The last four groups, ending with bit 31 wrapped round to bit 0, combined with the
            // odd subkey.
            int k1 = ((work & 0x1f800) << 7 | (work & 0x1f80) << 5 | (work & 0x1f8) << 3 | (work & 0x1f) << 1
                    | (work & 0x80000000) >>> 31) ^ ib2;
            // Each 6-bit group indexes its own section of SBOXES. r >>> 18 needs no & 63 because r
            // fits in 24 bits, and the same holds for k1.
            r = SBOXES[r >>> 18]
                    | SBOXES[64 + (r >>> 12 & 63)]
                    | SBOXES[128 + (r >>> 6 & 63)]
                    | SBOXES[192 + (r & 63)]
                    | SBOXES[256 + (k1 >>> 18)]
                    | SBOXES[320 + (k1 >>> 12 & 63)]
                    | SBOXES[384 + (k1 >>> 6 & 63)]
                    | SBOXES[448 + (k1 & 63)];
            // Feistel step: the round output XORed with the old left half becomes the new right
            // half, and the old right half, kept in work, becomes the new left half.
            r ^= l;
            l = work;
        }

        // Puts r in the high half, leaving the halves unswapped after the last round. (long) l <<
        // 32 >>> 32 zero-extends l: for l == -1 it gives 0x00000000FFFFFFFF, where the plain cast
        // would set all 64 bits and overwrite r.
        return (long) r << 32 | (long) l << 32 >>> 32;
    }

    /**
     * The same round function as encryptDES, but with the subkeys of keys[k] taken from round 15
     * down to 0, which undoes encryptDES for the same k.
     */
    private long decryptDES(int k, long b) {
        int l = (int) (b >>> 32);
        int r = (int) b;

        for (int i = 15; i > -1; --i) {
            int ib1 = this.keys[k][i << 1];
            int ib2 = this.keys[k][(i << 1) + 1];
            int work = r;
            r = ((work & 1) << 23 | (work & 0xf8000000) >>> 9 | (work & 0x1f800000) >>> 11 | (work & 0x1f80000) >>> 13
                    | (work & 0x1f8000) >>> 15) ^ ib1;
            int k1 = ((work & 0x1f800) << 7 | (work & 0x1f80) << 5 | (work & 0x1f8) << 3 | (work & 0x1f) << 1
                    | (work & 0x80000000) >>> 31) ^ ib2;
            r = SBOXES[r >>> 18]
                    | SBOXES[64 + (r >>> 12 & 63)]
                    | SBOXES[128 + (r >>> 6 & 63)]
                    | SBOXES[192 + (r & 63)]
                    | SBOXES[256 + (k1 >>> 18)]
                    | SBOXES[320 + (k1 >>> 12 & 63)]
                    | SBOXES[384 + (k1 >>> 6 & 63)]
                    | SBOXES[448 + (k1 & 63)];
            r ^= l;
            l = work;
        }

        return (long) r << 32 | (long) l << 32 >>> 32;
    }

    /**
     * Moves the 64 bits of L by fixed masks and shifts, each term carrying every bit that needs
     * the same displacement. Right shifts go through berechneUnsignedRightShift so that a set bit
     * 63 cannot fill the result with ones.
     */
    private long initialPermutation(long L) {
        return (L & 0x40L) << 57 | (L & 0x4000L) << 48 | (L & 0x400001L) << 39 | (L & 0x40000100L) << 30
                | (L & 0x4000010000L) << 21 | (L & 0x400001000008L) << 12 | (L & 0x40000100000800L) << 3
                | (L & 0x10L) << 51 | (L & 0x1000L) << 42 | (L & 0x100000L) << 33 | (L & 0x10000080L) << 24
                | (L & 0x1000008000L) << 15 | (L & 0x100000800002L) << 6 | (L & 4L) << 45 | (L & 0x400L) << 36
                | (L & 0x40000L) << 27 | (L & 0x4000020L) << 18 | (L & 0x400002000L) << 9 | L & 0x40000200000L
                | berechneUnsignedRightShift(L & 0x4000010000080000L, 6)
                | berechneUnsignedRightShift(L & 0x10000080000200L, 3)
                | berechneUnsignedRightShift(L & 0x1000008000020000L, 12)
                | berechneUnsignedRightShift(L & 0x4000020000000L, 9)
                | berechneUnsignedRightShift(L & 0x400002000000000L, 18)
                | berechneUnsignedRightShift(L & 0x1000008000000L, 15)
                | berechneUnsignedRightShift(L & 0x100000800000000L, 24)
                | berechneUnsignedRightShift(L & 0x800002000000L, 21)
                | berechneUnsignedRightShift(L & 0x80000200000000L, 30)
                | berechneUnsignedRightShift(L & 0x8000020000000000L, 39)
                | berechneUnsignedRightShift(L & 0x200000000000L, 27)
                | berechneUnsignedRightShift(L & 0x20000000000000L, 36)
                | berechneUnsignedRightShift(L & 0x2000000000000000L, 45)
                | berechneUnsignedRightShift(L & 0x80000000000L, 33)
                | berechneUnsignedRightShift(L & 0x8000000000000L, 42)
                | berechneUnsignedRightShift(L & 0x800000000000000L, 51)
                | berechneUnsignedRightShift(L & 0x2000000000000L, 48)
                | berechneUnsignedRightShift(L & 0x200000000000000L, 57);
    }

    /**
     * Applied once after the last DES pass to undo initialPermutation, built from the same kind of
     * grouped mask-and-shift terms.
     */
    private long finalPermutation(long R) {
        return (R & 0x1000004L) << 39 | (R & 0x100000400002000L) << 6 | (R & 0x10000L) << 45
                | (R & 0x1000008000020L) << 12 | (R & 0x100L) << 51 | (R & 0x10000080000L) << 18 | (R & 1L) << 57
                | (R & 0x100000800L) << 24 | (R & 0x2000008L) << 30 | (R & 0x20000L) << 36 | (R & 0x2000010000040L) << 3
                | (R & 0x200L) << 42 | (R & 0x20000100000L) << 9 | (R & 2L) << 48 | (R & 0x200001000L) << 15
                | (R & 0x4000010L) << 21 | (R & 0x40000L) << 27 | (R & 0x400L) << 33 | R & 0x40000200000L
                | berechneUnsignedRightShift(R & 0x200000800004000L, 3)
                | berechneUnsignedRightShift(R & 0x400001000008000L, 12)
                | berechneUnsignedRightShift(R & 0x4000020000080L, 6)
                | berechneUnsignedRightShift(R & 0x800002000000000L, 21)
                | berechneUnsignedRightShift(R & 0x8000040000000L, 15)
                | berechneUnsignedRightShift(R & 0x80000400000L, 9)
                | berechneUnsignedRightShift(R & 0x1000004000000000L, 30)
                | berechneUnsignedRightShift(R & 0x10000080000000L, 24)
                | berechneUnsignedRightShift(R & 0x100000800000L, 18)
                | berechneUnsignedRightShift(R & 0x2000008000000000L, 39)
                | berechneUnsignedRightShift(R & 0x20000000000000L, 33)
                | berechneUnsignedRightShift(R & 0x200000000000L, 27)
                | berechneUnsignedRightShift(R & 0x4000000000000000L, 48)
                | berechneUnsignedRightShift(R & 0x40000000000000L, 42)
                | berechneUnsignedRightShift(R & 0x400000000000L, 36)
                | berechneUnsignedRightShift(R & 0x8000000000000000L, 57)
                | berechneUnsignedRightShift(R & 0x80000000000000L, 51)
                | berechneUnsignedRightShift(R & 0x800000000000L, 45);
    }

    /**
     * Returns l >>> bits. On a negative l, arithmetic >> fills the top bits with ones and so gives
     * the logical result minus 2 to the power 64 - bits; that power is added back.
     */
    private long berechneUnsignedRightShift(long l, int bits) {
        // Example: bits = 57 adds 2 << ~57, and the int shift distance is ~57 & 31 = 6, giving 128
        // = 2^7. Since 2 is an int, this holds only for bits 32 to 63; the only masks here that
        // can be negative pass 39 and 57.
        return l >= 0L ? l >> bits : (l >> bits) + (2 << ~bits);
    }
}
