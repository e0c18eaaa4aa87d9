/*
 * Stand-in for the app's servers, which can't be had here: the domain service, the rules service,
 * the client's panel and the logging service, each answered at the host name the app uses (see
 * stubs/hosts). One HTTPS server on 127.0.0.1:443 routes on the Host header and answers from the
 * files under stubs/data, read on each request:
 *   domain-service.example/webservice/dominiosclientes.php?id_cliente=N
 *       -> {"message": "<domain>"} from data/clientes.properties (empty for an unknown client)
 *   <host>/panel/ajax.php?idAcc=ACTION -> data/<host>/panel/ACTION.json
 *   logging-service.example/webservice/lognewurl.php (POST url, dominio)
 *       -> prints the pair and appends it to the file given as the second argument
 *   <host>/<path> -> data/<host>/<path> as a plain file
 * Usage: java stubs/Backend.java <keystore.p12> <logged-urls file>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final char[] PASSWORD = "stubpass".toCharArray();
    static final Path DATA = Paths.get("stubs", "data").toAbsolutePath().normalize();
    static Path loggedUrls;

    public static void main(String[] args) throws Exception {
        loggedUrls = Paths.get(args[1]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("stubs: listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            System.out.println("stubs: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI());

            if (path.endsWith("/dominiosclientes.php")) {
                Properties clients = new Properties();
                try (Reader in = Files.newBufferedReader(DATA.resolve("clientes.properties"))) {
                    clients.load(in);
                }
                String domain = clients.getProperty(query.getOrDefault("id_cliente", ""), "");
                send(exchange, 200, "application/json", "{\"message\": \"" + domain + "\"}");
            } else if (path.endsWith("/ajax.php")) {
                sendFile(exchange, host + path.replace("ajax.php", query.get("idAcc") + ".json"));
            } else if (path.endsWith("/lognewurl.php")) {
                Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String line = fields.get("url") + "\t" + fields.get("dominio");
                System.out.println("stubs: lognewurl " + line);
                Files.writeString(loggedUrls, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(exchange, 200, "text/plain", "OK");
            } else {
                sendFile(exchange, host + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    static void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = DATA.resolve(name).normalize();
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
