/*
 * Serves one MySQL wire-protocol client over the session's socket, turning each command packet
 * into calls on the server context and writing the answer back as MySQL packets. Each answer is
 * written field by field into the inherited reply buffer. send frames it into pending with the
 * next sequence number, and flush then writes the queue out in one go. The sequence counter is
 * shared state: readPacket sets it from the client's packet so the answer continues that
 * numbering, and dropReply rewinds it when an error replaces a half-built answer. serve runs logIn
 * first and enters its command loop only when the handshake ends in OK.
 */
package JalmeRen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import javax.net.ssl.SSLSocket;

/**
 * One MySQL client: handshake v10 (with TLS when the server has a certificate),
 * mysql_native_password checked against the configured users, the database of the handshake or
 * of COM_INIT_DB checked against the access list, then COM_QUERY (a text result set or OK, ERR
 * with the driver's message), COM_PING and COM_QUIT.
 */
class MySqlSession extends ClientSession {
    /**
     * Capability bits offered in the greeting; the client's flags are tested against the same bits
     * to learn which optional fields its response carries.
     */
    private static final int CONNECT_WITH_DB = 0x8;
    private static final int SSL = 0x800;
    private static final int PLUGIN_AUTH = 0x80000;
    private static final int PLUGIN_AUTH_LENENC_DATA = 0x200000;
    /** Long password, found rows, long flag, connect with db, protocol 41, transactions, secure connection, multi results, plugin auth, lenenc auth data. */
    private static final int CAPABILITIES = 0x1 | 0x2 | 0x4 | CONNECT_WITH_DB | 0x200 | 0x2000 | 0x8000 | 0x20000 | PLUGIN_AUTH | PLUGIN_AUTH_LENENC_DATA;
    /**
     * Named as the plugin in the greeting and in the auth switch request; nativePassword computes
     * the token this plugin expects.
     */
    private static final String NATIVE_PASSWORD = "mysql_native_password";
    /**
     * Text columns declare 45 as their character set, numeric columns 63.
     */
    private static final int CHARSET_UTF8MB4 = 45;
    private static final int CHARSET_BINARY = 63;
    private static final int STATUS_AUTOCOMMIT = 2;

    /**
     * Sequence number for the next framed packet: readPacket sets it to the client's number plus
     * one, send raises it once per packet part, and dropReply rewinds it.
     */
    private int sequence;
    /** The framed packets of the reply, sent at flush; dropped when an error replaces them. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    MySqlSession(ServerContext server, Socket socket, int id) {
        super(server, socket, id);
    }

    @Override
    void refuse() throws IOException {
        // Streams are set up first so the error can be written; the client gets it as the very
        // first packet, at sequence 0, and the connection is then closed.
        useStreams(socket);
        error(1040, "08004", "Too many connections");
        flush();
        close();
    }

    @Override
    void serve() throws Exception {
        // A refused login has already sent its error packet, so the session just ends.
        if (!logIn()) {
            return;
        }
        while (true) {
            // The read is outside the try, so a broken or closed connection ends serve with the
            // I/O error instead of being answered.
            byte[] packet = readPacket();
            // Byte 0 is the command; the rest is its argument as UTF-8, the SQL text for 0x03 or
            // the database name for 0x02.
            String text = new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8);
            // Kept so that an error can be numbered as the first reply packet even after other
            // packets were queued.
            int first = sequence;
            try {
                switch (packet[0]) {
                // COM_QUIT leaves serve without any reply.
                case 0x01:
                    return;
                case 0x02:
                    server.selectDatabase(this, text);
                    ok(0);
                    break;
                // The callback gets either a result set or a count; a null result set is answered
                // by OK carrying the count.
                case 0x03:
                    server.logInfo("Connection " + id + ": " + text);
                    server.execute(this, text, (rs, count) -> {
                        if (rs == null) {
                            ok(count);
                        } else {
                            resultSet(rs);
                        }
                    });
                    break;
                case 0x0e:
                    ok(0);
                    break;
                // An unknown command byte gets an error and the loop keeps serving.
                default:
                    error(1047, "08S01", "Unknown command " + packet[0]);
                }
            } catch (SQLException e) {
                // Whatever the command had written or queued is discarded, so the client sees only
                // the error packet.
                dropReply(first);
                // The error packet needs a five-character SQLSTATE, so any other state becomes
                // HY000 (for example "42" gives HY000); an error code of zero or less becomes
                // 1105.
                String state = e.getSQLState() != null && e.getSQLState().length() == 5 ? e.getSQLState() : "HY000";
                error(e.getErrorCode() > 0 ? e.getErrorCode() : 1105, state, TextUtil.describe(e));
            } catch (Exception e) {
                dropReply(first);
                error(1105, "HY000", TextUtil.describe(e));
            }
            // One flush per command, whether it succeeded or failed.
            flush();
        }
    }

    /** The handshake; false when the client was refused. */
    private boolean logIn() throws Exception {
        // Each byte is 33 plus 0 to 93, so it falls between 33 and 126 and is never zero.
        byte[] scramble = new byte[20];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < scramble.length; i++) {
            scramble[i] = (byte) (33 + random.nextInt(94));
        }
        // The SSL bit is offered only when the server context has a TLS context.
        int capabilities = CAPABILITIES | (server.getSslContext() != null ? SSL : 0);
        sequence = 0;
        // Greeting layout: protocol 10, server version, connection id, the first 8 scramble bytes,
        // then a filler zero.
        reply.write(10);
        nulString(String.valueOf(server.getVariable(this, "version")));
        int4(id);
        reply.write(scramble, 0, 8);
        reply.write(0);
        // Capabilities are split: the low 16 bits go here, the high 16 after the character set and
        // status.
        int2(capabilities & 0xffff);
        reply.write(CHARSET_UTF8MB4);
        int2(STATUS_AUTOCOMMIT);
        int2(capabilities >>> 16);
        // Auth data length 21 covers the 20 scramble bytes plus the zero written after the last
        // 12; ten reserved zero bytes follow.
        reply.write(21);
        reply.write(new byte[10]);
        reply.write(scramble, 8, 12);
        reply.write(0);
        nulString(NATIVE_PASSWORD);
        send();
        flush();

