package JalmeRen;

import java.util.*;

public interface Statement2 {
    void accept(Visitor p0) throws ApiException;
}
