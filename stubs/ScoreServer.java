import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Stand-in for the online score server (a game's server, not rebuilt). It speaks the protocol of
// GameCanvas.submit/runScoreRequest on this machine's loopback and keeps a table per score group
// (g0-g2) while it runs. Start: java -cp target/LemmingsGame.jar ScoreServer <port>
public final class ScoreServer implements HttpHandler {

    // The protocol's own encoding of the request body after its header
    private static final byte[] KEY = "SCORE_KEY_PLACEHOLDER".getBytes();
    private static final int SHOWN = 10;

    // group -> Vector of {name, score} rows, best first
    private final Hashtable tables = new Hashtable();
    private HttpServer server;

    public static ScoreServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        scores.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        scores.server.createContext("/", scores);
        scores.server.start();
        return scores;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer scores = start(Integer.parseInt(args[0]));
        System.out.println("score server on 127.0.0.1:" + scores.port());
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = answer(readAll(exchange.getRequestBody()));
        } catch (IOException e) {
            status = 400;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    // Mode 1 adds the score and answers its rank; mode 2 answers the table
    synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int mode = in.readInt();
        in.readUTF();
        in.readUTF();
        int payloadStart = body.length - in.available();
        for (int i = payloadStart; i < body.length; ++i) {
            body[i] ^= KEY[i % KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body, payloadStart, body.length - payloadStart));
        Hashtable fields = new Hashtable();
        try {
            while (true) {
                String key = in.readUTF();
                fields.put(key, in.readUTF());
            }
        } catch (EOFException end) {
        }
        String group = (String) fields.get("scoreGroup");
        if (group == null || (mode != 1 && mode != 2)) {
            throw new IOException("bad request");
        }
        Vector table = (Vector) tables.get(group);
        if (table == null) {
            table = new Vector();
            tables.put(group, table);
        }
        int rank = -1;
        if (mode == 1) {
            String name = (String) fields.get("playerName");
            int score = Integer.parseInt((String) fields.get("score"));
            rank = 0;
            while (rank < table.size() && Integer.parseInt(((String[]) table.elementAt(rank))[1]) >= score) {
                ++rank;
            }
            table.insertElementAt(new String[]{name, Integer.toString(score)}, rank);
            ++rank;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(rank);
        out.writeUTF(group);
        int count = Math.min(SHOWN, table.size());
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            String[] row = (String[]) table.elementAt(i);
            out.writeUTF(row[0]);
            out.writeUTF(row[1]);
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
