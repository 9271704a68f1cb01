package JalmeRen;

import java.util.*;

public class ResponseHandler {
    public ResponseHandler(RequestContext p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void addListener(DataListener p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void configure(Hashtable p0, ArrayList p1, boolean p2) throws ApiException { throw new UnsupportedOperationException(); }
    public void finish() throws ApiException { throw new UnsupportedOperationException(); }
    public ArrayList<ResultRecord> getRecords() throws ApiException { throw new UnsupportedOperationException(); }
    public void parse(String p0, String p1) throws ApiException { throw new UnsupportedOperationException(); }
    public void parse(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void parseError(String p0, Hashtable<String,String> p1, String p2, boolean p3) throws ApiException { throw new UnsupportedOperationException(); }
    public void setCaseSensitive(boolean p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setContentType(String p0) { throw new UnsupportedOperationException(); }
    public void setExtraColumns(Hashtable<String,String> p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setListener(DataListener p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setStrict(boolean p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setTrackRepeatElement(boolean p0) throws ApiException { throw new UnsupportedOperationException(); }
    public void setup(Hashtable<String,String> p0, ArrayList<String> p1, boolean p2) throws ApiException { throw new UnsupportedOperationException(); }
}
