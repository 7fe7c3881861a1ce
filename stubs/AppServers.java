/*
 * Stand-in for the servers that the app names and that can't be had here: www.app-server.example
 * (clean_white.json, online.txt), www.baidu.com (the network check page), www.updates.example
 * (apk_update.xml and the APKs it names) and log.acme.example (crash reports). The app reaches it
 * as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so every request names the
 * host it was meant for.
 *   GET, HEAD: the file <data>/<host>/<path> (index.html for a folder) with 200, or 404.
 *   POST: the body stored as a new file in <data>/<host>/<path>/, and 200.
 * Run: java stubs/AppServers.java <port, 0 for any free one> [data folder, stubs/data by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppServers {

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, data);
            } catch (IOException e) {
                System.out.println(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort() + ", data in " + data);
    }

    private static void serve(HttpExchange exchange, Path data) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        Path file = data.resolve(host + uri.getPath());
        String method = exchange.getRequestMethod();
        byte[] body = null;
        if (method.equals("POST")) {
            Files.createDirectories(file);
            Path stored = Files.createTempFile(file, "post-", ".txt");
            Files.write(stored, exchange.getRequestBody().readAllBytes());
            System.out.println("stored " + stored);
            body = new byte[0];
        } else {
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        System.out.println(method + " " + uri + " -> " + (body != null ? 200 : 404));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
