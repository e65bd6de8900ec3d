package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the audio player's radio station, a SHOUTcast server that is not part of this
 * project: a small HTTP server on the loopback address that serves the station's status page at
 * /7.html ("current listeners,status,peak,max,unique listeners,bitrate,song title") and its
 * stream at /stream (30 seconds of a 330 Hz tone as 8 kHz 8-bit mono WAV).
 * Start: java -cp target/classes stationserver.StationServer [port] (port 18090 by default).
 */
public final class StationServer {

    /** What /7.html tells. */
    public static final String STATUS = "3,1,7,100,2,128,Stand-in Song";

    private StationServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port);
        System.out.println("Station server: http://127.0.0.1:" + port + "/stream");
    }

    /**
     * Starts serving on the loopback address; stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                ("<html><body>" + STATUS + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        // A real SHOUTcast stream is continuous MP3 or AAC audio, but this one is a finite
        // 30-second WAV that ends with one response.
        server.createContext("/stream", exchange -> send(exchange, "audio/wav", tone(330, 30)));
        server.start();
        return server;
    }

    private static byte[] tone(int hertz, int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
