package JalmeRen;

import java.util.*;

public interface Asn1Encodable {
    void encode(DerOutput p0);
}
