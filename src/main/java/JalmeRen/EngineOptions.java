package JalmeRen;

/** The engine settings for SOCKS and threading. */
public interface EngineOptions {
    /**
     * Bool and Str in the names tell the value type each setter takes.
     */
    void setMultithreadsBool(boolean multithreads);
    void setSocksProtocolNameStr(String name);
}
