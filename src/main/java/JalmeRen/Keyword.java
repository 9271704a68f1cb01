package JalmeRen;

import java.util.*;

public class Keyword {
    public Keyword(String p0, String p1, String p2, String p3) { throw new UnsupportedOperationException(); }
    public String resolveName(ParseNode p0) throws ParseError { throw new UnsupportedOperationException(); }
}
