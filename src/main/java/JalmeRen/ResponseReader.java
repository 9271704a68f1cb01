package JalmeRen;

import java.util.*;

public class ResponseReader {
    public ResponseReader() throws ApiException { throw new UnsupportedOperationException(); }
    public String read(RequestExecutor p0) throws ApiException { throw new UnsupportedOperationException(); }
}