        // Either the full handshake response or, when the client wants TLS, a short SSL request
        // carrying the same flags at offset 0.
        byte[] response = readPacket();
        int flags = int4(response, 0);
        if ((flags & SSL) != 0 && server.getSslContext() != null) {
            // what the buffer already holds of the client's TLS hello goes to TLS first
            InputStream consumed = new ByteArrayInputStream(readFully(in.available()));
            SSLSocket tls = (SSLSocket) server.getSslContext().getSocketFactory().createSocket(socket, consumed, true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            useStreams(tls);
            // Once TLS is up, the client sends its full handshake response again, read here over
            // the encrypted stream.
            response = readPacket();
            flags = int4(response, 0);
        }
        // The user name starts at byte 32, after flags (4), max packet size (4), character set (1)
        // and 23 reserved bytes.
        int[] pos = { 32 };
        user = nulString(response, pos);
        // The token length is a length-encoded integer when the client set that bit, otherwise a
        // single byte.
        int length = (flags & PLUGIN_AUTH_LENENC_DATA) != 0 ? (int) lenenc(response, pos) : response[pos[0]++] & 0xff;
        byte[] token = new byte[length];
        System.arraycopy(response, pos[0], token, 0, length);
        pos[0] += length;
        // Database and plugin name are read only when their flag is set and bytes remain; with no
        // plugin name, native password is assumed.
        String db = (flags & CONNECT_WITH_DB) != 0 && pos[0] < response.length ? nulString(response, pos) : "";
        String plugin = (flags & PLUGIN_AUTH) != 0 && pos[0] < response.length ? nulString(response, pos) : NATIVE_PASSWORD;
        // A client on another plugin is sent an auth switch request (0xfe, plugin name, the same
        // scramble, a zero), and its next packet is taken as the whole token.
        if (!plugin.equals(NATIVE_PASSWORD)) {
            reply.write(0xfe);
            nulString(NATIVE_PASSWORD);
            reply.write(scramble);
            reply.write(0);
            send();
            flush();
            token = readPacket();
        }

        // An unknown user yields null and is refused like a wrong password; MessageDigest.isEqual
        // is false whenever the lengths differ.
        String password = server.getPassword(user);
        if (password == null || !MessageDigest.isEqual(token, nativePassword(password, scramble))) {
            server.logError("Connection " + id + " from " + getHost() + ": access denied for user '" + user + "'.");
            // YES or NO depends only on whether the client sent any token bytes.
            error(1045, "28000", "Access denied for user '" + user + "'@'" + getHost() + "' (using password: " + (token.length > 0 ? "YES" : "NO") + ")");
            flush();
            return false;
        }
        // A database named in the handshake must be selectable, or the login fails with the
        // driver's error code, state and message.
        if (!db.isEmpty()) {
            try {
                server.selectDatabase(this, db);
            } catch (SQLException e) {
                server.logError("Connection " + id + " from " + getHost() + ": " + e.getMessage());
                error(e.getErrorCode(), e.getSQLState(), e.getMessage());
                flush();
                return false;
            }
        }
        // OK ends the handshake, and loggedIn runs only after that OK has been flushed.
        ok(0);
        flush();
        loggedIn();
        return true;
    }

