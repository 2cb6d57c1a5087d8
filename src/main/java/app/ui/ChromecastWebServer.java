package app.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;

/**
 * A small HTTP server on the device's network address through which a cast receiver fetches the
 * local track that is cast: GET /audio answers with the file set by setTrack (byte ranges
 * included, so the receiver can seek).
 */
public class ChromecastWebServer {

    private static final String TAG = "ChromecastWebServer";
    private static final String AUDIO_PATH = "/audio";

    private final ServerSocket serverSocket;
    private final String host;
    private volatile String audioPath;
    private volatile String mimeType;
    private volatile boolean running = true;

    private ChromecastWebServer(ServerSocket socket, String host) {
        this.serverSocket = socket;
        this.host = host;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "Thread - ChromecastWebServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server on a free port; null when the device has no network address or no port. */
    public static ChromecastWebServer create(Context context) {
        String host = findAddress();
        if (host == null) {
            AppLogger.warn(TAG, "no network address");
            return null;
        }
        try {
            return new ChromecastWebServer(new ServerSocket(0), host);
        } catch (IOException e) {
            AppLogger.errorWithThrowable(TAG, "cannot open the server socket", e);
            return null;
        }
    }

    private static String findAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "network interfaces: " + e.getMessage());
        }
        return null;
    }

    /** The file to serve and its mime type. */
    public void setTrack(String path, String mimeType) {
        this.audioPath = path;
        this.mimeType = mimeType;
    }

    public void clearTrack() {
        audioPath = null;
        mimeType = null;
    }

    public String getBaseUrl() {
        return "http://" + host + ":" + serverSocket.getLocalPort();
    }

    public String getAudioUrl() {
        return getBaseUrl() + AUDIO_PATH;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "Thread - ChromecastWebServer request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) {
                    AppLogger.warn(TAG, "accept: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts.length > 0 ? parts[0] : "";
            String target = parts.length > 1 ? parts[1] : "";
            long rangeStart = -1;
            long rangeEnd = -1;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String spec = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = spec.indexOf('-');
                    try {
                        if (dash > 0) {
                            rangeStart = Long.parseLong(spec.substring(0, dash).trim());
                        }
                        if (dash >= 0 && dash + 1 < spec.length()) {
                            rangeEnd = Long.parseLong(spec.substring(dash + 1).trim());
                        }
                    } catch (NumberFormatException ignored) {
                        rangeStart = -1;
                        rangeEnd = -1;
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            String path = audioPath;
            int query = target.indexOf('?');
            if (query >= 0) {
                target = target.substring(0, query);
            }
            if (!AUDIO_PATH.equals(target) || path == null || !new File(path).isFile()
                    || !("GET".equals(method) || "HEAD".equals(method))) {
                writeHead(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            sendFile(out, new File(path), mimeType, rangeStart, rangeEnd, "HEAD".equals(method));
        } catch (IOException e) {
            AppLogger.warn(TAG, "request: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void sendFile(OutputStream out, File file, String mime, long start, long end, boolean headOnly)
            throws IOException {
        long length = file.length();
        boolean partial = start >= 0 || end >= 0;
        if (start < 0 && end >= 0) {
            // "bytes=-N": the last N bytes.
            start = Math.max(0, length - end);
            end = length - 1;
        }
        if (start < 0) {
            start = 0;
        }
        if (end < 0 || end >= length) {
            end = length - 1;
        }
        if (start > end && length > 0) {
            writeHead(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + length);
            return;
        }
        long count = length == 0 ? 0 : end - start + 1;
        String type = mime != null ? mime : "application/octet-stream";
        if (partial) {
            writeHead(out, "206 Partial Content", type, count, "Content-Range: bytes " + start + "-" + end + "/" + length);
        } else {
            writeHead(out, "200 OK", type, count, null);
        }
        if (headOnly || count == 0) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            byte[] buffer = new byte[16384];
            long left = count;
            while (left > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String extra)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        if (extra != null) {
            sb.append(extra).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("US-ASCII"));
        out.flush();
    }
}
