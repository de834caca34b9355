import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CipherUtilTest
{
    // Encrypts whole 8-byte blocks with Bouncy Castle's IDEA in ECB, no padding.
    private static String encryptWithBouncyCastle(String key16, String plain) throws Exception
    {
        // US-ASCII gives one byte per character. Without padding, the text must fill whole 8-byte
        // blocks.
        byte[] in = plain.getBytes("US-ASCII");
        byte[] out = new byte[in.length];
        IDEAEngine idea = new IDEAEngine();
        // A 16-byte key, the size IDEA takes. The tests expect setKey("secret") to build this same
        // key.
        idea.init(true, new KeyParameter(key16.getBytes("US-ASCII")));
        for (int i = 0; i < in.length; i += 8) {
            idea.processBlock(in, i, out, i);
        }
        return Hex.toHexString(out);
    }

    @Test
    public void decryptReturnsBouncyCastleEncryptedTextLessSixCharTail() throws Exception
    {
        // "Gold: 1250" (10) + 6-char tail = 16 bytes = two whole blocks
        String hex = encryptWithBouncyCastle("secret0000000000", "Gold: 1250" + "TAIL!!");
        CipherUtil cipher = new CipherUtil();
        cipher.setKey("secret");
        assertEquals("Gold: 1250", cipher.decrypt(hex));
    }

    @Test
    public void setKeyCutsLongKeyTo16() throws Exception
    {
        assertArrayEquals("0123456789abcdef".getBytes("US-ASCII"),
                new CipherUtil().setKey("0123456789abcdefXYZ"));
    }

    @Test
    public void decryptRefusesOddLengthHexAndReturnsEmptyString() throws Exception
    {
        String hex = encryptWithBouncyCastle("secret0000000000", "Gold: 1250" + "TAIL!!");
        CipherUtil cipher = new CipherUtil();
        cipher.setKey("secret");
        // hexToBytes throws IllegalArgumentException; decrypt catches it and returns ""
        assertEquals("", cipher.decrypt(hex.substring(1)));
    }
}