    /** SHA1(password) XOR SHA1(scramble + SHA1(SHA1(password))); empty for an empty password. */
    static byte[] nativePassword(String password, byte[] scramble) throws Exception {
        // An empty password yields an empty token, which matches only an empty token from the
        // client.
        if (password.isEmpty()) {
            return new byte[0];
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
        byte[] stage2 = sha1.digest(stage1);
        // digest(stage2) hashes the scramble passed to update followed by stage2, then resets the
        // digest.
        sha1.update(scramble);
        byte[] mix = sha1.digest(stage2);
        for (int i = 0; i < mix.length; i++) {
            mix[i] ^= stage1[i];
        }
        return mix;
    }

    /** Column count, column definitions, EOF, one text row per result row, EOF. */
    private void resultSet(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        // The first packet holds nothing but the column count.
        lenenc(columns);
        send();
        int[] types = new int[columns];
        // One definition packet per column; the JDBC types are kept to decide later how each value
        // is written.
        for (int i = 1; i <= columns; i++) {
            types[i - 1] = meta.getColumnType(i);
            int type = mysqlType(types[i - 1]);
            boolean text = type == 0xfd;
            // Catalog "def", the current database as schema (empty when none), empty table and
            // original table names, then label and column name.
            lenencString("def");
            lenencString(database == null ? "" : database);
            lenencString("");
            lenencString("");
            lenencString(meta.getColumnLabel(i));
            lenencString(meta.getColumnName(i));
            // 0x0c is the length of the fixed fields that follow: character set 2, column length
            // 4, type 1, flags 2, decimals 1, filler 2, which makes 12.
            reply.write(0x0c);
            int2(text ? CHARSET_UTF8MB4 : CHARSET_BINARY);
            int4(text ? 1020 : type == 0xf6 ? 67 : 22);
            reply.write(type);
            int2(0);
            // Decimals are 31 for FLOAT and DOUBLE columns, the JDBC scale (never below 0) for
            // DECIMAL, and 0 otherwise.
            reply.write(type == 0x05 || type == 0x04 ? 31 : type == 0xf6 ? Math.max(0, meta.getScale(i)) : 0);
            int2(0);
            send();
        }
        // EOF closes the column definitions; each row then follows as its own packet.
        eof();
        while (rs.next()) {
            for (int i = 1; i <= columns; i++) {
                String value = rs.getString(i);
                if (value == null) {
                    // 0xfb is the text protocol's NULL marker.
                    reply.write(0xfb);
                } else {
                    // DECIMAL and NUMERIC values go out through toPlainString so no exponent
                    // appears: a value of 1E+3 is sent as 1000.
                    lenencString(types[i - 1] == Types.DECIMAL || types[i - 1] == Types.NUMERIC ? rs.getBigDecimal(i).toPlainString() : value);
                }
            }
            send();
        }
        eof();
    }

    /** The MySQL column type for a JDBC type: numbers keep their kind, anything else is text. */
    private static int mysqlType(int jdbcType) {
        switch (jdbcType) {
        case Types.TINYINT:
            return 0x01;
        case Types.SMALLINT:
            return 0x02;
        case Types.INTEGER:
            return 0x03;
        case Types.REAL:
            return 0x04;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 0x05;
        case Types.BIGINT:
            return 0x08;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 0xf6;
        default:
            // Every other JDBC type is declared as text; its value still comes from getString.
            return 0xfd;
        }
    }

    /**
     * OK packet: header 0, affected rows, last insert id 0, autocommit status, no warnings.
     */
    private void ok(int affectedRows) throws IOException {
        reply.write(0);
        lenenc(affectedRows);
        lenenc(0);
        int2(STATUS_AUTOCOMMIT);
        int2(0);
        send();
    }

    /**
     * EOF packet: header 0xfe, no warnings, autocommit status.
     */
    private void eof() throws IOException {
        reply.write(0xfe);
        int2(0);
        int2(STATUS_AUTOCOMMIT);
        send();
    }

    /**
     * ERR packet: header 0xff, the code, '#' and the SQLSTATE, then the message with no
     * terminator.
     */
    private void error(int code, String state, String message) throws IOException {
        reply.write(0xff);
        int2(code);
        reply.write('#');
        reply.write(state.getBytes(StandardCharsets.US_ASCII));
        reply.write(message.getBytes(StandardCharsets.UTF_8));
        send();
    }

    /** Reads one packet (joining the parts of one of 16 MB or more); the next reply continues its sequence. */
    private byte[] readPacket() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int length;
        do {
            byte[] header = readFully(4);
            // Three-byte little-endian length. A part of exactly 0xffffff (16,777,215) bytes means
            // another part follows, which may be empty.
            length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16;
            // The reply continues the client's numbering: after client packet 0 the answer starts
            // at 1.
            sequence = (header[3] + 1) & 0xff;
            payload.write(readFully(length));
        } while (length == 0xffffff);
        return payload.toByteArray();
    }

