package JalmeRen;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP/1.1 listener on this machine. It listens on a free port of the server name's
 * address (loopback by default), hands each complete request's bytes to its EventListener's onData
 * and writes the listener's raw reply text back with send, which ends the connection. A connection
 * left without a reply is closed after the timeout.
 */
public class HttpServer {
    private final EventListener listener;
    /**
     * Holds only open connections: send and serve remove an id once it is closed.
     */
    private final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
    /**
     * Ids start at 1 and are never reused, not even after reset.
     */
    private final AtomicInteger lastConnectionId = new AtomicInteger();
    // The listener gets one request at a time, whatever connection it came on.
    private final Object deliveryLock = new Object();
    private volatile ServerSocket serverSocket;
    // Seconds a connection may stay idle; 0 waits forever.
    private int timeout;
    // Largest request in bytes; 0 is no limit.
    private int maxRequestSize;
    private boolean reuseAddress;
    private int bufferSize;
    // The host the listener binds to.
    private String serverName;
    private int sslCertStoreType;
    private byte[] sslCertStore;
    private String sslCertPassword;
    private String sslCertSubject;

    public HttpServer(EventListener listener) {
        this.listener = listener;
        this.setDefaults();
    }

    /**
     * Besides the constructor, only reset calls this, after shutdown.
     */
    private void setDefaults() {
        this.timeout = 60;
        this.maxRequestSize = 0;
        this.reuseAddress = false;
        this.bufferSize = 8192;
        this.serverName = "127.0.0.1";
        this.sslCertStoreType = 0;
        this.sslCertStore = null;
        this.sslCertPassword = null;
        this.sslCertSubject = null;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    /** Size of the buffer each read from a connection fills. */
    public void setBufferSize(int size) {
        this.bufferSize = size;
    }

    public String getServerName() {
        return this.serverName;
    }

    /** The host name or address to listen on, or host:port; it takes effect when listening starts. */
    public void setServerName(String name) {
        this.serverName = name;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setMaxRequestSize(int bytes) {
        this.maxRequestSize = bytes;
    }

    public void setReuseAddress(boolean value) {
        this.reuseAddress = value;
    }

    /** Stores the certificate: store type (7 a blob in memory), store, password and subject. */
    public void setSslCert(int storeType, byte[] store, String password, String subject) {
        this.sslCertStoreType = storeType;
        this.sslCertStore = store;
        this.sslCertPassword = password;
        this.sslCertSubject = subject;
    }

    public boolean isListening() {
        ServerSocket socket = this.serverSocket;
        return socket != null && !socket.isClosed();
    }

    /** The port listened on, or -1 when not listening. */
    public int getLocalPort() {
        ServerSocket socket = this.serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** Starts listening on the server name's port or a free one, or stops accepting new connections. */
    public synchronized void setListening(boolean value) {
        // Asking for the current state does nothing.
        if (value == this.isListening()) {
            return;
        }
        if (!value) {
            // Closing the server socket makes accept throw, which ends the accept thread. Open
            // connections stay open.
            this.closeQuietly(this.serverSocket);
            this.serverSocket = null;
            return;
        }
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(this.reuseAddress);
            // "host:port" binds that port; a plain host (or an IPv6 address) binds a free one.
            String[] hostPort = this.serverName.split(":");
            // Port 0 lets the system pick a free port; getLocalPort reports the one chosen.
            socket.bind(new InetSocketAddress(InetAddress.getByName(hostPort.length == 2 ? hostPort[0] : this.serverName),
                    hostPort.length == 2 ? Integer.parseInt(hostPort[1]) : 0));
            // Set only after bind succeeded, so isListening stays false when binding fails.
            this.serverSocket = socket;
            Thread thread = new Thread(() -> this.accept(socket), "HttpServer-" + socket.getLocalPort());
            // Daemon threads do not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on " + this.serverName + ": " + e.getMessage(), e);
        }
    }

    /** Stops listening and closes every open connection. */
    public void shutdown() {
        this.setListening(false);
        // Closing each socket makes its serve thread's read throw, so that thread ends and removes
        // its id.
        for (Socket socket : this.connections.values()) {
            this.closeQuietly(socket);
        }
        this.connections.clear();
    }

    /** Shuts down and puts every setting back to its default. */
    public synchronized void reset() {
        // setListening is also synchronized. The lock is reentrant, so calling it from here does
        // not block.
        this.shutdown();
        this.setDefaults();
    }

    /** Writes the raw reply text to the connection and closes it; a closed connection is skipped. */
    public void send(String connectionId, String text) {
        // Removing first means only the first reply to a connection is written. Later sends, or
        // sends after the connection closed, do nothing.
        Socket socket = this.connections.remove(connectionId);
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // Write failures are only reported to the listener; the socket is still closed below.
            this.listener.onError(connectionId, e.getMessage());
        } finally {
            this.closeQuietly(socket);
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                String id = String.valueOf(this.lastConnectionId.incrementAndGet());
                // The id is registered before serve starts, so send already finds it when onOpen
                // fires.
                this.connections.put(id, socket);
                Thread thread = new Thread(() -> this.serve(id, socket), "HttpServer-connection-" + id);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // Closed by setListening(false) or shutdown.
            }
        }
    }

    /** Reads requests from one connection until it is closed, idle too long or sends too much. */
    private void serve(String id, Socket socket) {
        try {
            // A timeout of 0 makes reads wait forever.
            socket.setSoTimeout(this.timeout * 1000);
            this.listener.onOpen(id);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[this.bufferSize];
            int count;
            // read returns -1 at end of stream. A buffer size of 0 makes it return 0, which also
            // ends the loop.
            while ((count = in.read(buffer)) > 0) {
                pending.write(buffer, 0, count);
                // The limit counts all unconsumed bytes, including the start of a following
                // request.
                if (this.maxRequestSize > 0 && pending.size() > this.maxRequestSize) {
                    this.listener.onError(id, "The request is larger than " + this.maxRequestSize + " bytes.");
                    // send removes and closes the connection, so the finally block only repeats
                    // the cleanup.
                    this.send(id, "HTTP/1.1 413 Request Entity Too Large\r\nContent-Length: 0\r\n\r\n");
                    return;
                }
                byte[] bytes = pending.toByteArray();
                int length = requestLength(bytes);
                // Delivers every complete request in the buffer, so pipelined requests arrive one
                // by one. lastChunk is always true.
                while (length > 0) {
                    synchronized (this.deliveryLock) {
                        this.listener.onData(id, Arrays.copyOf(bytes, length), true);
                    }
                    bytes = Arrays.copyOfRange(bytes, length, bytes.length);
                    length = requestLength(bytes);
                }
                // Keeps only the bytes of an unfinished request for the next read.
                pending.reset();
                pending.writeBytes(bytes);
            }
        } catch (SocketTimeoutException e) {
            // Idle past the timeout.
        } catch (IOException e) {
            // Closed by send or shutdown, or by the client.
        } finally {
            this.connections.remove(id);
            this.closeQuietly(socket);
        }
    }

    /** Length of the complete request at the start of bytes (headers plus Content-Length body), or 0. */
    private static int requestLength(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            return 0;
        }
        // The headers end 4 bytes after the blank line starts. If it starts at index 40 and
        // Content-Length is 10, the request is 54 bytes.
        int length = end + 4;
        for (String line : text.substring(0, end).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                // A value that cannot be parsed adds 0. Several Content-Length lines are summed.
                length += StringUtils.parseInt(line.substring(colon + 1), 0);
            }
        }
        // 0 until the whole body has arrived, so the bytes wait in pending.
        return bytes.length >= length ? length : 0;
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
