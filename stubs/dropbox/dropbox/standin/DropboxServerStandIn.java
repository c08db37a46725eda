/*
 * STAND-IN for Dropbox's servers (api.dropboxapi.com and content.dropboxapi.com), which cannot be
 * reached here. It serves a local folder as one account's files, to the app's real Dropbox SDK:
 * a CONNECT proxy on 127.0.0.1 at the port of https.proxyPort (the JVM's proxy setting) relays
 * each tunnel to a local HTTPS server whose certificate (made by the build) is for both hosts.
 * It answers the account, folder listing and download calls from the folder's real contents,
 * refuses a token it did not issue (401) and a path that does not exist (Dropbox's 409 error).
 */
package dropbox.standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServerStandIn implements Closeable {

    private interface Call {
        void answer(HttpExchange exchange) throws IOException;
    }

    private static final JsonFactory JSON = new JsonFactory();
    private static final char[] PASSWORD = "standin".toCharArray();

    private final File root;
    private final String accountId;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpsServer server;
    private final ServerSocket proxy;

    public DropboxServerStandIn(File folder) throws Exception {
        root = folder.getCanonicalFile();
        accountId = "dbid:" + hex(root.getPath()).substring(0, 35);

        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DropboxServerStandIn.class.getResourceAsStream("/dropbox-stand-in.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/2/users/get_current_account", exchange -> handle(exchange, this::account));
        server.createContext("/2/files/list_folder", exchange -> handle(exchange, this::listFolder));
        server.createContext("/2/files/download", exchange -> handle(exchange, this::download));
        server.setExecutor(threads);
        server.start();

        proxy = new ServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("https.proxyPort")));
        threads.execute(this::acceptTunnels);
    }

    /** A new access token for the account, as a sign-in gives. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public String uid() {
        return Long.toString(Long.parseLong(accountId.substring(5, 15), 16));
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        threads.shutdownNow();
    }

    // The proxy: "CONNECT host:443", then bytes both ways between the app and the HTTPS server.

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                threads.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        sockets.add(client);
        try (Socket app = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            sockets.add(upstream);
            String head = readHead(app.getInputStream());
            String target = head.split(" ").length > 1 ? head.split(" ")[1] : "";
            if (!head.startsWith("CONNECT ") || !Arrays.asList("api.dropboxapi.com:443", "content.dropboxapi.com:443").contains(target)) {
                app.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            app.getOutputStream().flush();
            threads.execute(() -> pipe(upstream, app));
            pipe(app, upstream);
        } catch (IOException ignored) {
        } finally {
            sockets.remove(client);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII.name()).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII.name());
    }

    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // The API.

    private void handle(HttpExchange exchange, Call call) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token from issueToken passes and stays valid until close in this stub, unlike
            // Dropbox, where an access token can expire or be revoked.
            if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
                send(exchange, 401, error("invalid_access_token/", "invalid_access_token", null));
            } else {
                call.answer(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The profile is built from the folder name plus fixed values (basic account, an email at
     * localhost, namespace ids of 1), where Dropbox returns the signed-in user's real details.
     */
    private void account(HttpExchange exchange) throws IOException {
        String name = root.getName();
        StringWriter text = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(text)) {
            json.writeStartObject();
            json.writeStringField("account_id", accountId);
            json.writeObjectFieldStart("name");
            json.writeStringField("given_name", name);
            json.writeStringField("surname", "");
            json.writeStringField("familiar_name", name);
            json.writeStringField("display_name", name);
            json.writeStringField("abbreviated_name", name.substring(0, Math.min(2, name.length())).toUpperCase());
            json.writeEndObject();
            json.writeStringField("email", name + "@localhost");
            json.writeBooleanField("email_verified", true);
            json.writeBooleanField("disabled", false);
            json.writeStringField("locale", "en");
            json.writeStringField("referral_link", "https://localhost/referral");
            json.writeBooleanField("is_paired", false);
            json.writeObjectFieldStart("account_type");
            json.writeStringField(".tag", "basic");
            json.writeEndObject();
            json.writeObjectFieldStart("root_info");
            json.writeStringField(".tag", "user");
            json.writeStringField("root_namespace_id", "1");
            json.writeStringField("home_namespace_id", "1");
            json.writeEndObject();
            json.writeEndObject();
        }
        send(exchange, 200, text.toString());
    }

    /**
     * Only the path field of the request is read, so options such as recursive are ignored and the
     * whole folder comes back in one page with has_more false. Dropbox can split a listing into
     * pages fetched with the cursor, and it lists subfolders when recursive is true.
     */
    private void listFolder(HttpExchange exchange) throws IOException {
        String path = pathOf(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // On a case-sensitive file system, a path that differs only in case gives not_found here,
        // while Dropbox paths are case-insensitive.
        File dir = resolve(path);
        if (dir == null || !dir.isDirectory()) {
            send(exchange, 409, error("path/not_found/", "path", "not_found"));
            return;
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        StringWriter text = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(text)) {
            json.writeStartObject();
            json.writeArrayFieldStart("entries");
            for (File file : files) {
                metadata(json, file, path + "/" + file.getName());
            }
            json.writeEndArray();
            json.writeStringField("cursor", "cursor" + hex(path));
            json.writeBooleanField("has_more", false);
            json.writeEndObject();
        }
        send(exchange, 200, text.toString());
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = pathOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        File file = resolve(path);
        if (file == null || !file.isFile()) {
            send(exchange, 409, error("path/not_found/", "path", "not_found"));
            return;
        }
        StringWriter result = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(result)) {
            metadata(json, file, path);
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", result.toString());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * File entries carry no content_hash, and rev and both modified times all come from the local
     * modification time, unlike Dropbox, which sends a content hash and a revision it keeps
     * itself.
     */
    private void metadata(JsonGenerator json, File file, String path) throws IOException {
        json.writeStartObject();
        json.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        json.writeStringField("name", file.getName());
        json.writeStringField("id", "id:" + hex(path).substring(0, 22));
        json.writeStringField("path_lower", path.toLowerCase());
        json.writeStringField("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            json.writeStringField("client_modified", modified);
            json.writeStringField("server_modified", modified);
            json.writeStringField("rev", String.format("%016x", file.lastModified()));
            json.writeNumberField("size", file.length());
        }
        json.writeEndObject();
    }

    /** The "path" field of a JSON argument: "" for the root, else "/a/b". */
    private static String pathOf(String argument) throws IOException {
        try (JsonParser json = JSON.createParser(argument == null ? "{}" : argument)) {
            while (json.nextToken() != null) {
                if (json.getCurrentToken() == JsonToken.FIELD_NAME && "path".equals(json.getCurrentName())) {
                    json.nextToken();
                    String path = json.getText();
                    return path.equals("/") ? "" : path;
                }
            }
        }
        return "";
    }

    /** The file at a Dropbox path, or null for one that leaves the folder. */
    private File resolve(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
    }

    private static String error(String summary, String tag, String detail) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(text)) {
            json.writeStartObject();
            json.writeStringField("error_summary", summary);
            json.writeObjectFieldStart("error");
            json.writeStringField(".tag", tag);
            if (detail != null) {
                json.writeObjectFieldStart(tag);
                json.writeStringField(".tag", detail);
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeEndObject();
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
