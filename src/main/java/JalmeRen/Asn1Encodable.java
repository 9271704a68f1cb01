package JalmeRen;

/** An ASN.1 value that writes its DER encoding (tag, length, contents) to a DerOutput. */
public interface Asn1Encodable {
    void encode(DerOutput derOut);
}
