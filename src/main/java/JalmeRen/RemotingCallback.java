package JalmeRen;

import java.util.*;

public interface RemotingCallback {
    void notifyCode(int p0);
    void notifyData(byte[] p0, String p1, long p2, int p3);
    void notifyEvent(String p0, int p1, int p2, String p3, boolean[] p4);
    void notifyFlags(int p0, boolean[] p1);
    void notifyNames(String[] p0, boolean[] p1);
    void notifyValues(int p0, String[] p1);
}
