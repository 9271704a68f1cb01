/*
 * Runs the server side of TDS over one socket. serve reads whole messages with readMessage,
 * answers an optional PRELOGIN and a LOGIN7, then loops over SQL batches until reading or writing
 * throws. Each answer is built as tokens in the inherited reply buffer by done, error, envChange
 * and rows, and send splits that buffer into packets and clears it. The client's version, capped
 * at 7.4, is kept in tdsVersion and tested through atLeast to pick field widths. With a
 * certificate, PRELOGIN moves the session to TLS over a PreloginSocket that carries handshake
 * records inside PRELOGIN packets.
 */
package JalmeRen;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.net.ssl.SSLSocket;

/**
 * One TDS 7.x client: PRELOGIN (encryption only when the server has a certificate), LOGIN7 with
 * the user and password checked against the configured users and the database against the access
 * list, LOGINACK with ENVCHANGE and DONE; then SQL batches answered with COLMETADATA (NVARCHAR
 * columns), ROW and DONE tokens, or an ERROR token with the driver's message.
 */
class TdsSession extends ClientSession {
    /**
     * Packet types read from byte 0 of each packet header; REPLY is the type send uses for every
     * answer.
     */
    private static final int SQL_BATCH = 0x01;
    private static final int REPLY = 0x04;
    private static final int ATTENTION = 0x06;
    private static final int LOGIN7 = 0x10;
    private static final int PRELOGIN = 0x12;
    /**
     * Values of the PRELOGIN ENCRYPTION option; prelogin reads the client's value and answers with
     * one of these.
     */
    private static final int ENCRYPT_ON = 1;
    private static final int ENCRYPT_NOT_SUP = 2;
    private static final int ENCRYPT_REQ = 3;
    /**
     * DONE status bits: DONE_COUNT marks the count as valid, DONE_ATTN acknowledges an ATTENTION,
     * DONE_ERROR follows an ERROR token.
     */
    private static final int DONE_ERROR = 0x02;
    private static final int DONE_COUNT = 0x10;
    private static final int DONE_ATTN = 0x20;
    /** Latin1_General_CI_AS. */
    private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xd0, 0x00, 0x34 };
    /**
     * Highest version offered; logIn lowers tdsVersion to a smaller client value, and atLeast
     * compares only its top byte, 0x74 here.
     */
    private static final int TDS_74 = 0x74000004;

    /**
     * Used by send for every reply, the LOGINACK reply included; logIn replaces it only after that
     * reply went out.
     */
    private int packetSize = 4096;
    private int tdsVersion = TDS_74;
    /**
     * Type of the last packet read by readMessage; serve branches on it right after each call.
     */
    private int messageType;

    TdsSession(ServerContext server, Socket socket, int id) {
        super(server, socket, id);
        // The same id also fills bytes 4 and 5 of every packet header that send writes.
        variables.put("spid", String.valueOf(id));
    }

    @Override
    void refuse() throws IOException {
        close();
    }

    @Override
    void serve() throws Exception {
        // A client may skip PRELOGIN and start with LOGIN7; any other first message ends the
        // session without a reply.
        byte[] message = readMessage();
        if (messageType == PRELOGIN) {
            prelogin(message);
            message = readMessage();
        }
        if (messageType != LOGIN7 || !logIn(message)) {
            return;
        }
        // Each request gets exactly one REPLY message; the loop ends only when reading or writing
        // throws.
        while (true) {
            message = readMessage();
            if (messageType == ATTENTION) {
                // Batches run to completion before the next message is read, so an ATTENTION is
                // only acknowledged with a DONE carrying the attention bit.
                done(DONE_ATTN, 0, 0);
            } else if (messageType != SQL_BATCH) {
                error("Only SQL batches are supported; this request has type " + messageType + ".");
            } else {
                // From TDS 7.2 a batch starts with ALL_HEADERS whose first four bytes give its
                // total length, so a 22-byte header block puts the SQL text at byte 22.
                int start = atLeast(0x72) ? int4(message, 0) : 0;
                batch(new String(message, start, message.length - start, StandardCharsets.UTF_16LE));
            }
            send(REPLY);
        }
    }

    private void batch(String sql) throws IOException {
        // Captured so a result callback can report a database switched by the batch as an
        // ENVCHANGE with new and old name.
        String before = database;
        server.logInfo("Connection " + id + ": " + sql);
        try {
            // A null result set means an update count, which goes into a DONE with the count bit.
            server.execute(this, sql, (rs, count) -> {
                if (database != null && !database.equals(before)) {
                    envChange(1, database, before == null ? "" : before);
                }
                if (rs == null) {
                    done(DONE_COUNT, 0, count);
                } else {
                    rows(rs);
                }
            });
        } catch (Exception e) {
            // Drops tokens already written for earlier results, so the reply holds only the ERROR
            // and its DONE.
            reply.reset();
            error(TextUtil.describe(e));
        }
    }

    /** Answers the client's PRELOGIN; with a certificate the rest of the session runs over TLS. */
    private void prelogin(byte[] message) throws Exception {
        int clientEncryption = ENCRYPT_NOT_SUP;
        // Option entries are five bytes (token, big-endian offset, big-endian length) up to a 0xff
        // terminator; only token 1, ENCRYPTION, is read, taking its value byte at the given
        // offset.
        for (int i = 0; i < message.length && (message[i] & 0xff) != 0xff; i += 5) {
            if (message[i] == 1) {
                clientEncryption = message[((message[i + 1] & 0xff) << 8) | (message[i + 2] & 0xff)];
            }
        }
        // Without an SSL context encryption is refused; otherwise a client sending ON gets ON and
        // any other value gets REQ.
        int encryption = server.getSslContext() == null ? ENCRYPT_NOT_SUP : clientEncryption == ENCRYPT_ON ? ENCRYPT_ON : ENCRYPT_REQ;
        // options VERSION, ENCRYPTION, INSTOPT, MARS, then the terminator and the values
        int[][] options = { { 0, 6 }, { 1, 1 }, { 2, 1 }, { 4, 1 } };
        // Values follow the four entries and the terminator: 4 * 5 + 1 = 21, so VERSION sits at 21
        // with 6 bytes, ENCRYPTION at 27, INSTOPT at 28 and MARS at 29.
        int offset = options.length * 5 + 1;
        for (int[] option : options) {
            reply.write(option[0]);
            reply.write(offset >> 8);
            reply.write(offset);
            reply.write(0);
            reply.write(option[1]);
            offset += option[1];
        }
        reply.write(0xff);
        // The six VERSION bytes, then the ENCRYPTION value and one zero byte each for INSTOPT and
        // MARS.
        reply.write(new byte[] { 16, 0, 0x03, (byte) 0xe8, 0, 0 });
        reply.write(encryption);
        reply.write(0);
        reply.write(0);
        // The PRELOGIN answer has to go out in clear text before the handshake starts.
        send(REPLY);
        // TLS starts only when both sides allow it; a client that sent NOT_SUP is answered REQ but
        // no handshake follows here.
        if (encryption != ENCRYPT_NOT_SUP && clientEncryption != ENCRYPT_NOT_SUP) {
            // Wraps the session's current input stream and the raw output so handshake records
            // travel inside PRELOGIN packets.
            PreloginSocket wrapper = new PreloginSocket(socket, in, socket.getOutputStream());
            // The final true makes closing the TLS socket close the wrapper and so the raw socket;
            // server mode is set before the handshake begins.
            SSLSocket tls = (SSLSocket) server.getSslContext().getSocketFactory().createSocket(wrapper, getHost(), socket.getPort(), true);
            tls.setUseClientMode(false);
            tls.setEnabledProtocols(new String[] { "TLSv1.2" });
            tls.startHandshake();
            // From here TLS records pass over the raw socket without PRELOGIN framing.
            wrapper.handshaking = false;
            useStreams(tls);
        }
    }

    /** Checks LOGIN7 and answers it; false when the login failed. */
    private boolean logIn(byte[] login) throws Exception {
        // Version at byte 4 and packet size at byte 8 are read little-endian; a version above 7.4
        // is capped to TDS_74.
        tdsVersion = Math.min(int4(login, 4), TDS_74);
        int requestedSize = int4(login, 8);
        user = text(login, 40);
        // The length at byte 46 counts characters, two bytes each; the offset stands at byte 44.
        byte[] secret = new byte[2 * int2(login, 46)];
        for (int i = 0; i < secret.length; i++) {
            // Each byte is XORed with 0xa5 and its nibbles swapped, giving UTF-16LE password
            // bytes; e.g. 0xb3 becomes 0x16, then 0x61.
            int b = (login[int2(login, 44) + i] & 0xff) ^ 0xa5;
            secret[i] = (byte) ((b & 0x0f) << 4 | b >> 4);
        }
        String password = server.getPassword(user);
        // An unknown user yields a null password and fails like a wrong one; MessageDigest.isEqual
        // does not stop at the first differing byte.
        if (password == null || !MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_16LE), secret)) {
            server.logError("Connection " + id + " from " + getHost() + ": login failed for user '" + user + "'.");
            // ERROR and DONE go out in one REPLY, and false makes serve end the session.
            error(18456, 14, "Login failed for user '" + user + "'.");
            send(REPLY);
            return false;
        }
        String requested = text(login, 68);
        // An empty database field falls back to the user's default; a null default leaves no
        // database selected and sends no ENVCHANGE.
        String db = requested.isEmpty() ? server.getDefaultDatabase(user) : requested;
        if (db != null) {
            try {
                server.selectDatabase(this, db);
            } catch (SQLException e) {
                server.logError("Connection " + id + " from " + getHost() + ": " + e.getMessage());
                error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
                send(REPLY);
                return false;
            }
            envChange(1, database, "");
        }
        // From TDS 7.1 an ENVCHANGE of type 7 carries the collation: length 8 = type byte + length
        // byte + five collation bytes + empty old value.
        if (atLeast(0x71)) {
            reply.write(0xe3);
            int2(8);
            reply.write(7);
            reply.write(COLLATION.length);
            reply.write(COLLATION);
            reply.write(0);
        }
        String program = server.getDisplayName();
        reply.write(0xad);
        // Interface byte, four version bytes, name length byte, two bytes per character and four
        // more bytes; a 6-character name gives 1 + 4 + 1 + 12 + 4 = 22.
        int2(1 + 4 + 1 + 2 * program.length() + 4);
        reply.write(1);
        // The version goes out high byte first, unlike the little-endian fields read from LOGIN7.
        reply.write(new byte[] { (byte) (tdsVersion >>> 24), (byte) (tdsVersion >> 16), (byte) (tdsVersion >> 8), (byte) tdsVersion });
        bVarchar(program);
        reply.write(new byte[] { 16, 0, 0x03, (byte) 0xe8 });
        // Zero asks for 4096; other sizes are clamped to 512..32767, so 100 becomes 512 and 65536
        // becomes 32767.
        int size = requestedSize == 0 ? 4096 : Math.max(512, Math.min(32767, requestedSize));
        envChange(4, String.valueOf(size), String.valueOf(packetSize));
        done(0, 0, 0);
        send(REPLY);
        // Assigned only after send, so the LOGINACK reply is still split at the old size named as
        // the previous value in the ENVCHANGE.
        packetSize = size;
        loggedIn();
        return true;
    }

    /** COLMETADATA with one NVARCHAR column per result column, a ROW per result row, DONE. */
    private void rows(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        // Per column: user type (4 bytes from 7.2, else 2), flags 0x0001, type 0xe7, maximum
        // length, collation from 7.1, then the label.
        reply.write(0x81);
        int2(columns);
        for (int i = 1; i <= columns; i++) {
            if (atLeast(0x72)) {
                int4(0);
            } else {
                int2(0);
            }
            int2(0x0001);
            reply.write(0xe7);
            // From 7.2, 0xffff makes values go out as PLP chunks; older versions get a fixed limit
            // of 8000 bytes.
            int2(atLeast(0x72) ? 0xffff : 8000);
            if (atLeast(0x71)) {
                reply.write(COLLATION);
            }
            bVarchar(meta.getColumnLabel(i));
        }
        long count = 0;
        while (rs.next()) {
            reply.write(0xd1);
            for (int i = 1; i <= columns; i++) {
                // Every value is sent as text from getString, whatever the column's SQL type.
                String value = rs.getString(i);
                byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_16LE);
                if (atLeast(0x72)) {
                    // a PLP value: total length, one chunk, terminator
                    int8(bytes == null ? -1 : bytes.length);
                    if (bytes != null && bytes.length > 0) {
                        int4(bytes.length);
                        reply.write(bytes);
                    }
                    if (bytes != null) {
                        int4(0);
                    }
                } else {
                    // Before 7.2 a null is 0xffff with no data, and longer values are cut to their
                    // first 8000 bytes.
                    int length = bytes == null ? 0xffff : Math.min(bytes.length, 8000);
                    int2(length);
                    reply.write(bytes == null ? new byte[0] : bytes, 0, bytes == null ? 0 : length);
                }
            }
            count++;
        }
        // The row count travels in the closing DONE with the count bit set.
        done(DONE_COUNT, 0xc1, count);
    }

    private boolean atLeast(int major) {
        // Only the major byte counts: 0x74000004 gives 0x74, so atLeast(0x72) holds for 7.4.
        return (tdsVersion >>> 24) >= major;
    }

    private void error(String message) throws IOException {
        error(50000, 16, message);
    }

    /** An ERROR token and a DONE that marks the error. */
    private void error(int number, int severity, String message) throws IOException {
        // Messages are cut to 4000 characters; bVarchar cuts the server name to 255, matching the
        // Math.min in the length below.
        String text = message.length() > 4000 ? message.substring(0, 4000) : message;
        String serverName = server.getDisplayName();
        reply.write(0xaa);
        // Number 4, state 1, class 1, message length 2, message, server name with its length byte,
        // empty procedure name, line number 4 bytes from 7.2 else 2; message "x" and server "srv"
        // on 7.4 give 4+1+1+2+2+1+6+1+4 = 22.
        int2(4 + 1 + 1 + 2 + 2 * text.length() + 1 + 2 * Math.min(255, serverName.length()) + 1 + (atLeast(0x72) ? 4 : 2));
        int4(number);
        reply.write(1);
        reply.write(severity);
        int2(text.length());
        reply.write(text.getBytes(StandardCharsets.UTF_16LE));
        bVarchar(serverName);
        reply.write(0);
        if (atLeast(0x72)) {
            int4(1);
        } else {
            int2(1);
        }
        // Each ERROR gets its own DONE with the error bit, so callers need only call send.
        done(DONE_ERROR, 0, 0);
    }

    private void envChange(int type, String newValue, String oldValue) throws IOException {
        reply.write(0xe3);
        // Type, two length bytes and both values at two bytes per character, each cut to 255 as
        // bVarchar does; new "db2" and old "db1" give 1+1+6+1+6 = 15.
        int2(1 + 1 + 2 * Math.min(255, newValue.length()) + 1 + 2 * Math.min(255, oldValue.length()));
        reply.write(type);
        bVarchar(newValue);
        bVarchar(oldValue);
    }

    private void done(int status, int command, long count) {
        reply.write(0xfd);
        int2(status);
        int2(command);
        if (atLeast(0x72)) {
            // Eight count bytes from 7.2; before that the cast keeps only the low 32 bits.
            int8(count);
        } else {
            int4((int) count);
        }
    }

    /** Reads one message, joining its packets. */
    private byte[] readMessage() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int status;
        do {
            byte[] header = readFully(8);
            messageType = header[0] & 0xff;
            status = header[1] & 0xff;
            // Bytes 2 and 3 hold the packet length, header included, big-endian: 0x00 0x20 means
            // 24 payload bytes.
            payload.write(readFully((((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8));
        } while ((status & 0x01) == 0);
        return payload.toByteArray();
    }

    /** Sends the reply written so far as one message in packets of the negotiated size. */
    private void send(int type) throws IOException {
        byte[] payload = reply.toByteArray();
        // Cleared before writing, so tokens of this reply never leak into the next one even if a
        // write fails.
        reply.reset();
        int offset = 0;
        int packet = 1;
        do {
            // At most packetSize - 8 payload bytes per packet: 10000 bytes at 4096 go out as 4088,
            // 4088 and 1824; an empty payload still yields one header-only packet marked last.
            int length = Math.min(packetSize - 8, payload.length - offset);
            boolean last = offset + length == payload.length;
            // Type, end-of-message status on the last packet, total length, two id bytes, a packet
            // counter starting at 1, and a zero byte.
            out.write(new byte[] { (byte) type, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8),
                    (byte) (id >> 8), (byte) id, (byte) packet++, 0 });
            out.write(payload, offset, length);
            offset += length;
        } while (offset < payload.length);
        out.flush();
    }

    private void int8(long value) {
        // Low four bytes first, then the high four; -1 sets all bits in both halves.
        int4((int) value);
        int4((int) (value >> 32));
    }

    /** A B_VARCHAR: the length in characters (at most 255) and the UCS-2 text. */
    private void bVarchar(String value) throws IOException {
        // The length byte counts characters, so text is cut to 255; the lengths computed in
        // envChange and error assume this cut.
        String text = value.length() > 255 ? value.substring(0, 255) : value;
        reply.write(text.length());
        reply.write(text.getBytes(StandardCharsets.UTF_16LE));
    }

    private static int int2(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    private static int int4(byte[] data, int pos) {
        // Two little-endian halves, low first: bytes 04 00 00 74 give 0x74000004.
        return int2(data, pos) | int2(data, pos + 2) << 16;
    }

    /** The UCS-2 text whose offset and length (in characters) stand at pos in LOGIN7. */
    private static String text(byte[] login, int pos) {
        // The length counts characters and is doubled to bytes; offsets count from the start of
        // the LOGIN7 payload.
        return new String(login, int2(login, pos), 2 * int2(login, pos + 2), StandardCharsets.UTF_16LE);
    }

    /**
     * The socket TLS runs over: during the TLS handshake its records travel in PRELOGIN packets;
     * after it they pass as they are.
     */
    private static class PreloginSocket extends Socket {
        private final Socket raw;
        private final InputStream rawIn;
        private final OutputStream rawOut;
        /**
         * Cleared by prelogin after startHandshake returns; both streams check it on every call.
         */
        volatile boolean handshaking = true;
        /**
         * Payload bytes left in the current PRELOGIN packet while handshaking.
         */
        private int remaining;

        private final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!handshaking) {
                    return rawIn.read(b, off, len);
                }
                // Reads each 8-byte header and loads its payload length; a header-only packet
                // gives zero and the next header is read.
                while (remaining == 0) {
                    byte[] header = rawIn.readNBytes(8);
                    if (header.length < 8) {
                        throw new EOFException();
                    }
                    remaining = (((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8;
                }
                // Never reads past the current packet, so no header reaches TLS as data.
                int n = rawIn.read(b, off, Math.min(len, remaining));
                remaining -= Math.max(0, n);
                return n;
            }

            @Override
            public int available() throws IOException {
                return handshaking ? Math.min(remaining, rawIn.available()) : rawIn.available();
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!handshaking) {
                    rawOut.write(b, off, len);
                    return;
                }
                // Each write becomes one PRELOGIN message of packets with at most 4088 payload
                // bytes, the last flagged with status 1; id and packet number stay fixed.
                for (int done = 0; done < len;) {
                    int length = Math.min(4096 - 8, len - done);
                    boolean last = done + length == len;
                    rawOut.write(new byte[] { PRELOGIN, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0 });
                    rawOut.write(b, off + done, length);
                    done += length;
                }
            }

            @Override
            public void flush() throws IOException {
                rawOut.flush();
            }
        };

        PreloginSocket(Socket raw, InputStream rawIn, OutputStream rawOut) {
            this.raw = raw;
            this.rawIn = rawIn;
            this.rawOut = rawOut;
        }

        @Override
        public InputStream getInputStream() {
            return input;
        }

        @Override
        public OutputStream getOutputStream() {
            return output;
        }

        @Override
        public boolean isConnected() {
            // Reports connected because the wrapper never calls connect itself and stands in front
            // of the already connected raw socket.
            return true;
        }

        @Override
        public InetAddress getInetAddress() {
            // Address, port, timeout, shutdown and close calls go to the raw socket.
            return raw.getInetAddress();
        }

        @Override
        public int getPort() {
            return raw.getPort();
        }

        @Override
        public InetAddress getLocalAddress() {
            return raw.getLocalAddress();
        }

        @Override
        public int getLocalPort() {
            return raw.getLocalPort();
        }

        @Override
        public void setSoTimeout(int timeout) throws SocketException {
            raw.setSoTimeout(timeout);
        }

        @Override
        public int getSoTimeout() throws SocketException {
            return raw.getSoTimeout();
        }

        @Override
        public void shutdownInput() throws IOException {
            raw.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            raw.shutdownOutput();
        }

        @Override
        public boolean isInputShutdown() {
            return raw.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return raw.isOutputShutdown();
        }

        @Override
        public boolean isClosed() {
            return raw.isClosed();
        }

        @Override
        public synchronized void close() throws IOException {
            raw.close();
        }
    }
}
