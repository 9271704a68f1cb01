package JalmeRen;

import java.util.*;

public interface EventListener {
    void onComplete(String p0, int p1, String p2);
    void onData(String p0, byte[] p1, boolean p2);
    void onError(String p0, String p1);
    void onFlags(String p0, int p1, boolean[] p2);
    void onFrame(String p0, byte[] p1, String p2, String p3, String p4, boolean[] p5);
    void onHeader(String p0, int p1, String p2);
    void onOpen(String p0);
    void onRequest(String p0, String p1, String p2, int[] p3, String[] p4, String[] p5, String[] p6);
    void onTrailer(String p0, int p1, String p2);
}
