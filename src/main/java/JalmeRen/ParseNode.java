package JalmeRen;

import java.util.*;

public class ParseNode {
    public Hashtable attributes;
    public Object position;
}
