package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the podcast's feed host, which is not part of this project: a small HTTP server
 * that serves stubs/feedserver/feed.xml (an RSS 2.0 feed) at /feed.xml and its episodes' audio
 * files from stubs/feedserver/episodes/ at /episodes/NAME. ${base} in the feed becomes
 * http://HOST where HOST is the request's Host header, so enclosure URLs point back at this server.
 * Start: java -cp target/classes feedserver.FeedServer [port [folder]] (port 18089, folder
 * stubs/feedserver by default).
 */
public final class FeedServer {

    private FeedServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/feedserver");
        start(port, folder);
        System.out.println("Feed server: http://127.0.0.1:" + port + "/feed.xml serving " + folder);
    }

    /**
     * Starts serving on the loopback address; stop it with stop(0).
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed.xml", exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String feed = new String(Files.readAllBytes(new File(folder, "feed.xml").toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, "application/rss+xml", feed.replace("${base}", base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/episodes/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
            File file = new File(new File(folder, "episodes"), name);
            if (name.contains("/") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
