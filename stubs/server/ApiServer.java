/*
 * Replacement for the app's REST API server, for tests and the start example. It speaks HTTPS on
 * the loopback address with a certificate made at start (ServerCertificate), answers
 * {base}/ws/1.1/{method}?format=json&... as /work/tools/api-contract.md describes, keeps its data
 * in an ApiStore, and answers each method in ApiMethods.
 *
 * Start it alone: java -cp <classes>:<android-all.jar> server.ApiServer [port] (it prints its base
 * URL). In a test: ApiServer server = ApiServer.start(0); server.trustCertificate();
 * EndpointSettings.pointAt(context, server.getBaseUrl()); ... server.stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONException;

public final class ApiServer {
    private static final String PATH_PREFIX = "/ws/1.1/";
    /** The lyrics' tracking pixels: {base}/pixel/lyrics/{lyrics id}; each hit counts as a call of "pixel/lyrics/{id}". */
    static final String PIXEL_PREFIX = "/pixel/";
    /** Album covers: {base}/covers/{album id}-{size}.png */
    static final String COVERS_PREFIX = "/covers/";

    private final ApiStore store = new ApiStore();
    private final ApiMethods methods = new ApiMethods(store, this);
    private final Map<String, Integer> calls = new LinkedHashMap<>();
    private final ServerCertificate certificate;
    private final String secret;
    private HttpsServer http;
    private ExecutorService executor;
    private String baseUrl;

    /**
     * @param secret the app's signing secret: when given, every request must carry a valid
     *               signature (HMAC-SHA1 as CoreApiClient.signUrl makes it); null accepts any.
     */
    private ApiServer(String secret) throws GeneralSecurityException {
        this.secret = secret;
        this.certificate = ServerCertificate.generate();
    }

    /** Starts a server on the loopback address; port 0 takes a free one. */
    public static ApiServer start(int port) throws IOException, GeneralSecurityException {
        return start(port, null);
    }

    public static ApiServer start(int port, String secret) throws IOException, GeneralSecurityException {
        ApiServer server = new ApiServer(secret);
        server.open(port);
        return server;
    }

    private void open(int port) throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(certificate.serverContext()));
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
        baseUrl = "https://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The base URL to store as the app's end point, e.g. https://127.0.0.1:43121 (no trailing slash). */
    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public ServerCertificate getCertificate() {
        return certificate;
    }

    /** Makes this JVM's HttpsURLConnections and OkHttp clients trust this server's certificate (see ServerCertificate). */
    public void trustCertificate() throws GeneralSecurityException {
        certificate.installAsDefault();
    }

    /** The data the server keeps, for a test that sets it up (e.g. offerPairingCode). */
    public ApiStore getStore() {
        return store;
    }

    /** How many requests of a method reached the server. */
    public synchronized int callCount(String method) {
        return calls.getOrDefault(method, 0);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        long started = System.nanoTime();
        Reply reply;
        String userId = null;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith(PIXEL_PREFIX)) {
                synchronized (this) {
                    calls.merge(path.substring(1), 1, Integer::sum);
                }
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            if (path.startsWith(COVERS_PREFIX)) {
                sendCover(exchange, path.substring(COVERS_PREFIX.length()));
                return;
            }
            if (!path.startsWith(PATH_PREFIX) || path.length() == PATH_PREFIX.length()) {
                sendPlain(exchange, 404, "not an API path");
                return;
            }
            String method = URLDecoder.decode(path.substring(PATH_PREFIX.length()), "UTF-8");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            Request request = new Request(method, Request.decodeForm(rawQuery), body, post);
            synchronized (this) {
                calls.put(method, calls.getOrDefault(method, 0) + 1);
                reply = dispatch(request, signedText(exchange, rawQuery));
                if (request.session != null && request.session.user != null) {
                    userId = request.session.user.uaid();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(Reply.SERVER_ERROR);
        }
        double seconds = (System.nanoTime() - started) / 1e9;
        byte[] out = reply.toEnvelope(seconds).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (userId != null) {
            exchange.getResponseHeaders().set("x-mxm-user-id", userId);
        }
        // The API reports failures in the JSON header; HTTP stays 200 so the app reads the body.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void sendPlain(HttpExchange exchange, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** An album's cover, made here: a square of the size asked for (at most 800) in a colour of its own. */
    private void sendCover(HttpExchange exchange, String name) throws IOException {
        String[] parts = name.replace(".png", "").split("-");
        boolean known = parts.length == 2 && parts[0].matches("\\d{1,9}") && parts[1].matches("\\d{1,3}");
        long albumId = known ? Long.parseLong(parts[0]) : -1;
        synchronized (this) {
            known = known && store.albums.containsKey(albumId);
        }
        if (!known) {
            sendPlain(exchange, 404, "no such cover");
            return;
        }
        int size = Math.max(1, Math.min(800, Integer.parseInt(parts[1])));
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.HSBtoRGB((albumId * 0.137f) % 1f, 0.55f, 0.75f));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream stream = exchange.getResponseBody()) {
            png.writeTo(stream);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The URL the client signed: everything before "&signature=", as the client wrote it. */
    private static String signedText(HttpExchange exchange, String rawQuery) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = "https://" + host + exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : "");
        int cut = url.indexOf("&signature=");
        return cut < 0 ? null : url.substring(0, cut);
    }

    private Reply dispatch(Request request, String signedUrl) {
        ApiMethods.Method method = methods.find(request.method);
        if (method == null) {
            return Reply.error(Reply.NOT_FOUND, "unknown method");
        }
        if (!"json".equals(request.params.getOrDefault("format", "json"))) {
            return Reply.error(Reply.BAD_REQUEST, "only json");
        }
        if (secret != null && !signatureValid(signedUrl, request.params.get("signature"))) {
            return Reply.error(Reply.UNAUTHORIZED, "signature");
        }
        if (!ApiMethods.WITHOUT_TOKEN.contains(request.method)) {
            String token = request.param("usertoken");
            if (token == null) {
                return Reply.status(Reply.UNAUTHORIZED);
            }
            ApiStore.Session session = store.sessions.get(token);
            if (session == null || store.expired(session)) {
                return Reply.error(Reply.UNAUTHORIZED, "renew");
            }
            String captcha = request.param("captcha_id");
            if (session.captchaRequired && captcha != null && store.captchaIds.remove(captcha)) {
                session.captchaRequired = false;
                session.failedLogins = 0;
            }
            request.session = session;
        } else if (request.param("usertoken") != null) {
            request.session = store.sessions.get(request.param("usertoken"));
        }
        try {
            return method.call(request);
        } catch (Request.BadInput e) {
            return Reply.error(Reply.BAD_REQUEST, e.getMessage());
        } catch (ApiMethods.Unauthorized e) {
            return Reply.status(Reply.UNAUTHORIZED);
        } catch (ApiMethods.NotFound e) {
            return Reply.error(Reply.NOT_FOUND, e.getMessage());
        } catch (JSONException e) {
            return Reply.error(Reply.BAD_REQUEST, e.getMessage());
        }
    }

    /** HMAC-SHA1 over the URL plus yyyyMMdd (server time zone; yesterday and tomorrow pass too). */
    private boolean signatureValid(String signedUrl, String signature) {
        if (signedUrl == null || signature == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            SimpleDateFormat day = new SimpleDateFormat("yMMdd", Locale.US);
            long now = System.currentTimeMillis();
            for (long offset : new long[]{0, -86400_000L, 86400_000L}) {
                byte[] expected = mac.doFinal((signedUrl + day.format(new Date(now + offset))).getBytes(StandardCharsets.UTF_8));
                if (Base64.getEncoder().encodeToString(expected).equals(signature.trim())) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        return false;
    }

    /** Starts the server alone and prints its base URL; runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String secret = args.length > 1 ? args[1] : null;
        ApiServer server = start(port, secret);
        System.out.println(server.getBaseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
