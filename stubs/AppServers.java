/*
 * Stand-in for the servers that the app names and that can't be had here: www.app-server.example
 * (clean_white.json, online.txt), www.baidu.com (the network check page), www.updates.example
 * (apk_update.xml and the APKs it names) and log.acme.example (crash reports). The app reaches it
 * as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so every request names the
 * host it was meant for. HTTPS comes as CONNECT to a second port (https.proxyHost, https.proxyPort),
 * which ends in a TLS server of these hosts; its key and certificate, made at start with the JDK's
 * keytool, are in a PKCS12 file (password "changeit") that clients are to trust.
 *   GET, HEAD: the file <data>/<host>/<path> (index.html for a folder) with 200, or 404.
 *   POST: the body stored as a new file in <data>/<host>/<path>/, and 200.
 * Run: java stubs/AppServers.java <port, 0 for any free one> [data folder, stubs/data by default]
 * It prints the ports and the certificate file, then one line a request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServers {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Path certificate = Files.createTempFile("app-servers", ".p12");
        certificate.toFile().deleteOnExit();
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(certificate)));
        for (HttpServer each : new HttpServer[] {server, tls}) {
            each.createContext("/", exchange -> {
                try {
                    serve(exchange, data);
                } catch (IOException e) {
                    System.out.println(e);
                } finally {
                    exchange.close();
                }
            });
            each.start();
        }
        ServerSocket tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, tls.getAddress().getPort())).start();
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }).start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort() + ", CONNECT on 127.0.0.1:"
                + tunnels.getLocalPort() + ", certificate in " + certificate + ", data in " + data);
    }

    /** A key and a certificate for the four hosts, made by keytool in file. */
    private static SSLContext tlsContext(Path file) throws Exception {
        Files.delete(file);
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", file.toString(), "-storepass", "changeit", "-alias", "servers", "-keyalg", "EC",
                "-dname", "CN=app servers", "-validity", "30", "-ext",
                "SAN=dns:www.app-server.example,dns:www.baidu.com,dns:www.updates.example,dns:log.acme.example")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Answers a CONNECT and then passes the bytes both ways between the client and the TLS server. */
    private static void tunnel(Socket client, int tlsPort) {
        try (Socket server = new Socket("127.0.0.1", tlsPort); client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                }
            }).start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
        }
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
        System.out.println(method + " " + (exchange instanceof HttpsExchange ? "https://" + host + uri : uri)
                + " -> " + (body != null ? 200 : 404));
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
