package JalmeRen;

import java.util.*;

public class JsonParser {
    public JsonParser() { throw new UnsupportedOperationException(); }
    public void append(byte[] p0) throws ApiException { throw new UnsupportedOperationException(); }
    public String getText() throws ApiException { throw new UnsupportedOperationException(); }
}
