package JalmeRen;

import java.util.*;

public interface DataListener {
    void onRecords(ArrayList<ResultRecord> p0) throws ApiException;
}
