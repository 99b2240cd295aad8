/*
 * Stand-in for the gathering's server (posts, photos, social feeds, the S3 bucket of video
 * uploads, exhibitor icons and map tiles), which can't be had here. On 127.0.0.1 it:
 * - stores each item POSTed to a path (a JSON object, or a multipart form whose files it keeps
 *   and serves, the field holding their URL), gives it an "id" and answers 201, or 200 where the
 *   path is one of the moderated collections given on the command line;
 * - answers GET on a path with its stored items as a JSON array, keeping those whose fields match
 *   the query parameters;
 * - stores the bytes PUT to /<bucket>/<key> (an aws-chunked body decoded) and serves them back;
 * - answers any path under /tiles/ with a plain one-colour PNG tile (stand-in for the tile renderer).
 * Run: java -cp gson.jar stubs/server/StubServer.java PORT [MODERATED_PATH ...]
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
    static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("; filename=\"([^\"]*)\"");
    static final Pattern CONTENT_TYPE = Pattern.compile("Content-Type: (\\S+)", Pattern.CASE_INSENSITIVE);

    final Map<String, List<JsonObject>> collections = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final Set<String> moderated;
    final HttpServer server;
    int lastId;

    StubServer(int port, String... moderatedPaths) throws IOException {
        moderated = new HashSet<>(Arrays.asList(moderatedPaths));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static StubServer start(int port, String... moderatedPaths) throws IOException {
        return new StubServer(port, moderatedPaths);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Server stand-in on http://127.0.0.1:" + args[0]);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        switch (exchange.getRequestMethod()) {
            case "POST": {
                JsonObject item = contentType.startsWith("multipart/")
                    ? parseMultipart(body, contentType, "http://" + exchange.getRequestHeaders().getFirst("Host"))
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                item.addProperty("id", ++lastId);
                collections.computeIfAbsent(path, p -> new ArrayList<>()).add(item);
                respond(exchange, moderated.contains(path) ? 200 : 201, "application/json", item.toString().getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "PUT": {
                String sha256 = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
                String encoding = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                // The chunk signatures and the x-amz-content-sha256 value are not checked here,
                // whereas S3 rejects a body whose chunk signatures or payload hash don't match.
                byte[] bytes = sha256.startsWith("STREAMING-") || encoding.contains("aws-chunked") ? decodeAwsChunked(body) : body;
                files.put(path, bytes);
                fileTypes.put(path, contentType);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(bytes) + "\"");
                respond(exchange, 200, "text/plain", new byte[0]);
                break;
            }
            default: {
                // A key never PUT falls through to the JSON listing and gets 200 with an empty
                // array, whereas S3 answers 404 for a missing object.
                if (files.containsKey(path)) {
                    respond(exchange, 200, fileTypes.get(path), files.get(path));
                } else if (path.startsWith("/tiles/")) {
                    respond(exchange, 200, "image/png", tile());
                } else {
                    respond(exchange, 200, "application/json", list(path, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    String list(String path, String query) {
        Map<String, String> filter = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                filter.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        JsonArray array = new JsonArray();
        for (JsonObject item : collections.getOrDefault(path, new ArrayList<>())) {
            if (filter.entrySet().stream().allMatch(e -> item.has(e.getKey()) && item.get(e.getKey()).getAsString().equals(e.getValue()))) {
                array.add(item);
            }
        }
        return array.toString();
    }

    /** Reads the bytes of a multipart body as ISO-8859-1 text, one char a byte. */
    JsonObject parseMultipart(byte[] body, String contentType, String baseUrl) {
        JsonObject item = new JsonObject();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            name.find();
            if (filename.find()) {
                String filePath = "/files/" + (lastId + 1) + "/" + filename.group(1);
                Matcher type = CONTENT_TYPE.matcher(headers);
                files.put(filePath, content);
                fileTypes.put(filePath, type.find() ? type.group(1) : "application/octet-stream");
                item.addProperty(name.group(1), baseUrl + filePath);
            } else {
                item.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return item;
    }

    /** Joins the chunks of "size;chunk-signature=...\r\ndata\r\n" up to the chunk of size 0. */
    static byte[] decodeAwsChunked(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (true) {
            int lineEnd = text.indexOf("\r\n", position);
            int size = Integer.parseInt(text.substring(position, lineEnd).split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] tile() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE8E4D8));
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // No connection outlives the answer, so clients never reuse one to a stopped stand-in.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
