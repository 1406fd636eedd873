// Stand-in for the exchange's market API and for the app's update download host, which can't be
// reached here: one small HTTPS server, JDK only. It answers /tickers, /oracle/prices and
// /minicharts under a path prefix from a data file of markets and their price series, and
// /apk/NAME.apk from a folder. It makes a self-signed certificate for localhost and
// www.acme.example (with keytool) unless its TLS folder already holds one.
//
//   java stubs/server/StubServer.java DATA_FILE APK_DIR PORT PREFIX TLS_DIR
//
// The data file has one line per market symbol, its prices oldest first: btc-irt=1 2 3
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request reaches handle on one HTTPS server bound to loopback; sslContext's first run has
 * keytool write server.p12 and copy its certificate into trust.p12, and later runs just load
 * server.p12. handle sends /apk/NAME from the folder, outside the prefix, and 404 for a nested
 * name or missing file; other paths need the prefix and a slash, and an endpoint in failing gets
 * 503 before the data file is read. The data endpoints reread that file and build JSON, member
 * putting a comma before each key but the first. Ticker prices go out as quoted strings, oracle
 * and chart prices as bare numbers; an asset lacking an ASSET-QUOTE market is skipped.
 */
public final class StubServer {
    public static final String PASSWORD = "changeit";

    private final File dataFile;
    private final File apkDir;
    private final String prefix;
    private final HttpsServer server;
    /** Paths under the prefix (such as "/tickers") answered with 503, to stand for an outage. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    public StubServer(File dataFile, File apkDir, int port, String prefix, File tlsDir) throws Exception {
        this.dataFile = dataFile;
        this.apkDir = apkDir;
        this.prefix = prefix;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(tlsDir)));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** server.p12 holds the key; trust.p12 holds only the certificate, for clients to trust. */
    public static SSLContext sslContext(File tlsDir) throws Exception {
        File keyStore = new File(tlsDir, "server.p12");
        if (!keyStore.exists()) {
            tlsDir.mkdirs();
            File pem = new File(tlsDir, "stub.pem");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:www.acme.example,ip:127.0.0.1",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", pem.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.getPath(), "-keystore",
                    new File(tlsDir, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/apk/")) {
                File apk = new File(apkDir, path.substring("/apk/".length()));
                if (path.indexOf('/', 5) >= 0 || !apk.isFile()) {
                    send(exchange, 404, "not found");
                    return;
                }
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(apk.toPath(), out);
                }
                return;
            }
            if (!path.startsWith(prefix + "/")) {
                send(exchange, 404, "not found");
                return;
            }
            String endpoint = path.substring(prefix.length());
            if (failing.contains(endpoint)) {
                send(exchange, 503, "unavailable");
                return;
            }
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            Map<String, double[]> markets = markets();
            StringBuilder json = new StringBuilder("{");
            switch (endpoint) {
                case "/tickers":
                    for (Map.Entry<String, double[]> market : markets.entrySet()) {
                        double[] series = market.getValue();
                        double last = series[series.length - 1];
                        member(json, market.getKey()).append("{\"last\":\"").append(last).append("\",\"open\":\"")
                                .append(series[0]).append("\",\"close\":\"").append(last).append("\"}");
                    }
                    break;
                case "/oracle/prices":
                    for (String asset : query.getOrDefault("assets", List.of())) {
                        double[] series = markets.get(asset + "-" + first(query, "quote"));
                        if (series != null) member(json, asset).append(series[series.length - 1]);
                    }
                    break;
                case "/minicharts":
                    for (String asset : query.getOrDefault("assets", List.of())) {
                        double[] series = markets.get(asset + "-" + first(query, "quote"));
                        if (series == null) continue;
                        member(json, asset).append('[');
                        // One point an hour, the last one now.
                        long now = System.currentTimeMillis() / 1000;
                        for (int i = 0; i < series.length; i++) {
                            if (i > 0) json.append(',');
                            json.append("{\"time\":").append(now - 3600L * (series.length - 1 - i))
                                    .append(",\"price\":").append(series[i]).append('}');
                        }
                        json.append(']');
                    }
                    break;
                default:
                    send(exchange, 404, "not found");
                    return;
            }
            send(exchange, 200, json.append('}').toString());
        }
    }

    private static StringBuilder member(StringBuilder json, String key) {
        if (json.length() > 1) json.append(',');
        return json.append('"').append(key).append("\":");
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? "" : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Read on every request, so a change to the data file shows at the next refresh. */
    private Map<String, double[]> markets() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            properties.load(in);
        }
        Map<String, double[]> markets = new LinkedHashMap<>();
        for (String symbol : properties.stringPropertyNames()) {
            String[] prices = properties.getProperty(symbol).trim().split("\\s+");
            double[] series = new double[prices.length];
            for (int i = 0; i < prices.length; i++) series[i] = Double.parseDouble(prices[i]);
            markets.put(symbol, series);
        }
        return markets;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: StubServer DATA_FILE APK_DIR PORT PREFIX TLS_DIR");
            System.exit(2);
        }
        StubServer server = new StubServer(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]), args[3],
                                           new File(args[4]));
        System.out.println("serving https://localhost:" + server.port() + args[3] + " and /apk/");
    }
}
