package JalmeRen;

/**
 * A server's listener for the engine notifications that a RemotingListenerAdapter passes on: the
 * same notifications as the engine's callback.
 */
public interface ServerListener extends RemotingCallback {
}
