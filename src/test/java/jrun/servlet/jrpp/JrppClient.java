/*
 * Speaks the proxy protocol directly over the socket from TestServer.jrpp(), so tests can send
 * requests, attributes and replies to the server's questions that the HTTP path never produces.
 * binary and text write one request, and reply then reads commands until END or BUSY. While
 * reading, it answers header and real-path questions from answers, logs them in asked and feeds
 * body on read requests. These fields persist across requests on one connection, so only one
 * request may be in flight at a time.
 */
package jrun.servlet.jrpp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jrun.TestServer;

/** A raw JRPP client, for what the web-server stand-in does not send. */
final class JrppClient implements Closeable, JRunProxyProtocol {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    /** Questions JRun asked ("3 name", "4 path") and the answers to give. */
    final List<String> asked = new ArrayList<>();
    /**
     * Keyed by the question string; a missing key is answered as null, which is sent as length 0.
     */
    final Map<String, String> answers = new HashMap<>();
    /**
     * Served on each body read; every reply starts again at offset 0, so each request sees the
     * whole array.
     */
    byte[] body = new byte[0];

    static final class Reply {
        int status;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> attributes = new HashMap<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        String body() {
            return new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    JrppClient(TestServer s) throws IOException {
        socket = s.jrpp();
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void writeString(DataOutputStream o, String s) throws IOException {
        // Strings are sent as an int length followed by bytes; writeBytes keeps only the low 8
        // bits of each char, and null and "" are both sent as length 0.
        o.writeInt(s == null ? 0 : s.length());
        if (s != null) o.writeBytes(s);
    }

    String readString() throws IOException {
        // A negative length is read as 0, and length 0 comes back as null, so an empty string
        // cannot be told from null.
        byte[] b = new byte[Math.max(0, in.readInt())];
        in.readFully(b);
        return b.length == 0 ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    /** A binary request (31); headers as "Name: value". */
    Reply binary(String method, String uri, String remoteAddr, String... headers) throws IOException {
        // Fields go into a separate buffer first, because the frame needs its byte length before
        // its contents.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blob);
        b.writeInt(REQ_METHOD);
        writeString(b, method);
        b.writeInt(REQ_URI);
        // The query is cut off and sent as its own field: "/app/probe/echo?a=2" becomes URI
        // "/app/probe/echo" and query "a=2".
        writeString(b, uri.replaceFirst("\\?.*", ""));
        if (uri.contains("?")) {
            b.writeInt(REQ_QUERY);
            writeString(b, uri.substring(uri.indexOf('?') + 1));
        }
        b.writeInt(REQ_REMOTE_ADDR);
        writeString(b, remoteAddr);
        for (String h : headers) {
            b.writeInt(REQ_HEADER);
            // Each header needs a colon; the name is what precedes the first one and the trimmed
            // rest is the value, so "X-Extra: yes" gives "X-Extra" and "yes".
            writeString(b, h.substring(0, h.indexOf(':')));
            writeString(b, h.substring(h.indexOf(':') + 1).trim());
        }
        // The request code is written again inside the blob to close the field list.
        b.writeInt(REQUEST);
        out.writeInt(REQUEST);
        // The frame is the request code, then the blob length, then the blob.
        out.writeInt(blob.size());
        blob.writeTo(out);
        out.flush();
        return reply();
    }

    /** A request in text form (0): lines "Name: value\r\n". */
    Reply text(String lines) throws IOException {
        out.writeInt(REQUEST_TEXT);
        writeString(out, lines);
        out.flush();
        return reply();
    }

    /** Reads the answer up to END (9) or BUSY (38, status 38), answering JRun's questions. */
    Reply reply() throws IOException {
        Reply r = new Reply();
        int bodyPos = 0;
        while (true) {
            int c = in.readInt();
            switch (c) {
                case GET_HEADER: case GET_REAL_PATH: {
                    String q = readString();
                    // The question is logged with its command code in front, so tests can count
                    // how often a given one was asked.
                    asked.add(c + " " + q);
                    writeString(out, answers.get(q));
                    out.flush();
                    break;
                }
                case READ_BODY: {
                    // The client sends at most what is left: with 10 bytes and two requests for 8,
                    // it answers 8 and then 2, and 0 once the array is used up.
                    int n = Math.min(in.readInt(), body.length - bodyPos);
                    out.writeInt(n);
                    out.write(body, bodyPos, n);
                    out.flush();
                    bodyPos += n;
                    break;
                }
                // The status text after the code is read and thrown away.
                case STATUS: r.status = in.readInt(); readString(); break;
                case HEADER: r.headers.put(readString(), readString()); break;
                case HEADERS:
                    // Lines are split on CRLF; the value starts two characters after the first
                    // colon, which skips ": ".
                    for (String l : readString().split("\r\n")) r.headers.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 2));
                    break;
                case BODY_DATA: {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    r.body.write(b);
                    break;
                }
                case ATTRIBUTE: r.attributes.put(readString(), readString()); break;
                // Each carries one int that is read only to keep the stream aligned.
                case CLUSTER_SEQUENCE: case SERVER_LOAD: in.readInt(); break;
                case END: return r;
                // BUSY ends the reply with its code stored as the status.
                case BUSY: r.status = BUSY; return r;
                // An unknown code has no known length, so the rest of the stream cannot be parsed.
                default: throw new IOException("unexpected JRPP command " + c);
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
