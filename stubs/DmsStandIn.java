/*
 * Stand-in for the document server that ElementaryDAAP re-indexes for. It is not that server: it
 * only serves what ReIndexPolling calls, GET and PUT on /Dms/rest/reIndex over HTTPS on 127.0.0.1.
 * GET answers the bytes of the file in the folder named by the id header (404 for an unknown id);
 * PUT stores the received languages and metadata headers and the body in <id>.reindexed and prints
 * them. A wrong username or password answers 401.
 *
 * java stubs/DmsStandIn.java <port> <keystore> <storepass> <username> <password> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DmsStandIn {

    public static void main(String[] args) throws Exception {
        char[] storePassword = args[2].toCharArray();
        String expected = "Basic " + Base64.getEncoder().encodeToString((args[3] + ":" + args[4]).getBytes(StandardCharsets.UTF_8));
        File folder = new File(args[5]);

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream inputStream = new FileInputStream(args[1])) {
            keyStore.load(inputStream, storePassword);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/Dms/rest/reIndex", exchange -> {
            try (exchange) {
                handle(exchange, expected, folder);
            }
        });
        server.start();
        System.out.println("Document server stand-in on https://127.0.0.1:" + args[0] + "/Dms/rest/reIndex");
    }

    private static void handle(HttpExchange exchange, String expected, File folder) throws java.io.IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = exchange.getRequestHeaders().getFirst("id");
        System.out.println(exchange.getRequestMethod() + " id " + id);
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        File document = new File(folder, new File(String.valueOf(id)).getName());
        if ("GET".equals(exchange.getRequestMethod())) {
            if (id == null || !document.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(document.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            String stored = "languages: " + exchange.getRequestHeaders().getFirst("languages") + "\n"
                    + "metadata: " + exchange.getRequestHeaders().getFirst("metadata") + "\n\n"
                    + new String(body, StandardCharsets.UTF_8) + "\n";
            Files.write(new File(folder, document.getName() + ".reindexed").toPath(), stored.getBytes(StandardCharsets.UTF_8));
            System.out.print(stored);
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
    }
}
