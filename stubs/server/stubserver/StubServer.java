// Stands in for the app's account server (api-one..four.example), the IP lookup (ip-api.com)
// and the static map (maps.googleapis.com), none of which can be reached here.
package stubserver;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.*;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

import net.melvono.tunnelingbase.Models.Structures;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    private static final Set<String> API_HOSTS =
            Set.of("api-one.example", "api-two.example", "api-three.example", "api-four.example");
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // name -> {password, expiry}
    private static final Set<String> usedAccounts = ConcurrentHashMap.newKeySet();
    private static final Set<String> downHosts = ConcurrentHashMap.newKeySet();
    private static final List<String> logins = new CopyOnWriteArrayList<>();
    private static final AtomicInteger refused = new AtomicInteger();
    private static JSONObject data;
    private static boolean started;

    private StubServer() { }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            data = new JSONObject(Files.readString(Path.of("stubs/server/servers.json")));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer server : List.of(https, http)) {
                server.createContext("/", StubServer::handle);
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    public static void reset() {
        accounts.clear();
        usedAccounts.clear();
        downHosts.clear();
        logins.clear();
        refused.set(0);
    }

    public static void registerPaid(String username, String password, String expiryDate) {
        LocalDate.parse(expiryDate); // rejects a malformed date here rather than at login
        accounts.put(username, new String[]{password, expiryDate});
        usedAccounts.remove(username);
    }

    public static void setDown(String host, boolean down) {
        if (down) {
            downHosts.add(host);
        } else {
            downHosts.remove(host);
        }
    }

    public static List<String> logins() {
        return new ArrayList<>(logins);
    }

    /** How many requests a host set down has answered with 503. */
    public static int refused() {
        return refused.get();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        boolean tls = ex instanceof HttpsExchange;
        try (ex) {
            if (downHosts.contains(host)) {
                refused.incrementAndGet();
                send(ex, 503, "text/plain", "down".getBytes(UTF_8));
            } else if (tls && API_HOSTS.contains(host) && ex.getRequestMethod().equals("POST")) {
                send(ex, 200, "text/plain", encrypt(account(ex)).getBytes(UTF_8));
            } else if (tls && host.equals("maps.googleapis.com") && path.equals("/maps/api/staticmap")) {
                // Every query parameter but size, such as center, zoom, markers or key, is
                // ignored, and the reply is a flat grey PNG with no map drawn on it, unlike
                // Google's Static Maps API.
                send(ex, 200, "image/png", map(form(ex.getRequestURI().getRawQuery()).getOrDefault("size", "")));
            } else if (!tls && host.equals("ip-api.com") && path.matches("/json(/[^/]+)?")) {
                // Any single path segment is echoed back as the looked-up address with status
                // success, whereas ip-api.com resolves it and reports status fail for input it
                // cannot look up.
                String ip = path.equals("/json") ? ex.getRemoteAddress().getAddress().getHostAddress() : path.substring(6);
                // ip-api.com also returns fields such as country, city, lat, lon and isp; this
                // reply has only status and query, and no request rate limit is applied.
                send(ex, 200, "application/json", new JSONObject().put("status", "success").put("query", ip)
                        .toString().getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject account(HttpExchange ex) throws Exception {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        String username = form.getOrDefault("username", "");
        logins.add(username);
        JSONObject result = new JSONObject().put("settings", data.getJSONObject("settings"));
        if (username.isEmpty()) {
            return result;
        }
        JSONObject user = new JSONObject();
        result.put("user_account", user);
        String[] account = accounts.get(username);
        if (account == null) {
            user.put("Status", "Expired");
        } else if (!Base64.getEncoder().encodeToString(account[0].getBytes(UTF_8)).equals(form.get("hash"))) {
            user.put("Status", "Wrong");
        } else {
            LocalDate expiry = LocalDate.parse(account[1]);
            user.put("ExpireDate", account[1]).put("ExpireAt", (int) ChronoUnit.DAYS.between(LocalDate.now(), expiry));
            if (expiry.isBefore(LocalDate.now())) {
                user.put("Status", "Expired");
            } else {
                user.put("Status", usedAccounts.add(username) ? "FirstUse" : "OK");
                result.put("Servers", data.getJSONObject("Servers"));
            }
        }
        return result;
    }

    private static String encrypt(JSONObject json) throws Exception {
        byte[] out = new byte[16];
        new SecureRandom().nextBytes(out);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Structures.RandomString.getBytes(), "AES"),
                new IvParameterSpec(out));
        byte[] sealed = cipher.doFinal(json.toString().getBytes(UTF_8));
        out = Arrays.copyOf(out, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static byte[] map(String size) throws Exception {
        String[] wh = size.matches("[1-9]\\d{0,3}x[1-9]\\d{0,3}") ? size.split("x") : new String[]{"600", "600"};
        int width = Math.min(2048, Integer.parseInt(wh[0])), height = Math.min(2048, Integer.parseInt(wh[1]));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3A3F44));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
