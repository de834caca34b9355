/**
 * Decrypts hex-encoded text with a 64-bit block cipher keyed by a 16-character string. setKey must
 * run first to store the key bytes; decrypt then turns the hex into bytes, deciphers them one
 * 8-byte block at a time and drops the last six characters of the result. Each block is four
 * 16-bit words run through eight rounds that mix XOR, addition modulo 65536 and multiplication
 * modulo 65537. The rounds use 52 subkeys from expandKey, which invertKey turns round for the
 * decrypting direction.
 */
public final class CipherUtil
{
    private byte[] key;

    public final byte[] setKey(String key)
    {
        // The length is captured before the loop because the loop makes key longer; for "abc" (3
        // characters) it appends 13 '0' characters to reach 16.
        int rawLength = key.length();
        if(rawLength < 16) {
            for(int i = 0; i < 16 - rawLength; i++) {
                key = key + "0";
            }
        } else {
            key = key.substring(0, 16);
        }
        this.key = key.getBytes();
        return this.key;
    }

    public final String decrypt(String text)
    {
        String result = "";
        try {
            // Any failure here, such as odd-length or non-hex input, a missing key or decoded text
            // shorter than six characters, is caught below and leaves result empty.
            String decoded = new String(process(key, hexToBytes(text.getBytes()), false));
            int tailLength = 6;
            result = decoded.substring(0, decoded.length() - tailLength);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private byte[] processBlock(byte[] key, byte[] data, boolean encrypt)
    {
        byte[] result = new byte[8];
        int[] subKeys = schedule(encrypt, key);
        cipherBlock(subKeys, data, result);
        return result;
    }

    private static int readWord(byte[] data, int offset)
    {
        // Big-endian: the first byte becomes the high 8 bits, and both masks stop sign extension,
        // so bytes 0x12 and 0xF4 give 0x12F4 and not a negative value.
        int hi = data[offset] << 8 & 0xFF00;
        int lo = data[offset + 1] & 0xFF;
        return hi + lo;
    }

    private static void writeWord(int value, byte[] dest, int offset)
    {
        // The byte casts drop everything above bit 15, so callers may pass unmasked sums and get
        // them reduced modulo 65536.
        dest[offset]  = (byte)(value >>> 8);
        dest[offset+1] = (byte)value;
    }

    // multiplication modulo 65537, with 0 standing for 65536
    private static int mulMod(int a, int b)
    {
        int result;
        if(a == 0) {
            // A zero operand stands for 65536, which is -1 modulo 65537, so the product is 65537 -
            // b; when both are zero this gives 65537, masked to 1.
            result = 65537 - b;
        } else if(b == 0) {
            result = 65537 - a;
        } else {
            int product = a * b;
            int low  = product & 0xFFFF;
            int high = product >>> 16;
            // Since 65536 is -1 modulo 65537, high * 65536 + low reduces to low - high; when that
            // is negative, adding 1 and masking adds 65537 in total. Example: 2 * 32768 = 65536
            // gives low 0, high 1 and result 0, which stands for 65536.
            result = low - high + (low < high ? 1 : 0);
        }
        return result & 0xFFFF;
    }

    private void cipherBlock(int[] subKeys, byte[] input, byte[] output)
    {
        int k = 0;
        int x1 = readWord(input, 0);
        int x2 = readWord(input, 2);
        int x3 = readWord(input, 4);
        int x4 = readWord(input, 6);

        for(int round = 0; round < 8; round++) {
            int y1 = mulMod(x1, subKeys[k++]);
            int y2 = x2 + subKeys[k++] & 0xFFFF;
            int y3 = x3 + subKeys[k++] & 0xFFFF;
            int y4 = mulMod(x4, subKeys[k++]);

            int t1 = mulMod(y3 ^ y1, subKeys[k++]);
            int t2 = mulMod((y2 ^ y4) + t1 & 0xFFFF, subKeys[k++]);
            int t3 = t1 + t2 & 0xFFFF;

            x1 = y1 ^ t2;
            x4 = y4 ^ t3;
            // The middle two words cross over between rounds; the output step writes x3 before x2,
            // which undoes the crossing after the last round.
            x2 = t2 ^ y3;
            x3 = t3 ^ y2;
        }

        writeWord(mulMod(x1, subKeys[k++]), output, 0);
        writeWord(x3 + subKeys[k++], output, 2);
        writeWord(x2 + subKeys[k++], output, 4);
        writeWord(mulMod(x4, subKeys[k]), output, 6);
    }

    private static int mulInverse(int n)
    {
        if(n < 2) return n;
        int t0 = 1;
        // Runs extended Euclid against 65537 and keeps the coefficients modulo 65536; 1 - q turns
        // a negative coefficient into a positive residue. Example: n = 2 gives q = 32768 and r =
        // 1, skips the loop and returns 32769, and 2 * 32769 = 65538, which is 1 modulo 65537.
        int q  = 65537 / n;
        int r  = 65537 % n;
        while(r != 1) {
            int d = n / r;
            n %= r;
            t0 = t0 + q * d & 0xFFFF;
            if(n == 1) return t0;
            d = r / n;
            r %= n;
            q = q + t0 * d & 0xFFFF;
        }
        return 1 - q & 0xFFFF;
    }

    private static int addInverse(int n)
    {
        return 0 - n & 0xFFFF;
    }

    private int[] invertKey(int[] key)
    {
        int[] result = new int[52];
        // Reads the encryption subkeys from the front and fills the result from the back, so the
        // last round's keys come first. Multiplicative keys are inverted, additive keys are
        // negated, and the pair that each round uses for t1 and t2 is copied unchanged.
        int src = 0, dst = 52;

        int v0 = mulInverse(key[src++]);
        int v1 = addInverse(key[src++]);
        int v2 = addInverse(key[src++]);
        int v3 = mulInverse(key[src++]);
        dst--; result[dst] = v3;
        dst--; result[dst] = v2;
        dst--; result[dst] = v1;
        dst--; result[dst] = v0;

        for(int i = 1; i < 8; i++) {
            v0 = key[src++]; v1 = key[src++];
            dst--; result[dst] = v1;
            dst--; result[dst] = v0;
            v0 = mulInverse(key[src++]);
            v1 = addInverse(key[src++]);
            v2 = addInverse(key[src++]);
            v3 = mulInverse(key[src++]);
            dst--; result[dst] = v3;
            // In the middle rounds the two additive inverses are stored swapped to match the
            // crossing of the middle words in cipherBlock.
            dst--; result[dst] = v1;
            dst--; result[dst] = v2;
            dst--; result[dst] = v0;
        }

        v0 = key[src++]; v1 = key[src++];
        dst--; result[dst] = v1;
        dst--; result[dst] = v0;
        v0 = mulInverse(key[src++]);
        v1 = addInverse(key[src++]);
        v2 = addInverse(key[src++]);
        v3 = mulInverse(key[src]);
        dst--; result[dst] = v3;
        dst--; result[dst] = v2;
        dst--; result[dst] = v1;
        dst--; result[dst] = v0;

        return result;
    }

    private int[] expandKey(byte[] key)
    {
        int[] subKeys = new int[52];
        if(key.length < 16) {
            byte[] padded = new byte[16];
            System.arraycopy(key, 0, padded, padded.length - key.length, key.length);
            key = padded;
        }

        for(int i = 0; i < 8; i++) {
            subKeys[i] = readWord(key, i * 2);
        }

        for(int i = 8; i < 52; i++) {
            // Each new word joins the low 7 bits of one earlier word, shifted up 9, with the top 9
            // bits of another. The offsets picked by i & 7 make each group of eight words the
            // previous 128 bits rotated left by 25.
            if((i & 7) < 6) {
                subKeys[i] = ((subKeys[i - 7] & 0x7F) << 9 | subKeys[i - 6] >> 7) & 0xFFFF;
            } else if((i & 7) == 6) {
                subKeys[i] = ((subKeys[i - 7] & 0x7F) << 9 | subKeys[i - 14] >> 7) & 0xFFFF;
            } else {
                subKeys[i] = ((subKeys[i - 15] & 0x7F) << 9 | subKeys[i - 14] >> 7) & 0xFFFF;
            }
        }

        return subKeys;
    }

    private int[] schedule(boolean encrypt, byte[] key)
    {
        if(encrypt) {
            return expandKey(key);
        }
        return invertKey(expandKey(key));
    }

    private static byte[] pad(byte[] data, int blockSize)
    {
        int length = data.length;
        // This always adds 1 to blockSize bytes, each holding the pad length. With block size 8, 5
        // bytes get three bytes of 3, and a 16-byte key gets 16 more bytes of 16 under block size
        // 16.
        int padLen = blockSize - length % blockSize;
        int totalLen = padLen + length;
        byte[] result = new byte[totalLen];
        System.arraycopy(data, 0, result, 0, length);
        for(int i = length; i < totalLen; i++) {
            result[i] = (byte)padLen;
        }
        return result;
    }

    private byte[] process(byte[] key, byte[] data, boolean encrypt)
    {
        byte[] paddedKey = pad(key, 16);
        // Ciphertext is not padded, and blockCount rounds down, so any tail shorter than 8 bytes
        // stays zero in output.
        byte[] paddedData = encrypt ? pad(data, 8) : data;
        int blockCount = paddedData.length / 8;
        byte[] output = new byte[paddedData.length];

        for(int i = 0; i < blockCount; i++) {
            byte[] blockKey = new byte[16];
            byte[] blockData = new byte[8];
            System.arraycopy(paddedKey, 0, blockKey, 0, 16);
            System.arraycopy(paddedData, i * 8, blockData, 0, 8);
            byte[] result = processBlock(blockKey, blockData, encrypt);
            System.arraycopy(result, 0, output, i * 8, 8);
        }

        return output;
    }

    private static byte[] hexToBytes(byte[] data)
    {
        if(data.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }
        byte[] result = new byte[data.length / 2];
        for(int i = 0; i < data.length; i += 2) {
            String hex = new String(data, i, 2);
            int value = Integer.parseInt(hex, 16);
            result[i / 2] = (byte)value;
        }
        return result;
    }
}
