/*
 * Stand-in for the game's high-score server, which is not rebuilt: it takes the uploads that
 * RaceCanvas.submitScore posts, keeps the best time of each stage for each login, and answers with a
 * short text computed from them. Start it with: java stubs/ScoreServer.java PORT
 * and point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    /** Best time of each stage in milliseconds, 0 where none was sent, by login. */
    static final Map<String, long[]> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                answer = take(new DataInputStream(exchange.getRequestBody()));
            } catch (IOException e) {
                answer = "Bad upload: " + e;
            }
            byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    /** Reads one upload (version, login, password, count, count times) and returns the answer. */
    static synchronized String take(DataInputStream in) throws IOException {
        in.readInt();
        String login = in.readUTF();
        in.readUTF();
        long[] times = new long[in.readInt()];
        for (int i = 0; i < times.length; i++) {
            times[i] = in.readLong();
        }
        long[] kept = best.computeIfAbsent(login, k -> new long[times.length]);
        int received = 0;
        int improved = 0;
        int fastest = -1;
        for (int i = 0; i < times.length && i < kept.length; i++) {
            if (times[i] > 0) {
                received++;
                if (kept[i] == 0 || times[i] < kept[i]) {
                    kept[i] = times[i];
                    improved++;
                }
            }
            if (kept[i] > 0 && (fastest < 0 || kept[i] < kept[fastest])) {
                fastest = i;
            }
        }
        String answer = login + ": " + received + " times received, " + improved + " new best.";
        if (fastest >= 0) {
            long t = kept[fastest];
            answer += " Best: stage " + (fastest + 1) + " in " + t / 60000 + ":"
                    + String.format("%02d.%d", t / 1000 % 60, t / 100 % 10);
        }
        System.out.println(answer);
        return answer;
    }
}
