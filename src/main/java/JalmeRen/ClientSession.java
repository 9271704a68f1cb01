package JalmeRen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * One client connection of the remoting daemon: its socket, user, database and the session's own
 * variables. The client has the session timeout to log in and the client timeout between
 * requests after that.
 */
abstract class ClientSession implements Runnable {
    protected final ServerContext server;
    protected final int id;
    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;
    String user;
    String database;
    /** The values the client set for itself, by lower-case name. */
    final Map<String, Object> variables = new HashMap<String, Object>();
    /** The reply being written, little-endian as both protocols write their integers. */
    protected final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    ClientSession(ServerContext server, Socket socket, int id) {
        this.server = server;
        this.socket = socket;
        this.id = id;
    }

    String getHost() {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public void run() {
        try {
            socket.setSoTimeout(server.getSessionTimeout() * 1000);
            useStreams(socket);
            serve();
        } catch (SocketTimeoutException e) {
            server.logInfo("Connection " + id + " from " + getHost() + " timed out.");
        } catch (EOFException | SocketException e) {
            server.logInfo("Connection " + id + " from " + getHost() + " closed.");
        } catch (Exception e) {
            server.logError("Connection " + id + " from " + getHost() + ": " + TextUtil.describe(e));
        } finally {
            close();
            server.sessionEnded(this);
        }
    }

    /** Reads and writes through the socket (again after a switch to TLS). */
    protected void useStreams(Socket newSocket) throws IOException {
        socket = newSocket;
        in = new BufferedInputStream(newSocket.getInputStream());
        out = new BufferedOutputStream(newSocket.getOutputStream());
    }

    /** Logged in: from now on the client timeout applies. */
    protected void loggedIn() throws IOException {
        socket.setSoTimeout(server.getClientTimeout() * 1000);
        server.logInfo("Connection " + id + " from " + getHost() + ": user '" + user + "' logged in"
                + (database == null ? "." : " to database '" + database + "'."));
    }

    /** Speaks the protocol until the client leaves. */
    abstract void serve() throws Exception;

    /** Turns the client away because the server has its maximum number of connections. */
    abstract void refuse() throws IOException;

    protected byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    protected void int2(int value) {
        reply.write(value);
        reply.write(value >> 8);
    }

    protected void int4(int value) {
        int2(value);
        int2(value >> 16);
    }
}
