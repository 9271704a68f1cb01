package JalmeRen;

import java.util.*;

public class OtherPrimeInfo extends Asn1Object {
    public OtherPrimeInfo() { throw new UnsupportedOperationException(); }
}