    /** Frames the packet written so far (in parts of 16 MB) and queues it. */
    private void send() throws IOException {
        byte[] payload = reply.toByteArray();
        // Emptied so the next packet is built from scratch.
        reply.reset();
        int offset = 0;
        int length;
        do {
            // A part of exactly 0xffffff bytes is always followed by another, so a 16,777,215-byte
            // payload goes out as two packets, the second empty.
            length = Math.min(0xffffff, payload.length - offset);
            // Only the low 8 bits of sequence reach the header, so numbering wraps from 255 to 0.
            pending.write(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) sequence++ });
            pending.write(payload, offset, length);
            offset += length;
        } while (length == 0xffffff);
    }

    /**
     * Clears the unframed packet and every queued one, and puts sequence back to the number the
     * first reply packet would have had.
     */
    private void dropReply(int firstSequence) {
        reply.reset();
        pending.reset();
        sequence = firstSequence;
    }

    /**
     * Nothing reaches the client before this writes the queued packets to the stream and empties
     * the queue.
     */
    private void flush() throws IOException {
        pending.writeTo(out);
        pending.reset();
        out.flush();
    }

    /**
     * Below 251 takes one byte; otherwise 0xfc, 0xfd or 0xfe comes first, then 2, 3 or 8
     * little-endian bytes. Example: 300 (0x012c) becomes fc 2c 01.
     */
    private void lenenc(long value) {
        if (value < 251) {
            reply.write((int) value);
        } else if (value < 0x10000) {
            reply.write(0xfc);
            int2((int) value);
        } else if (value < 0x1000000) {
            reply.write(0xfd);
            int2((int) value);
            reply.write((int) (value >> 16));
        } else {
            reply.write(0xfe);
            int4((int) value);
            int4((int) (value >> 32));
        }
    }

    /**
     * The length written is the UTF-8 byte count, not the character count.
     */
    private void lenencString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        lenenc(bytes.length);
        reply.write(bytes);
    }

    private void nulString(String value) throws IOException {
        reply.write(value.getBytes(StandardCharsets.UTF_8));
        reply.write(0);
    }

    /**
     * Little-endian 32-bit read at pos.
     */
    private static int int4(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    /**
     * Reads up to a zero byte or the end and moves pos one past that point; pos is a one-element
     * array so the caller sees the advance.
     */
    private static String nulString(byte[] data, int[] pos) {
        int start = pos[0];
        while (pos[0] < data.length && data[pos[0]] != 0) {
            pos[0]++;
        }
        String value = new String(data, start, pos[0] - start, StandardCharsets.UTF_8);
        pos[0]++;
        return value;
    }

    /**
     * A first byte below 0xfb is the value itself; 0xfc and 0xfd read 2 and 3 more bytes, and any
     * other first byte reads 8.
     */
    private static long lenenc(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xff;
        int size = first < 0xfb ? 0 : first == 0xfc ? 2 : first == 0xfd ? 3 : 8;
        long value = size == 0 ? first : 0;
        for (int i = 0; i < size; i++) {
            value |= (long) (data[pos[0]++] & 0xff) << (8 * i);
        }
        return value;
    }
}
