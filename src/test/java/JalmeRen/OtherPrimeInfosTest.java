/*
 * Encodes lists of OtherPrimeInfo entries through OtherPrimeInfos into a DerOutput and checks the
 * exact DER bytes. The expected output is a SEQUENCE holding one SEQUENCE of three INTEGERs per
 * entry. The tests cover the short and long length forms and a failure on an element of another
 * type.
 */
package JalmeRen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OtherPrimeInfosTest {
    /**
     * Every entry gets exponent 5 and coefficient 7, so only the prime changes the bytes.
     */
    private static byte[] encode(BigInteger... primes) {
        OtherPrimeInfos infos = new OtherPrimeInfos();
        DerOutput out = new DerOutput();
        for (BigInteger prime : primes) {
            infos.elements.add(new OtherPrimeInfo(prime, BigInteger.valueOf(5), BigInteger.valueOf(7)));
        }
        infos.encode(out);
        return out.toByteArray();
    }

    @Test
    void encodesASequenceOfPrimeExponentCoefficient() {
        // The outer length 0x17 is 23 = 11 + 12. The first entry takes 2 header bytes plus 9; the
        // second takes 2 plus 10, because 255 has its top bit set and needs a leading zero byte to
        // stay positive.
        assertArrayEquals(new byte[] { 0x30, 0x17, 0x30, 0x09, 2, 1, 3, 2, 1, 5, 2, 1, 7,
                0x30, 0x0A, 2, 2, 0, (byte) 0xFF, 2, 1, 5, 2, 1, 7 },
                encode(BigInteger.valueOf(3), BigInteger.valueOf(255)));
    }

    /**
     * Lengths up to 127 fit in one byte; 128 to 255 take 0x81 and one byte, larger ones 0x82 and
     * two. Traced here: 128 + 3 + 6 = 137 (0x89), plus a 3-byte header gives 140 (0x8C), and the
     * outer header makes 143.
     */
    @Test
    void longContentsUseTheLongLengthForm() {
        // 2^1015 takes 128 content bytes (a zero sign byte first), 2^2047 takes 257.
        byte[] der = encode(BigInteger.ONE.shiftLeft(1015));
        assertEquals(143, der.length);
        assertArrayEquals(new byte[] { 0x30, (byte) 0x81, (byte) 0x8C, 0x30, (byte) 0x81, (byte) 0x89,
                2, (byte) 0x81, (byte) 0x80, 0, (byte) 0x80 }, Arrays.copyOf(der, 11));
        der = encode(BigInteger.ONE.shiftLeft(2047));
        assertEquals(275, der.length);
        assertArrayEquals(new byte[] { 0x30, (byte) 0x82, 1, 0x0F, 0x30, (byte) 0x82, 1, 0x0B, 2, (byte) 0x82, 1, 1 },
                Arrays.copyOf(der, 12));
    }

    @Test
    void anotherElementTypeThrowsAndWritesNothing() {
        OtherPrimeInfos infos = new OtherPrimeInfos();
        DerOutput out = new DerOutput();
        infos.elements.add(new OtherPrimeInfo(BigInteger.TWO, BigInteger.ONE, BigInteger.ONE));
        infos.elements.add(new OtherPrimeInfos());
        // Code 222 with an empty output shows that the first, valid entry was not written either.
        assertEquals(222, assertThrows(CodecException.class, () -> infos.encode(out)).getCode());
        assertEquals(0, out.toByteArray().length);
    }
}
