package JalmeRen;

import java.util.*;

public interface StreamListener {
    void onBinary(byte[] p0, String p1, String p2, String p3, boolean[] p4);
    void onChunk(int p0, long p1, int p2, byte[] p3);
    void onCode(int p0);
    void onCount(int p0);
    void onDocument(String p0, String p1, String p2, String p3, String p4, boolean p5);
    void onEvent(int p0, String p1, String p2);
    void onFlags(String p0, boolean[] p1);
    void onHeader(String p0, String p1);
    void onHttpStatus(String p0, int p1, String p2);
    void onMessage(int p0, String p1);
    void onNotice(int p0, String p1);
    void onStatus(String p0, int p1, String p2);
    void onText(String p0);
    void onWarning(int p0, String p1);
    void processResult(RequestContext p0) throws ApiException;
}
