/*
 * Encodes one extra RSA prime entry as DER: each of the three numbers becomes an INTEGER, and the
 * three are wrapped in one SEQUENCE.
 */
package JalmeRen;

import java.math.BigInteger;

/**
 * One additional prime of a multi-prime RSA key (RFC 8017): SEQUENCE { prime, exponent,
 * coefficient } of INTEGERs.
 */
public class OtherPrimeInfo extends Asn1Object implements Asn1Encodable {
    public BigInteger prime;
    public BigInteger exponent;
    public BigInteger coefficient;

    public OtherPrimeInfo() {
        // 48 (0x30) is the DER tag of a SEQUENCE.
        tag = 48;
    }

    public OtherPrimeInfo(BigInteger prime, BigInteger exponent, BigInteger coefficient) {
        this();
        this.prime = prime;
        this.exponent = exponent;
        this.coefficient = coefficient;
    }

    @Override
    public void encode(DerOutput derOut) {
        DerOutput sequence = new DerOutput();
        for (BigInteger value : new BigInteger[] { prime, exponent, coefficient }) {
            DerOutput integer = new DerOutput();
            // toByteArray gives big-endian two's-complement bytes, with a leading zero when the
            // top bit is set, as a positive DER INTEGER needs.
            integer.write(value.toByteArray());
            integer.wrapWithTag(2);
            sequence.write(integer.toByteArray());
        }
        sequence.wrapWithTag(tag);
        derOut.write(sequence.toByteArray());
    }
}
