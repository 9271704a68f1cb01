package JalmeRen;

import java.util.*;

public class Asn1SequenceOf {
    public Asn1SequenceOf() { throw new UnsupportedOperationException(); }
    public Vector elements;
    public int tag;
    protected Asn1Object createElement() { throw new UnsupportedOperationException(); }
    public void encode(DerOutput p0) { throw new UnsupportedOperationException(); }
}
