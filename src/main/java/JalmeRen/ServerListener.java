package JalmeRen;

/** A server's listener for the engine notifications that a RemotingListenerAdapter passes on. */
public interface ServerListener {
    void notifyCode(int count);
    void notifyData(byte[] bytes, String url, long lastModified, int flags);
    void notifyEvent(String source, int id, int type, String message, boolean[] flags);
    void notifyFlags(int type, boolean[] flags);
    void notifyNames(String[] names, boolean[] flags);
    void notifyValues(int count, String[] values);
}
