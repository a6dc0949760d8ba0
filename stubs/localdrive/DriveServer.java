// Stand-in for the Google Drive server, which can't be had here: see README.md, "Stand-ins".
// A local HTTP server answering the Drive v2 calls the app makes, keeping the drive as a folder
// tree on this machine. "root" is the root folder's id; other ids are the base64url of the path
// below the root. The app's Drive clients reach it through the system property "drive.rootUrl".
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers the app's Drive v2 requests from the folder tree: handle routes each request by path and
 * method, the id and file helpers turn tree paths into ids and back, and item turns files into
 * replies. A resumable upload begins with a POST that stores its metadata and an empty byte buffer
 * under a random upload id. Each PUT then appends to that buffer until the last chunk writes the
 * file.
 */
public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    // The two queries the app writes: a folder's children, and a child by title.
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents and mimeType(!?=)'" + FOLDER + "' and trashed=false");
    private static final Pattern BY_TITLE = Pattern.compile("mimeType(!?=)'" + FOLDER + "' and trashed=false and title='((?:[^'\\\\]|\\\\.)*)'");

    private final File root;
    private final long quota;
    private final HttpServer server;
    /** Resumable uploads under way: their metadata and the bytes received so far. */
    private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();

    public DriveServer(File root, long quota) throws IOException {
        this.root = root;
        this.quota = quota;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/drive/v2/about")) {
                reply(exchange, 200, about());
            } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                reply(exchange, 200, list(query.get("q")));
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                reply(exchange, 200, item(insert(body(exchange), null)));
            } else if (path.matches("/drive/v2/files/[^/]+/children")) {
                reply(exchange, 200, children(path.split("/")[4], query.get("q")));
            } else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
                String id = UUID.randomUUID().toString();
                uploads.put(id, body(exchange));
                received.put(id, new ByteArrayOutputStream());
                exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
                reply(exchange, 200, null);
            } else if (path.equals("/upload/drive/v2/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                chunk(exchange, query.get("upload_id"));
            } else {
                throw new FileNotFoundException(method + " " + path);
            }
        } catch (FileNotFoundException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "File not found: " + e.getMessage());
            JsonObject reply = new JsonObject();
            reply.add("error", error);
            reply(exchange, 404, reply);
        }
    }

    /** Appends a chunk: 308 with the range received until the last byte (or while the total is "*"), then the new file. */
    private void chunk(HttpExchange exchange, String id) throws IOException {
        Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
        range.matches();
        ByteArrayOutputStream bytes = received.get(id);
        try (InputStream in = requestBody(exchange)) {
            in.transferTo(bytes);
        }
        if (range.group(1).equals("*") || bytes.size() < Long.parseLong(range.group(1))) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
            reply(exchange, 308, null);
            return;
        }
        File file = insert(uploads.remove(id), received.remove(id).toByteArray());
        reply(exchange, 200, item(file));
    }

    /** Makes a folder, or with content a file, in the metadata's first parent (the root without). */
    private File insert(JsonObject metadata, byte[] content) throws IOException {
        JsonArray parents = metadata.getAsJsonArray("parents");
        File parent = parents == null || parents.size() == 0 ? root : file(parents.get(0).getAsJsonObject().get("id").getAsString());
        // A title already in that folder is overwritten, or reused for a folder, unlike Drive,
        // which lets one folder hold several items with the same title.
        File file = new File(parent, metadata.get("title").getAsString());
        if (content == null) {
            file.mkdir();
        } else {
            Files.write(file.toPath(), content);
        }
        return file;
    }

    /**
     * Only the exact query shape in IN_PARENTS is understood, and any other gives 404, unlike
     * Drive, which takes its full query language. All matches come back in one reply with no
     * paging.
     */
    private JsonObject list(String q) throws IOException {
        Matcher matcher = IN_PARENTS.matcher(q);
        if (!matcher.matches()) {
            throw new FileNotFoundException("query " + q);
        }
        JsonArray items = new JsonArray();
        for (File child : file(matcher.group(1)).listFiles()) {
            if (child.isDirectory() == matcher.group(2).equals("=")) {
                items.add(item(child));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    private JsonObject children(String parentId, String q) throws IOException {
        Matcher matcher = BY_TITLE.matcher(q);
        if (!matcher.matches()) {
            throw new FileNotFoundException("query " + q);
        }
        File child = new File(file(parentId), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        JsonArray items = new JsonArray();
        if (child.exists() && child.isDirectory() == matcher.group(1).equals("=")) {
            JsonObject reference = new JsonObject();
            reference.addProperty("id", id(child));
            items.add(reference);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    private JsonObject about() {
        JsonObject reply = new JsonObject();
        reply.addProperty("quotaBytesTotal", Long.toString(quota));
        reply.addProperty("quotaBytesUsed", Long.toString(FolderTree.size(root)));
        return reply;
    }

    private String id(File file) {
        String path = root.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) throws FileNotFoundException {
        File file;
        try {
            file = id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            file = null;
        }
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(id);
        }
        return file;
    }

    /**
     * Only id, title and mimeType are given, far fewer fields than Drive returns for a file.
     */
    private JsonObject item(File file) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id(file));
        item.addProperty("title", file.getName());
        item.addProperty("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream");
        return item;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The request's body, decoded when it comes gzip-encoded (as chunks of unknown total length do). */
    private static InputStream requestBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        JsonElement body = JsonParser.parseString(new String(requestBody(exchange).readAllBytes(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static void reply(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply == null ? new byte[0] : new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
