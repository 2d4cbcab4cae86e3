/*
 * Stand-in for the cloud sync's WebDAV server (a Nextcloud-style tree under
 * /<prefix>/remote.php/dav/files/<user>/), for tests on loopback. It keeps the files in memory,
 * keyed by their path below "remote.php/dav/files/" (whatever prefix the client puts before it),
 * and answers GET, PUT, DELETE and PROPFIND with the headers the sync reads: Date, Last-Modified,
 * ETag and X-Upload-Content-Length. With accounts added, requests need their basic
 * authentication. Like Nextcloud, it answers GET with a content type taken from the file name's
 * extension (application/octet-stream without one). Tests point the app at it with the system
 * property "davsync.server".
 */
package davserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DavServer {

    private static final String ROOT = "remote.php/dav/files/";

    public static class StoredFile {
        public final byte[] data;
        public final long lastModified;
        public final String eTag;

        StoredFile(byte[] data, long lastModified, String eTag) {
            this.data = data;
            this.lastModified = lastModified;
            this.eTag = eTag;
        }
    }

    private final Map<String, StoredFile> files = new TreeMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private int eTagCounter;

    public synchronized void addAccount(String userName, String password) {
        accounts.put(userName, password);
    }

    /** Starts on a free loopback port; returns the "http://127.0.0.1:port" to point the app at. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The body of a stored file ("user/Notes.csv"), or null. */
    public synchronized byte[] getFile(String path) {
        StoredFile file = files.get(path);
        return file == null ? null : file.data;
    }

    public synchronized String getText(String path) {
        byte[] data = getFile(path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Stores a file as another client would, modified now. */
    public synchronized void putFile(String path, byte[] data) {
        files.put(path, new StoredFile(data, System.currentTimeMillis(), nextETag()));
    }

    public synchronized boolean exists(String path) {
        return files.containsKey(path);
    }

    /** "METHOD path" of every request so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private String nextETag() {
        return "\"" + (++eTagCounter) + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getPath();
            int root = rawPath.indexOf(ROOT);
            String path = root < 0 ? null : rawPath.substring(root + ROOT.length());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
                exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
                if (path == null) {
                    send(exchange, 404, null);
                } else if (!authorized(exchange, path)) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
                    send(exchange, 401, null);
                } else {
                    switch (exchange.getRequestMethod()) {
                        case "GET": get(exchange, path); break;
                        case "PUT": put(exchange, path, body); break;
                        case "DELETE": delete(exchange, path); break;
                        case "PROPFIND": propfind(exchange, path); break;
                        default: send(exchange, 405, null);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange, String path) {
        // With no account added, every request passes. Nextcloud, by contrast, always asks for
        // authentication on its file tree.
        if (accounts.isEmpty()) {
            return true;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String user = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        return password.equals(accounts.get(user)) && (path.equals(user) || path.startsWith(user + "/"));
    }

    private void get(HttpExchange exchange, String path) throws IOException {
        StoredFile file = files.get(path);
        if (file == null) {
            send(exchange, 404, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentTypeOf(path));
        exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified));
        exchange.getResponseHeaders().set("ETag", file.eTag);
        exchange.getResponseHeaders().set("X-Upload-Content-Length", String.valueOf(file.data.length));
        send(exchange, 200, file.data);
    }

    private void put(HttpExchange exchange, String path, byte[] body) throws IOException {
        StoredFile old = files.get(path);
        if (!preconditionsMet(exchange, old)) {
            send(exchange, 412, null);
            return;
        }
        // A PUT below a folder that holds no file yet succeeds here, since folders exist only as
        // path prefixes. Nextcloud answers 409 when the parent folder is missing.
        StoredFile file = new StoredFile(body, System.currentTimeMillis(), nextETag());
        files.put(path, file);
        exchange.getResponseHeaders().set("ETag", file.eTag);
        send(exchange, old == null ? 201 : 204, null);
    }

    private void delete(HttpExchange exchange, String path) throws IOException {
        StoredFile old = files.get(path);
        // Only a stored file can be deleted here; a folder path answers 404, while Nextcloud
        // deletes the folder with its contents.
        if (old == null) {
            send(exchange, 404, null);
            return;
        }
        if (!preconditionsMet(exchange, old)) {
            send(exchange, 412, null);
            return;
        }
        files.remove(path);
        send(exchange, 204, null);
    }

    private boolean preconditionsMet(HttpExchange exchange, StoredFile old) {
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && (old == null || !(ifMatch.equals("*") || ifMatch.equals(old.eTag)))) {
            return false;
        }
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        return !("*".equals(ifNoneMatch) && old != null);
    }

    private void propfind(HttpExchange exchange, String path) throws IOException {
        String folder = path.endsWith("/") ? path : path + "/";
        StoredFile file = files.get(path);
        boolean isFolder = file == null && (path.isEmpty() || files.keySet().stream().anyMatch(p -> p.startsWith(folder)));
        if (file == null && !isFolder) {
            send(exchange, 404, null);
            return;
        }
        String base = exchange.getRequestURI().getPath();
        base = base.substring(0, base.indexOf(ROOT) + ROOT.length());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">");
        if (file != null) {
            appendResponse(xml, base + path, file);
        } else {
            appendResponse(xml, base + folder, null);
            if (!"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
                // The request body is ignored and the same properties always come back. Any Depth
                // but "0", a missing one included, lists only the files directly in the folder.
                // Subfolders are never listed, unlike Nextcloud, which lists them as collections.
                for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
                    String rest = entry.getKey().startsWith(folder) ? entry.getKey().substring(folder.length()) : null;
                    if (rest != null && !rest.contains("/")) {
                        appendResponse(xml, base + entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        xml.append("</d:multistatus>");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void appendResponse(StringBuilder xml, String href, StoredFile file) {
        xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>");
        if (file == null) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/>")
                    .append("<d:getetag>").append(file.eTag).append("</d:getetag>")
                    .append("<d:getlastmodified>").append(httpDate(file.lastModified)).append("</d:getlastmodified>")
                    .append("<d:getcontentlength>").append(file.data.length).append("</d:getcontentlength>");
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String contentTypeOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only .csv and .html get their own type; every other extension, such as .png or .txt,
        // gets application/octet-stream here, while Nextcloud maps them to their usual types.
        if (name.endsWith(".csv")) {
            return "text/csv";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }
}
