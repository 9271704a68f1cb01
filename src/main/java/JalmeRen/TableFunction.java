package JalmeRen;

import java.util.*;

public interface TableFunction {
    void close(RequestContext p0) throws ApiException;
    void execute(RequestContext p0) throws ApiException;
    String getPrefix();
}
