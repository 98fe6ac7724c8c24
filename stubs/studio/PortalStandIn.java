/*
 * STAND-IN for the maker's portal (https://portal.studio.example), which can't be had here. An
 * HTTPS server on port 443 of the address it is given that serves what the app asks of it:
 *   GET /android/release.json         the release policy, from the values it was started with
 *   GET /things/<set>/index.json      the three files of an asset set with their blocks and SHA-256
 *   GET /things/<set>/<file>          the file, or the byte range asked for (206, Content-Range)
 * a 301 to the same path for one that ends in a slash, and 404 for anything else. A file smaller
 * than a block is sent whole (200), range or not. The files of a set are made at first use from
 * the set id. With --corrupt, file bytes are served altered, so they no longer match their hashes.
 * Usage: PortalStandIn --address A --keystore P12 --pass P --minimum N --latest N --assets SET [--corrupt]
 * It prints "ready" once it listens and "GET <path>" for each request.
 */
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStandIn {
    static final int BLOCK = 128 * 1024;
    static final String[] FILES = {"Tibia.spr", "Tibia.dat", "Tibia.otfi"};
    static final int[] SIZES = {300_000, 140_000, 600};
    private static final Pattern THING = Pattern.compile("^/things/([a-z0-9-]{1,64})/([A-Za-z.]+)$");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]+)");

    private final Map<String, String> options;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private PortalStandIn(Map<String, String> options) {
        this.options = options;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--corrupt")) options.put("corrupt", "1");
            else options.put(args[i].substring(2), args[++i]);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(options.get("address"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context(options.get("keystore"), options.get("pass"))));
        PortalStandIn portal = new PortalStandIn(options);
        server.createContext("/", exchange -> {
            try {
                portal.handle(exchange);
            } catch (RuntimeException error) {
                error.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ready");
    }

    static SSLContext context(String keystore, String pass) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            store.load(input, pass.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (path.equals("/android/release.json")) {
            send(exchange, 200, ("{\"schema\":1,\"minimumVersionCode\":" + options.get("minimum")
                    + ",\"latestVersionCode\":" + options.get("latest")
                    + ",\"assets\":\"" + options.get("assets") + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            // A trailing slash is sent to the same path without it, as web servers do.
            exchange.getResponseHeaders().set("Location", path.substring(0, path.length() - 1));
            send(exchange, 301, new byte[0]);
            return;
        }
        Matcher thing = THING.matcher(path);
        if (!thing.matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String set = thing.group(1);
        if (thing.group(2).equals("index.json")) {
            send(exchange, 200, index(set).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int which = Arrays.asList(FILES).indexOf(thing.group(2));
        if (which < 0) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] data = file(set, which);
        if (options.containsKey("corrupt")) {
            data = data.clone();
            for (int i = 0; i < data.length; i += 97) data[i] ^= 0x5a;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = range == null ? null : RANGE.matcher(range);
        // A file smaller than one block is always sent whole, whatever range was asked for.
        if (match == null || !match.matches() || data.length < BLOCK) {
            send(exchange, 200, data);
            return;
        }
        int first = Integer.parseInt(match.group(1));
        int last = Math.min(Integer.parseInt(match.group(2)), data.length - 1);
        if (first > last) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, first, last + 1));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** The file's bytes, made from the set id and file name so every run serves the same set. */
    byte[] file(String set, int which) {
        return files.computeIfAbsent(set + "/" + FILES[which], key -> make(set, which));
    }

    public static byte[] make(String set, int which) {
        byte[] data = new byte[SIZES[which]];
        new Random((set + "/" + FILES[which]).hashCode()).nextBytes(data);
        return data;
    }

    private String index(String set) {
        StringBuilder json = new StringBuilder("{\"files\":{");
        for (int which = 0; which < FILES.length; which++) {
            byte[] data = file(set, which);
            json.append(which == 0 ? "" : ",").append('"').append(FILES[which]).append("\":{\"size\":")
                    .append(data.length).append(",\"blocks\":[");
            for (int start = 0; start < data.length; start += BLOCK) {
                int length = Math.min(BLOCK, data.length - start);
                json.append(start == 0 ? "" : ",").append("{\"start\":").append(start)
                        .append(",\"length\":").append(length).append(",\"sha256\":\"")
                        .append(sha256(Arrays.copyOfRange(data, start, start + length))).append("\"}");
            }
            json.append("]}");
        }
        return json.append("}}").toString();
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
