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
final class JrppClient implements Closeable {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    /** Questions JRun asked ("3 name", "4 path") and the answers to give. */
    final List<String> asked = new ArrayList<>();
    final Map<String, String> answers = new HashMap<>();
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
        o.writeInt(s == null ? 0 : s.length());
        if (s != null) o.writeBytes(s);
    }

    String readString() throws IOException {
        byte[] b = new byte[Math.max(0, in.readInt())];
        in.readFully(b);
        return b.length == 0 ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    /** A binary request (31); headers as "Name: value". */
    Reply binary(String method, String uri, String remoteAddr, String... headers) throws IOException {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blob);
        b.writeInt(22);
        writeString(b, method);
        b.writeInt(23);
        writeString(b, uri.replaceFirst("\\?.*", ""));
        if (uri.contains("?")) {
            b.writeInt(19);
            writeString(b, uri.substring(uri.indexOf('?') + 1));
        }
        b.writeInt(21);
        writeString(b, remoteAddr);
        for (String h : headers) {
            b.writeInt(32);
            writeString(b, h.substring(0, h.indexOf(':')));
            writeString(b, h.substring(h.indexOf(':') + 1).trim());
        }
        b.writeInt(31);
        out.writeInt(31);
        out.writeInt(blob.size());
        blob.writeTo(out);
        out.flush();
        return reply();
    }

    /** A request in text form (0): lines "Name: value\r\n". */
    Reply text(String lines) throws IOException {
        out.writeInt(0);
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
                case 3: case 4: {
                    String q = readString();
                    asked.add(c + " " + q);
                    writeString(out, answers.get(q));
                    out.flush();
                    break;
                }
                case 1: {
                    int n = Math.min(in.readInt(), body.length - bodyPos);
                    out.writeInt(n);
                    out.write(body, bodyPos, n);
                    out.flush();
                    bodyPos += n;
                    break;
                }
                case 6: r.status = in.readInt(); readString(); break;
                case 37: r.headers.put(readString(), readString()); break;
                case 7:
                    for (String l : readString().split("\r\n")) r.headers.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 2));
                    break;
                case 2: {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    r.body.write(b);
                    break;
                }
                case 18: r.attributes.put(readString(), readString()); break;
                case 40: case 41: in.readInt(); break;
                case 9: return r;
                case 38: r.status = 38; return r;
                default: throw new IOException("unexpected JRPP command " + c);
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
