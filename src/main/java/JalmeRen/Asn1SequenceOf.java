package JalmeRen;

import java.util.Vector;

/**
 * An ASN.1 SEQUENCE OF: its elements in order; a subclass names the element type it creates and
 * writes the encoding.
 */
public abstract class Asn1SequenceOf extends Asn1Object implements Asn1Encodable {
    public final Vector<Object> elements = new Vector<Object>();

    /** A new, empty element of the type this sequence holds. */
    protected abstract Asn1Object createElement();
}
