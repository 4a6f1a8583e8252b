/*
 * Stand-in for the suite's servers, for runs and tests on this machine only. It is not the real
 * service: a small HTTP server (JDK com.sun.net.httpserver) that does the servers' work.
 * Data server: keeps the event uploads it receives, answers the data SDK's config request
 * (errNo 10007 for an app key it was not started with), stores uploaded files and serves them back.
 * Request bodies are decoded the way HttpPostRequest encodes them: gzip when Content-Encoding is gzip,
 * then AES (ECB, PKCS5, Base64 text, key HttpPostRequest.AES_KEY) when Content-Encrypt is aes.
 *
 * Run: java stubs/StandInServer.java PORT APPKEY... ; GET /stored/events lists every stored event.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    static final String AES_KEY = "evrorio.analysis";
    static final List<String> appKeys = new ArrayList<>();
    static final List<String> events = new ArrayList<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static String base;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        appKeys.addAll(Arrays.asList(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // data server
        server.createContext("/data/upload", ex -> {
            String body = decode(ex).trim();
            synchronized (events) {
                if (body.length() > 2) {
                    events.add(body.substring(1, body.length() - 1));
                }
            }
            System.out.println("events stored: " + body.length() + " bytes");
            send(ex, 200, "{\"errNo\":200}");
        });
        server.createContext("/data/config", ex -> {
            String key = field(decode(ex), "appKey");
            System.out.println("data config for " + key);
            send(ex, 200, appKeys.contains(key)
                    ? "{\"errNo\":200,\"data\":{\"bug\":{\"feed\":true,\"err\":true,\"slog_li\":100,\"slog_le\":10000}}}"
                    : "{\"errNo\":10007,\"msg\":\"app key denied\"}");
        });
        server.createContext("/abtest-api/services/ossImgUpload", ex -> {
            String name = System.currentTimeMillis() + "_" + files.size() + ".png";
            files.put(name, multipartFile(ex));
            System.out.println("file stored: " + name);
            send(ex, 200, "{\"errNo\":200,\"data\":{\"url\":\"" + base + "/files/" + name + "\"}}");
        });
        server.createContext("/files/", ex -> {
            byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
            if (data == null) {
                send(ex, 404, "not found");
            } else {
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        });
        server.createContext("/stored/events", ex -> {
            synchronized (events) {
                send(ex, 200, "[" + String.join(",", events) + "]");
            }
        });

        // ad server

        server.start();
        System.out.println("StandInServer listening on " + server.getAddress().getPort());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** The request body as text: gunzipped, then AES-decrypted, as its headers say. */
    static String decode(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        if ("aes".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encrypt"))) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
                body = new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return body;
    }

    /** A top-level string or number field of a JSON text, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    static byte[] multipartFile(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-type");
        byte[] body = readAll(ex.getRequestBody());
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, headEnd, 0) + headEnd.length;
        int end = indexOf(body, boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
