// A stand-in for the game's score server, for trying the online tables on this machine; not part of
// the game. It keeps every score sent, with its time, in memory, and answers each request with the
// best twelve of the last 15 minutes, of today and of the last seven days.
// Start it with: java stubs/org/calretra/bomberfull/ScoreServer.java [port], 8787 by default.
package org.calretra.bomberfull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer
{
    record Entry(long time, String name, int score) {}

    private final List<Entry> entries = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // GET /scores answers the tables; GET /submit?name=N&score=S&version=V first keeps a score.
        server.createContext("/scores", this::answer);
        server.createContext("/submit", exchange -> {
            Map<String, String> query = query(exchange);
            synchronized (entries) {
                entries.add(new Entry(System.currentTimeMillis(), query.get("name").replaceAll("\\s", " "),
                        Integer.parseInt(query.get("score"))));
            }
            answer(exchange);
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new ScoreServer(port);
        System.out.println("Score server on http://localhost:" + port + "/");
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    // Each table opens with its name, then one "name<TAB>score" line an entry, best first.
    private void answer(HttpExchange exchange) throws IOException
    {
        long now = System.currentTimeMillis();
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        StringBuilder text = new StringBuilder();
        table(text, "recent", now - 15 * 60 * 1000L);
        table(text, "today", today);
        table(text, "week", now - 7 * 24 * 3600 * 1000L);
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void table(StringBuilder text, String name, long since)
    {
        text.append(name).append('\n');
        synchronized (entries) {
            entries.stream().filter(entry -> entry.time() >= since)
                    .sorted(Comparator.comparingInt(Entry::score).reversed()).limit(12)
                    .forEach(entry -> text.append(entry.name()).append('\t').append(entry.score()).append('\n'));
        }
    }
}
