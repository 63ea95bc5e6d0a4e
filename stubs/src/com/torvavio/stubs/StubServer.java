/*
 * Stand-in for the two servers that the offerwall talks to and that can't be had here:
 * the geolocation service (ip-api.com, GET /json) and the offer server (api.example:
 * getOffers.php, click.php, install.php and the icons it hands out).
 * On 127.0.0.1, a JDK HttpServer plays ip-api.com over plain HTTP, and a JDK HttpsServer
 * plays api.example over TLS, with the self-signed certificate in api.example.p12
 * (password stub-pass). The JVM's proxy settings point the client's URLs at them:
 * http.proxyHost/http.proxyPort at port(), and https.proxyHost/https.proxyPort at
 * tunnelPort(), a small proxy that answers each CONNECT by piping the bytes to the
 * HttpsServer. A client trusts the certificate through javax.net.ssl.trustStore.
 * Its answers come from a range table (ranges.tsv), the offer data (offers.tsv) and the
 * placeholder icons (icons/), all beside this folder.
 */
package com.torvavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final List<String[]> ranges = new ArrayList<>();
    private final Set<String> developers = new HashSet<>();
    private final List<String[]> offers = new ArrayList<>();
    private final Path icons;
    private final Set<String> clicks = new HashSet<>();
    private final Set<String> credited = new HashSet<>();

    /** The data shipped in stubs/. */
    public StubServer() throws IOException {
        this(Paths.get("stubs", "ranges.tsv"));
    }

    /** Another range table, the shipped offer data. */
    public StubServer(Path rangeTable) throws IOException {
        for (String[] row : records(rangeTable)) ranges.add(row);
        for (String[] row : records(Paths.get("stubs", "offers.tsv"))) {
            if (row[0].equals("developer")) developers.add(row[1]);
            else offers.add(row);
        }
        icons = Paths.get("stubs", "icons");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> handle(exchange, false));
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", exchange -> handle(exchange, true));
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        tunnel.close();
        secure.stop(0);
        server.stop(0);
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "api.example.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "stub-pass".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "stub-pass".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    // A CONNECT opens a pipe to the HttpsServer; the TLS runs end to end through it.
    private void connect(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(in, target));
            pipe(target.getInputStream(), client);
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static List<String[]> records(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    private void handle(HttpExchange exchange, boolean overTls) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (overTls != (host != null && host.startsWith("api.example"))) {
            send(exchange, 404, new byte[0]);
        } else if (host != null && host.startsWith("ip-api.com") && path.equals("/json")) {
            // The country comes from the range table matched against the connection's remote
            // address, which is loopback here, whereas ip-api.com locates the public address a
            // request arrives from.
            send(exchange, 200, locate(exchange.getRemoteAddress().getAddress()).getBytes(StandardCharsets.UTF_8));
        } else if (host != null && host.startsWith("api.example") && path.startsWith("/torvavio/icons/")) {
            Path icon = icons.resolve(path.substring("/torvavio/icons/".length()));
            if (Files.isRegularFile(icon)) send(exchange, 200, Files.readAllBytes(icon));
            else send(exchange, 404, new byte[0]);
        } else if (host != null && host.startsWith("api.example") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            switch (path) {
                case "/torvavio/getOffers.php": answer = getOffers(form); break;
                case "/torvavio/click.php": answer = click(form); break;
                case "/torvavio/install.php": answer = install(form); break;
                default: send(exchange, 404, new byte[0]); return;
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * A match gives only status, countryCode and query, and a miss always gives the message "no
     * range holds this address"; ip-api.com's /json also returns fields such as country,
     * regionName, city, lat, lon, timezone and isp, and its failures carry messages such as
     * "private range", "reserved range" or "invalid query".
     */
    private String locate(InetAddress address) throws IOException {
        for (String[] range : ranges)
            if (contains(range[0], address))
                return "{\"status\":\"success\",\"countryCode\":\"" + range[1] + "\",\"query\":\"" + address.getHostAddress() + "\"}";
        return "{\"status\":\"fail\",\"message\":\"no range holds this address\",\"query\":\"" + address.getHostAddress() + "\"}";
    }

    private static boolean contains(String cidr, InetAddress address) throws IOException {
        String[] parts = cidr.split("/");
        byte[] network = InetAddress.getByName(parts[0]).getAddress();
        byte[] bytes = address.getAddress();
        if (network.length != bytes.length) return false;
        int bits = Integer.parseInt(parts[1]);
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((network[i / 8] & mask) != (bytes[i / 8] & mask)) return false;
        }
        return true;
    }

    // offer record: "offer", id, name, message, package, reward, link, icon, countries
    private String getOffers(Map<String, String> form) {
        if (!developers.contains(form.get("appID"))) return "1";
        List<String> found = new ArrayList<>();
        for (String[] offer : offers) {
            if (Arrays.asList(offer[8].split(",")).contains(form.get("country")) && !offer[4].equals(form.get("package")))
                found.add("{\"oid\":" + quote(offer[1]) + ",\"icon\":" + quote(offer[7]) + ",\"name\":" + quote(offer[2])
                        + ",\"package\":" + quote(offer[4]) + ",\"reward\":" + Integer.parseInt(offer[5])
                        + ",\"message\":" + quote(offer[3]) + ",\"link\":" + quote(offer[6]) + "}");
        }
        return found.isEmpty() ? "0" : "[" + String.join(",", found) + "]";
    }

    private boolean knownOffer(String id) {
        for (String[] offer : offers)
            if (offer[1].equals(id)) return true;
        return false;
    }

    private String click(Map<String, String> form) {
        if (!developers.contains(form.get("appID"))) return "{\"status\":1}";
        if (!knownOffer(form.get("offerID"))) return "{\"status\":3}";
        clicks.add(form.get("deviceID") + "|" + form.get("offerID"));
        return "{\"status\":2}";
    }

    private String install(Map<String, String> form) {
        String key = form.get("deviceID") + "|" + form.get("offerID");
        if (!developers.contains(form.get("appID"))) return "{\"status\":1}";
        if (!clicks.contains(key)) return "{\"status\":4}";
        return credited.add(key) ? "{\"status\":2}" : "{\"status\":5}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
