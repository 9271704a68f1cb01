package JalmeRen;

import java.util.*;

public interface RecordListener {
    void processResult(ResultRecord p0) throws ApiException;
}
