package JalmeRen;

import java.util.*;

public interface OperationHandler {
    String getName();
    void open(RequestContext p0) throws ApiException;
}
