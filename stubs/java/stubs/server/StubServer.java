/*
 * Stand-in for the practice's web service. The real service cannot be had here, so this small HTTPS
 * server (the JDK's com.sun.net.httpserver) answers every operation the app calls, with the data of one
 * practice loaded from stubs/data/practice.json (see PracticeStore). Start it in-process with
 * StubServer.start(port) (0 = a free port) or from the command line with main (see /work/notes/server.md).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** Operations the app names in the URL path (POST unless marked GET in the comments). */
    private static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList(
            "DoesPracticeExist5", "GetServerNumber3", "LoginClient3", "LoginNewClient3", "PerformAction",
            "SaveFirebaseInstanceToken", "SendEmail2", "GetQuestionObjects5", "GetClientC", "GetTransactions4",
            "ReceiveTransactions2C", "UploadMLogsC", "VerifyAssetUploaded", "UploadDataFile", "SyncChatMessages",
            "GetProviderChatSettings", "UploadChatAttachment", "GetChatAttachment.ashx"));

    private final HttpsServer server;
    private final ExecutorService executor;
    private final PracticeStore store;

    private StubServer(int port, File dataFile) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new PracticeStore(dataFile, "127.0.0.1:" + getPort());
        server.setHttpsConfigurator(new HttpsConfigurator(StubCert.serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        log("started on https://127.0.0.1:" + getPort() + "/ with data " + dataFile.getPath());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port) with the default data file. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, findDataFile());
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The practice data, e.g. for posting a provider chat message from a test. */
    public PracticeStore getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    /**
     * Start command: {@code StubServer [port]} (default 8443). Trusts its own certificate in this JVM, then
     * reads console lines: {@code msg <text>} posts a provider chat message, {@code quit} stops.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        StubCert.trustStubCertificate();
        StubServer stub = start(port);
        log("point the app at it: Store key \"ServiceURL\" = https://127.0.0.1:" + stub.getPort() + "/Service.svc/");
        log("console: 'msg <text>' posts a provider chat message to every client, 'msg <clientID> <text>' to one; 'quit' stops");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            } else if (line.startsWith("msg ")) {
                String text = line.substring(4).trim();
                Long clientID = null;
                int space = text.indexOf(' ');
                if (space > 0 && text.substring(0, space).matches("\\d+")) {
                    clientID = Long.parseLong(text.substring(0, space));
                    text = text.substring(space + 1);
                }
                log(stub.store.postProviderMessage(clientID, null, text));
            } else if (!line.isEmpty()) {
                log("unknown command: " + line);
            }
        }
        stub.stop();
    }

    static void log(String message) {
        System.out.println("[StubServer] " + message);
        System.out.flush();
    }

    private static File findDataFile() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) {
            return new File(configured);
        }
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/data/practice.json");
            if (candidate.isFile()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/data/practice.json not found from " + new File("").getAbsolutePath());
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + getPort();
            }
            String[] segments = path.split("/");
            int opIndex = -1;
            for (int i = 0; i < segments.length; i++) {
                if (OPERATIONS.contains(segments[i])) {
                    opIndex = i;
                }
            }
            if (path.startsWith("/stub/postProviderMessage")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                Long clientID = request.has("clientID") ? request.getLong("clientID") : null;
                Long senderID = request.has("senderID") ? request.getLong("senderID") : null;
                String result = store.postProviderMessage(clientID, senderID, request.getString("text"));
                sendText(exchange, 200, "text/plain; charset=utf-8", result);
                return;
            }
            if (opIndex < 0) {
                // A plain file GET: answer images and PDFs, the payers file, uploaded files.
                String name = fileNameFrom(segments, query);
                byte[] file = store.getFile(name);
                if (file == null) {
                    log("GET " + path + (query == null ? "" : "?" + query) + " - no such file");
                    sendText(exchange, 404, "text/plain", "Not found");
                } else {
                    send(exchange, 200, contentType(name), file);
                }
                return;
            }
            String op = segments[opIndex];
            String[] params = Arrays.copyOfRange(segments, opIndex + 1, segments.length);
            if (op.equals("GetChatAttachment.ashx")) {
                String name = queryParam(query, "file");
                store.checkSession(queryParam(query, "SessionToken"));
                byte[] file = store.getChatAttachment(name);
                if (file == null) {
                    sendText(exchange, 404, "text/plain", "Not found");
                } else {
                    send(exchange, 200, contentType(name), file);
                }
                return;
            }
            if (op.equals("UploadDataFile")) {
                String url = store.uploadDataFile(parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type")), host);
                sendText(exchange, 200, "application/xml; charset=utf-8",
                        "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + url + "</string>");
                return;
            }
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject response = store.call(op, params, request);
            sendText(exchange, 200, "application/json; charset=utf-8", response.toString());
        } catch (PracticeStore.SessionExpiredException e) {
            log(exchange.getRequestURI().getRawPath() + " - " + e.getMessage());
            sendText(exchange, 401, "text/plain; charset=utf-8", "Session has expired");
        } catch (Throwable e) {
            log(exchange.getRequestURI().getRawPath() + " - error " + e);
            e.printStackTrace(System.out);
            sendText(exchange, 500, "text/plain; charset=utf-8", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static String fileNameFrom(String[] segments, String query) {
        String name = queryParam(query, "file");
        if (name == null && segments.length > 0) {
            name = segments[segments.length - 1];
            // the app glues "&token=..." to URLs that carry no query of their own
            int amp = name.indexOf('&');
            if (amp >= 0) {
                name = name.substring(0, amp);
            }
        }
        return name == null ? "" : URLDecoder.decode(name, StandardCharsets.UTF_8);
    }

    static String queryParam(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "text/plain; charset=utf-8";
    }

    /**
     * The app's multipart body: text fields, then the "fileparam" part, closed by the (non-standard) line
     * given in the endBoundry field. Returns the fields plus "filename" and the file bytes under "bytes".
     */
    private static PracticeStore.Upload parseMultipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        PracticeStore.Upload upload = new PracticeStore.Upload();
        int pos = text.indexOf(boundary);
        while (pos >= 0) {
            int headerEnd = text.indexOf("\r\n\r\n", pos);
            if (headerEnd < 0) {
                break;
            }
            String headers = text.substring(pos, headerEnd);
            String name = between(headers, "name=\"", "\"");
            int contentStart = headerEnd + 4;
            if ("fileparam".equals(name)) {
                upload.filename = between(headers, "filename=\"", "\"");
                String endLine = "\r\n" + upload.fields.get("endBoundry");
                int end = upload.fields.containsKey("endBoundry") ? text.lastIndexOf(endLine) : -1;
                if (end < contentStart) {
                    end = text.lastIndexOf("\r\n" + boundary);
                }
                upload.bytes = Arrays.copyOfRange(body, contentStart, end);
                break;
            }
            int next = text.indexOf("\r\n" + boundary, contentStart);
            if (next < 0) {
                break;
            }
            upload.fields.put(name, new String(body, contentStart, next - contentStart, StandardCharsets.UTF_8));
            pos = next + 2;
        }
        return upload;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The app's blob format: raw LZ4 block (commons-compress), then Base64.

    static String compress(String json) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (BlockLZ4CompressorOutputStream lz4 = new BlockLZ4CompressorOutputStream(bytes)) {
                lz4.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decompress(String base64) {
        try (BlockLZ4CompressorInputStream lz4 = new BlockLZ4CompressorInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(lz4.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
