/*
 * Stand-in for the suite's servers, for runs and tests on this machine only. It is not the real
 * service: a small HTTP server (JDK com.sun.net.httpserver) that does the servers' work.
 * Data server: keeps the event uploads it receives, answers the data SDK's config request
 * (errNo 10007 for an app key it was not started with), stores uploaded files and serves them back.
 * Request bodies are decoded the way HttpPostRequest encodes them: gzip when Content-Encoding is gzip,
 * then AES (ECB, PKCS5, Base64 text, key HttpPostRequest.AES_KEY) when Content-Encrypt is aes.
 *
 * Ad server (youguo, under /sspserver/): answers an ad request with an ad for the requested seat whose
 * image it serves under /images/ (a generated PNG, or an animated GIF for a seat id ending in "gif"),
 * keeps the impression batches it receives, decodes the config request and answers a config
 * (errNo 10007 for an unknown app key; a key given as KEY:ERRNO is answered with that errNo).
 * GET /track/... answers any tracking URL pointed at it and keeps it.
 *
 * Run: java stubs/StandInServer.java PORT APPKEY... ; GET /stored/events lists every stored event,
 * GET /stored/impressions every impression batch, GET /stored/tracked every tracking URL called.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class StandInServer {
    static final String AES_KEY = "evrorio.analysis";
    static final List<String> appKeys = new ArrayList<>();
    static final List<String> events = new ArrayList<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static String base;
    static final List<String> impressions = new ArrayList<>();
    static final List<String> tracked = new ArrayList<>();
    static final int AD_WIDTH = 600, AD_HEIGHT = 150;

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

        // ad server (youguo): an app key given as KEY:ERRNO is known but its config is answered with that errNo
        Map<String, String> configCodes = new ConcurrentHashMap<>();
        for (String key : appKeys) {
            if (key.contains(":")) {
                configCodes.put(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1));
            }
        }
        server.createContext("/sspserver/ad/api/adseatcontent", ex -> {
            String body = decode(ex);
            String key = field(body, "appKey"), seat = field(body, "adSeatId"), reqId = field(body, "reqId");
            String sign = md5(key + field(body, "deviceId") + seat + reqId + field(body, "reqTime"));
            System.out.println("ad request for seat " + seat);
            if (!appKeys.contains(key) && !configCodes.containsKey(key)) {
                send(ex, 200, "{\"code\":10007,\"message\":\"app key denied\"}");
            } else if (!sign.equals(field(body, "sign"))) {
                send(ex, 200, "{\"code\":10002,\"message\":\"sign error\"}");
            } else {
                String image = base + "/images/" + seat + (seat.endsWith("gif") ? ".gif" : ".png");
                send(ex, 200, "{\"code\":10000,\"data\":{\"reqId\":\"" + reqId + "\",\"contentId\":\"content-" + seat
                        + "\",\"targetUrl\":\"" + base + "/landing/" + seat + "\",\"adSeatUrl\":\"" + image
                        + "\",\"material\":{\"width\":" + AD_WIDTH + ",\"height\":" + AD_HEIGHT + "}}}");
            }
        });
        server.createContext("/images/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/images/".length());
            byte[] data = name.endsWith(".gif") ? gif() : png();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.createContext("/landing/", ex -> {
            byte[] data = "<html><head><title>广告</title></head><body><h1>广告落地页</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.createContext("/track/", ex -> {
            synchronized (tracked) {
                tracked.add("\"" + ex.getRequestURI() + "\"");
            }
            send(ex, 200, "{}");
        });
        server.createContext("/sspserver/ad/api/adseatimpression", ex -> {
            String body = decode(ex).trim();
            synchronized (impressions) {
                impressions.add(body);
            }
            System.out.println("impression batch stored: " + body.length() + " bytes");
            send(ex, 200, "{\"code\":10000}");
        });
        server.createContext("/sspserver/sdkDownConfig", ex -> {
            String body = decode(ex);
            String key = field(body, "pid");
            System.out.println("ad config for " + key);
            String config = "{\"di\":3600,\"l2\":true,\"l3\":true,\"l4\":false}";
            String md5 = md5(config);
            if (configCodes.containsKey(key)) {
                send(ex, 200, "{\"errNo\":" + configCodes.get(key) + ",\"msg\":\"denied\"}");
            } else if (!appKeys.contains(key)) {
                send(ex, 200, "{\"errNo\":10007,\"msg\":\"app key denied\"}");
            } else if (md5.equals(field(body, "md5"))) {
                send(ex, 200, "{\"errNo\":1501,\"msg\":\"config unchanged\"}");
            } else {
                send(ex, 200, "{\"errNo\":200,\"data\":" + config.replace("}", ",\"md5\":\"" + md5 + "\"}") + "}");
            }
        });
        server.createContext("/stored/impressions", ex -> {
            synchronized (impressions) {
                send(ex, 200, "[" + String.join(",", impressions) + "]");
            }
        });
        server.createContext("/stored/tracked", ex -> {
            synchronized (tracked) {
                send(ex, 200, "[" + String.join(",", tracked) + "]");
            }
        });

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

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain ad image: one solid colour with a darker border. */
    static BufferedImage image(Color color) {
        BufferedImage img = new BufferedImage(AD_WIDTH, AD_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color.darker());
        g.fillRect(0, 0, AD_WIDTH, AD_HEIGHT);
        g.setColor(color);
        g.fillRect(8, 8, AD_WIDTH - 16, AD_HEIGHT - 16);
        g.dispose();
        return img;
    }

    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(new Color(0x42, 0x85, 0xF4)), "png", out);
        return out.toByteArray();
    }

    /** An animated GIF of two frames, half a second each, looping. */
    static byte[] gif() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (Color color : new Color[]{new Color(0xF4, 0xB4, 0x00), new Color(0x0F, 0x9D, 0x58)}) {
                BufferedImage img = image(color);
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(img);
                IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "50");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                apps.appendChild(loop);
                root.appendChild(apps);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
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
