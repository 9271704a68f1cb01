package JalmeRen;

import java.util.*;

public class Asn1Object {
}
