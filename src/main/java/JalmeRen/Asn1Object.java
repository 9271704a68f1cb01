package JalmeRen;

/** Base of the ASN.1 values: tag is the value's DER identifier octet. */
public class Asn1Object {
    protected int tag;
}
