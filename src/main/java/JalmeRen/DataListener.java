package JalmeRen;

import java.util.ArrayList;

/** Receives the records a ResponseHandler has parsed from an answer, once the answer is parsed. */
public interface DataListener {
    void onRecords(ArrayList<ResultRecord> records) throws ApiException;
}
